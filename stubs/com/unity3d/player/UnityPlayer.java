/*
 * Stand-in for the Unity engine's UnityPlayer, which Unity brings at run time. It keeps the
 * current activity and writes each UnitySendMessage as one log line, tag "Unity", in the form
 * gameObject.method(message), so that what Unity would receive can be read.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
