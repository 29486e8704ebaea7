/*
 * Stand-in for the feedback SDK; its remote service is not rebuilt. show opens a dialog with a text
 * field and a send button; send logs the text under the app id (tag "PgyFeedback").
 */
package com.pgyersdk.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

public class PgyFeedback {

	private static final PgyFeedback instance = new PgyFeedback();

	public static PgyFeedback getInstance() {
		return instance;
	}

	public void show(Activity activity, final String appId) {
		final EditText text = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle("Feedback").setView(text)
				.setPositiveButton("Send", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i("PgyFeedback", appId + ": " + text.getText());
					}
				}).show();
	}
}
