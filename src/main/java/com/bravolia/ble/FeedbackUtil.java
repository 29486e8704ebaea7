/*
 * Wraps the Pgyer SDK for Unity: one call shows its feedback screen on the UI thread and the other
 * registers crash reporting, both with the shared static appId.
 */
package com.bravolia.ble;

import com.pgyersdk.crash.PgyCrashManager;
import com.pgyersdk.feedback.PgyFeedback;
import com.unity3d.player.UnityPlayer;

public class FeedbackUtil {

	public static String appId ="YOUR_PGYER_APP_ID";
	
	public static void feedback ()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				PgyFeedback.getInstance().show(UnityPlayer.currentActivity, appId);
			}
		});
	}
	
	public static void crashRegister()
	{
		PgyCrashManager.register(UnityPlayer.currentActivity, appId);
	}
}
