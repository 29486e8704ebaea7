/*
 * Runs Umeng update checks for Unity, each on the UI thread. UmengUpdate installs a listener that
 * shows the update dialog or one of three caller-supplied toasts, then starts a check. update
 * starts a check alone, and CheckConfig passes its flag to the SDK.
 */
package com.bravolia.ble;

import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.unity3d.player.UnityPlayer;

public class apkUpdateUtil {

	public static void UmengUpdate(final  String noUpdateStr,final  String noWifiStr,final  String timeoutStr) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// With the automatic popup off, the listener decides what is shown.
				UmengUpdateAgent.setUpdateAutoPopup(false);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {

						switch (updateStatus) {

						case 0: // 有更新
							UmengUpdateAgent.showUpdateDialog(UnityPlayer.currentActivity, updateInfo);
							break;
						case 1: // 无更新
							// A null or empty string suppresses that toast, so Unity can pass an
							// empty string to stay silent for any outcome. Status codes other than
							// 0 to 3 do nothing.
							if (noUpdateStr != null && !noUpdateStr.isEmpty())
								Toast.makeText(UnityPlayer.currentActivity, noUpdateStr,
										Toast.LENGTH_SHORT).show();
							break;
						case 2: // 非wifi环境
							if (noWifiStr != null && !noWifiStr.isEmpty())
								Toast.makeText(UnityPlayer.currentActivity, noWifiStr,
										Toast.LENGTH_SHORT).show();
							break;
						case 3: // 超时
							if (timeoutStr != null && !timeoutStr.isEmpty())
								Toast.makeText(UnityPlayer.currentActivity,
										timeoutStr, Toast.LENGTH_SHORT).show();
							break;

						}
					}
				});
				UmengUpdateAgent.update(UnityPlayer.currentActivity);
			}
		});

	}
	
	public static void update ()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				UmengUpdateAgent.update(UnityPlayer.currentActivity);
			}
		});
	}
	public static void CheckConfig(final boolean isShow) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				UmengUpdateAgent.setUpdateCheckConfig(isShow);
			}
		});
	}
}
