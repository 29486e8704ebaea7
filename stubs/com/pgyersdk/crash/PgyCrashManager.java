/*
 * Stand-in for the crash-reporting SDK and its remote service: register installs a default
 * uncaught-exception handler that logs the crash under the app id (tag "PgyCrashManager"), then
 * hands it on to the handler that was there before.
 */
package com.pgyersdk.crash;

import android.content.Context;
import android.util.Log;

public class PgyCrashManager {

	public static void register(Context context, final String appId) {
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable crash) {
				Log.e("PgyCrashManager", "crash reported for " + appId, crash);
				if (previous != null) {
					previous.uncaughtException(thread, crash);
				}
			}
		});
	}
}
