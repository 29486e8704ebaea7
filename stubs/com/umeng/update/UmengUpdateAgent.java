/*
 * Stand-in for the update SDK and its update server. The server is a properties file (versionCode,
 * versionName, updateLog, path) at the URL, file: or http: on this machine, that the system
 * property umeng.update.url names. update gives the statuses: 0 a newer version, 1 none, 2 the
 * active network is not Wi-Fi, 3 the source can't be read.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class UmengUpdateAgent {

	private static final String SOURCE_PROPERTY = "umeng.update.url";
	private static final int TIMEOUT_MILLIS = 5000;

	private static boolean updateAutoPopup = true;
	private static boolean updateCheckConfig;
	private static UmengUpdateListener updateListener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
		updateAutoPopup = autoPopup;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setUpdateCheckConfig(boolean checkConfig) {
		updateCheckConfig = checkConfig;
	}

	public static void update(Context context) {
		String source = System.getProperty(SOURCE_PROPERTY);
		if (updateCheckConfig && (source == null || source.isEmpty())) {
			Toast.makeText(context, "The update source is unset: set " + SOURCE_PROPERTY,
					Toast.LENGTH_LONG).show();
		}
		UpdateResponse response = new UpdateResponse();
		int status = check(context, source, response);
		if (updateListener != null) {
			updateListener.onUpdateReturned(status, response);
		}
		if (updateAutoPopup && status == 0) {
			showUpdateDialog(context, response);
		}
	}

	private static int check(Context context, String source, UpdateResponse response) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) {
			return 2;
		}
		try {
			URLConnection connection = new URL(source).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			Properties latest = new Properties();
			InputStream in = connection.getInputStream();
			try {
				latest.load(in);
			} finally {
				in.close();
			}
			int latestCode = Integer.parseInt(latest.getProperty("versionCode").trim());
			int ownCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			response.version = latest.getProperty("versionName");
			response.updateLog = latest.getProperty("updateLog");
			response.path = latest.getProperty("path");
			return latestCode > ownCode ? 0 : 1;
		} catch (Exception unreadable) {
			return 3;
		}
	}

	public static void showUpdateDialog(final Context context, final UpdateResponse updateInfo) {
		new AlertDialog.Builder(context).setTitle("New version " + updateInfo.version)
				.setMessage(updateInfo.updateLog)
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.path)));
					}
				}).setNegativeButton("Later", null).show();
	}
}
