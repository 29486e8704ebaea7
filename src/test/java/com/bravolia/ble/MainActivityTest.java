/*
 * Drives MainActivity's Bluetooth LE calls the way Unity would, with SimulatedDevice playing the
 * adapter, the toy and the GATT. Each test launches the activity, scans with Unity callback names,
 * lets the toy advertise and connects, and then the toy offers ffe5/ffe9 and ffe0/ffe4. Results
 * are read from the Unity log, from the bytes last written and from the set of characteristics the
 * Gatt shadow records as notifying. The order is needed: connectByAddress succeeds only for an
 * address the scan has reported, and offerServices uses the GATT opened last.
 */
package com.bravolia.ble;

import static com.bravolia.ble.SimulatedDevice.ADDRESS;
import static com.bravolia.ble.SimulatedDevice.NAME;
import static com.bravolia.ble.SimulatedDevice.advertise;
import static com.bravolia.ble.SimulatedDevice.launch;
import static com.bravolia.ble.SimulatedDevice.offerServices;
import static com.bravolia.ble.SimulatedDevice.unityMessages;
import static com.bravolia.ble.SimulatedDevice.uuid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimulatedDevice.Gatt.class)
public class MainActivityTest {

	/**
	 * Launches with BLE present and switched on, then scans. Results go to BluetoothObj.OnScan,
	 * and the end of the scan goes to OnStop.
	 */
	private MainActivity scanning() {
		MainActivity activity = launch(true, true);
		activity.scanLeDevice("BluetoothObj", "OnScan", "OnStop");
		return activity;
	}

	/** Scans, finds the toy and connects to it; the toy offers its services. */
	private BluetoothGatt connected(MainActivity activity) {
		BluetoothDevice device = advertise(NAME, ADDRESS);
		// Must follow advertise, because an address the scan has not seen is refused.
		assertTrue(activity.connectByAddress(ADDRESS, "BluetoothObj", "OnState"));
		return offerServices(device);
	}

