/*
 * Scans the device's audio library once, when the class loads, and keeps the display name and file
 * path of each track longer than ten seconds in two parallel lists. The two getters send either
 * list to a Unity object as one string through UnitySendMessage.
 */
package com.bravolia.ble;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class AudioUtil {

	static ArrayList<String> listAudioPath = new ArrayList<String>();
	static ArrayList<String> listAudioName = new ArrayList<String>();

	static {
		
		// Column order matters, because the loop reads the columns by position: name at index 1,
		// path at 2 and duration at 4.
		String[] projection = { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.DURATION };

		// This runs on first use of the class, so UnityPlayer.currentActivity must already be set
		// by then.
		Context ctx = UnityPlayer.currentActivity;
		ContentResolver resolver = ctx.getContentResolver();

		Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, null);
		
		while (cursor != null && cursor.moveToNext()) {

			long duration = cursor.getLong(4);
			// 只保留时长超过10秒的音频
			if (duration > 10000) {
				// Name and path are added together, so index i in both lists refers to the same
				// track.
				listAudioName.add(cursor.getString(1));
				listAudioPath.add(cursor.getString(2));
			}
		}
		if (cursor != null)
			cursor.close();
	}

	public static void getMusicPath(String callbackObj, String callbackFunction) {
		// ArrayList.toString gives "[a, b]", and an empty list gives "[]".
		UnityPlayer.UnitySendMessage(callbackObj, callbackFunction,
				listAudioPath.toString());
	}

	public static void getMusicName(String callbackObj, String callbackFunction) {

		UnityPlayer.UnitySendMessage(callbackObj, callbackFunction,
				listAudioName.toString());
	}
}
