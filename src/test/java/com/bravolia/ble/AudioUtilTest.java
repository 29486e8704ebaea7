/*
 * Checks under Robolectric that AudioUtil's name list and path list reach Unity with the 20 s song
 * and without the 5 s jingle. A content provider registered under the media store's authority
 * answers each query with two fixed rows. The test reads what was sent from the Unity log through
 * SimulatedDevice.unityMessages.
 */
package com.bravolia.ble;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioUtilTest {

	/** The device's media store, holding a song of 20 s and a jingle of 5 s. */
	public static class MediaStoreStandIn extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			// The cursor takes the caller's projection as its columns, and RowBuilder.add skips a
			// column that is not in it. Selection, arguments and sort order are ignored, so both
			// rows come back whatever is asked. The jingle is therefore left out only if AudioUtil
			// drops it after the query.
			MatrixCursor cursor = new MatrixCursor(projection);
			audio(cursor, 1, "song.mp3", 20000);
			audio(cursor, 2, "jingle.mp3", 5000);
			return cursor;
		}

		/**
		 * Both rows share SIZE 1000, so name, id, path and duration are what tell them apart.
		 */
		private static void audio(MatrixCursor cursor, long id, String name, long durationMillis) {
			cursor.newRow().add(MediaStore.Audio.Media._ID, id).add(MediaStore.Audio.Media.DISPLAY_NAME, name)
					.add(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + name)
					.add(MediaStore.Audio.Media.SIZE, 1000).add(MediaStore.Audio.Media.DURATION, durationMillis);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void musicListsHoldOnlyAudioLongerThanTenSeconds() {
		// Registered before launch, so that queries to the media store's authority reach this
		// provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		SimulatedDevice.launch(true, true);
		AudioUtil.getMusicName("MusicObj", "OnNames");
		AudioUtil.getMusicPath("MusicObj", "OnPaths");
		// No looper is idled, so both calls report into the Unity log before they return, in call
		// order. Each list arrives as one message in List.toString form.
		assertEquals(Arrays.asList("MusicObj.OnNames([song.mp3])", "MusicObj.OnPaths([/sdcard/Music/song.mp3])"),
				SimulatedDevice.unityMessages());
	}
}