	@Test
	public void startWithoutBluetoothLeToastsThatItIsUnsupportedAndPausesWithoutCrashing() {
		// The toast is posted, so the main looper is idled before it is read. Calling onPause
		// checks that this path survives a start without Bluetooth LE.
		launch(false, false).onPause();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您的设备不支持蓝牙4.0", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithBluetoothOffAsksToEnableItAndDecliningFinishes() {
		MainActivity activity = launch(true, false);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Declining the system's enable request comes back to the activity as RESULT_CANCELED.
		shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void scanSendsEachDeviceOnceAsNameAndAddress() {
		MainActivity activity = scanning();
		// A second advertisement from the same address must not produce a second message.
		advertise(NAME, ADDRESS);
		advertise(NAME, ADDRESS);
		assertTrue(activity.getScanState());
		// Name and address are joined by the literal [and].
		assertEquals(Collections.singletonList("BluetoothObj.OnScan(Toy[and]00:11:22:33:44:55)"),
				unityMessages());
	}

	@Test
	public void stopScanTellsUnityAndClearsTheScanState() {
		MainActivity activity = scanning();
		activity.stopScanLeDevice();
		assertFalse(activity.getScanState());
		assertEquals(Collections.singletonList("BluetoothObj.OnStop()"), unityMessages());
	}

	@Test
	public void connectToAScannedDeviceStopsTheScanTurnsOnFfe4NotificationsAndIsReused() {
		MainActivity activity = scanning();
		// An address the scan has not reported is refused.
		assertFalse(activity.connectByAddress("66:77:88:99:AA:BB", "BluetoothObj", "OnState"));
		BluetoothGatt gatt = connected(activity);
		assertFalse(activity.getScanState());
		assertEquals(Arrays.asList("BluetoothObj.OnScan(Toy[and]00:11:22:33:44:55)",
				"BluetoothObj.OnStop()", "BluetoothObj.OnState(Connected)"), unityMessages());
		// Only ffe4 gets notifications. ffe9 is the characteristic that is written to.
		assertEquals(Collections.singleton(uuid("ffe4")), SimulatedDevice.notifying(gatt));
		// These are the two services the toy offered, ffe5 and ffe0.
		assertEquals(2, activity.getSupportedGattServices().size());
		assertTrue(activity.connectByAddress(ADDRESS, "BluetoothObj", "OnState"));
		// Connecting again to the same address reuses the open GATT rather than opening a second
		// one.
		assertEquals(1, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
		// another device that has neither ffe5 nor ffe0: nothing is turned on, and nothing crashes
		activity.scanLeDevice("BluetoothObj", "OnScan", "OnStop");
		BluetoothDevice other = advertise("Other", "66:77:88:99:AA:BB");
		assertTrue(activity.connectByAddress("66:77:88:99:AA:BB", "BluetoothObj", "OnState"));
		BluetoothGatt otherGatt = shadowOf(other).getBluetoothGatts().get(0);
		// The other device offers only service 180f, so neither ffe5 nor ffe0 is found and no
		// notification is turned on.
		shadowOf(otherGatt).addDiscoverableService(new BluetoothGattService(uuid("180f"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY));
		assertTrue(otherGatt.discoverServices());
		assertTrue(SimulatedDevice.notifying(otherGatt).isEmpty());
	}

	@Test
	public void disconnectTellsUnityAndCloseForgetsTheScannedDevices() {
		MainActivity activity = scanning();
		connected(activity);
		activity.disconnect();
		activity.close();
		// disconnect reports Disconnect to the state callback. close then drops the services and
		// the scanned devices, so the toy's address is refused until it is scanned again.
		assertTrue(unityMessages().contains("BluetoothObj.OnState(Disconnect)"));
		assertNull(activity.getSupportedGattServices());
		assertFalse(activity.connectByAddress(ADDRESS, "BluetoothObj", "OnState"));
	}

	@Test
	public void sendRawDataWritesTheFrameWithItsChecksumToFfe9OnlyWhileConnected() {
		MainActivity activity = scanning();
		BluetoothGatt gatt = connected(activity);
		activity.sendRawData((byte) 1, (byte) 2, (byte) 3, (byte) 0xF0);
		// 'C' + 'X' + 1 + 2 + 3 + 0xF0 = 0x191, of which the low byte is the checksum
		assertArrayEquals(new byte[] { 'C', 'X', 1, 2, 3, (byte) 0xF0, (byte) 0x91 },
				shadowOf(gatt).getLatestWrittenBytes());
		activity.disconnect();
		// After disconnect nothing is written, so the latest write is still the 7-byte frame.
		activity.sendData(new byte[] { 9 });
		assertEquals(7, shadowOf(gatt).getLatestWrittenBytes().length);
		// closed while connected: nothing more is written
		assertTrue(activity.connectByAddress(ADDRESS, "BluetoothObj", "OnState"));
		activity.close();
		// The reconnect reuses the same GATT. After close this frame, ending in 0, is not written,
		// so byte 5 still holds 0xF0 from the first frame.
		activity.sendRawData((byte) 1, (byte) 2, (byte) 3, (byte) 0);
		assertEquals(0xF0, shadowOf(gatt).getLatestWrittenBytes()[5] & 0xff);
	}

	@Test
	public void notificationReachesUnityAsHexJoinedByAnd() {
		MainActivity activity = scanning();
		activity.setUnityNotification("BluetoothObj", "OnData");
		SimulatedDevice.notify(connected(activity), (byte) 0x0A, (byte) 0xFF);
		// Each notified byte goes out as lowercase hex without padding, so 0x0A becomes a and 0xFF
		// becomes ff, joined by [and].
		assertTrue(unityMessages().contains("BluetoothObj.OnData(a[and]ff)"));
	}

	@Test
	public void showToastShowsTheTextOnTheUiThread() {
		launch(true, true);
		// showToast is static and posts its toast, hence the idle before reading it.
		MainActivity.showToast("hello", Toast.LENGTH_SHORT);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callPhoneOpensTheDialer() {
		MainActivity activity = launch(true, true);
		// The number goes into a tel: URI with ACTION_DIAL, which opens the dialer without placing
		// the call.
		activity.callPhone("10086");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:10086", dial.getDataString());
	}
}
