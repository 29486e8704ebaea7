/*
 * Checks apkUpdateUtil against the UmengUpdateAgent stub. The stub's update server is a properties
 * file named by the system property umeng.update.url, and its answer depends on the active network
 * being Wi-Fi. Each test writes a source with a chosen versionCode, calls the util and idles the
 * main looper. It then reads the latest alert dialog and the toasts. The agent's settings are
 * static, so @Before resets them and @After clears the property; otherwise one test's listener,
 * popup setting or source would carry into the next.
 */
package com.bravolia.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class apkUpdateUtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void startOnWifi() {
		// The agent keeps its settings in static fields, which outlive a test.
		UmengUpdateAgent.setUpdateListener(null);
		UmengUpdateAgent.setUpdateAutoPopup(true);
		UmengUpdateAgent.setUpdateCheckConfig(false);
		SimulatedDevice.launch(true, true);
		// Wi-Fi is the only network type the stub's check accepts; any other gives status 2.
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void unsetSource() {
		System.clearProperty("umeng.update.url");
	}

	private void network(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the active network, so the stub's getActiveNetworkInfo sees a connected network
		// of this type.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The update server offers this versionCode; the app's own, in its manifest, is 1. */
	private void source(int versionCode) throws IOException {
		// Written in Properties format. path is what the dialog's Update button would open.
		File file = folder.newFile("update.properties");
		FileWriter writer = new FileWriter(file);
		writer.write("versionCode=" + versionCode + "\nversionName=2.0\nupdateLog=Faster scan\npath=file:///ble.apk\n");
		writer.close();
		// A file: URL, which the stub reads through URLConnection.
		System.setProperty("umeng.update.url", file.toURI().toString());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertUpdateDialogShows() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Faster scan", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void umengUpdateWithANewerVersionShowsTheUpdateDialog() throws IOException {
		source(2);
		// The three texts are the toasts for status 1 (no newer version), 2 (not on Wi-Fi) and 3
		// (unreadable source). Status 0 shows the dialog and no toast.
		apkUpdateUtil.UmengUpdate("no update", "no wifi", "timeout");
		idle();
		assertUpdateDialogShows();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void umengUpdateToastsTheTextOfEachOtherStatusUnlessItIsEmpty() throws IOException {
		source(1);
		apkUpdateUtil.UmengUpdate("no update", "no wifi", "timeout");
		idle();
		assertEquals("no update", ShadowToast.getTextOfLatestToast());
		// An empty text means no toast, so the count stays at the one from the first call.
		apkUpdateUtil.UmengUpdate("", "no wifi", "timeout");
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
		// A file that does not exist makes the read throw, which the stub turns into status 3.
		System.setProperty("umeng.update.url", new File(folder.getRoot(), "missing").toURI().toString());
		apkUpdateUtil.UmengUpdate("no update", "no wifi", "timeout");
		idle();
		assertEquals("timeout", ShadowToast.getTextOfLatestToast());
		// Mobile network: status 2 is returned before the source is read at all.
		network(ConnectivityManager.TYPE_MOBILE);
		apkUpdateUtil.UmengUpdate("no update", "no wifi", "timeout");
		idle();
		assertEquals("no wifi", ShadowToast.getTextOfLatestToast());
		// None of the four calls opened an update dialog.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void updateWithANewerVersionShowsTheAgentsDialog() throws IOException {
		source(2);
		// The agent's own dialog appears, with the updateLog Faster scan as its message.
		apkUpdateUtil.update();
		idle();
		assertUpdateDialogShows();
	}

	@Test
	public void checkConfigMakesUpdateWarnThatTheSourceIsUnset() {
		// With the config check on and the property cleared after every test, update toasts a
		// warning that names the property. The count of 1 shows that the status 3 which follows
		// brings no toast from update.
		apkUpdateUtil.CheckConfig(true);
		idle();
		apkUpdateUtil.update();
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("umeng.update.url"));
	}
}
