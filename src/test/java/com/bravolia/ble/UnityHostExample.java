/*
 * Runs one full session against SimulatedDevice and prints it instead of asserting. The session is
 * launch, scan, advertise, connect, service discovery, setting the notification target, one raw
 * frame, one ffe4 notification and a disconnect. The printout shows the bytes written to ffe9 and
 * each line logged under tag Unity.
 */
package com.bravolia.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The start: plays Unity's and the BLE toy's part under Robolectric, and prints each
 * UnitySendMessage that the plug-in sends. Run it with mvn -q test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SimulatedDevice.Gatt.class)
public class UnityHostExample {

	@Test
	public void scanConnectSendReceiveDisconnect() {
		MainActivity activity = SimulatedDevice.launch(true, true);
		activity.scanLeDevice("BluetoothObj", "OnScan", "OnStopScan");
		BluetoothDevice toy = SimulatedDevice.advertise(SimulatedDevice.NAME, SimulatedDevice.ADDRESS);
		// This works right after advertise because the scan is still running and has recorded the
		// toy's address.
		activity.connectByAddress(SimulatedDevice.ADDRESS, "BluetoothObj", "OnConnectState");
		BluetoothGatt gatt = SimulatedDevice.offerServices(toy);
		// The target is set before the toy notifies, so the value reaches OnReceive.
		activity.setUnityNotification("BluetoothObj", "OnReceive");
		// Under the low-byte sum shown in MainActivityTest, the frame is 67, 88, 1, 2, 3, 0 and a
		// checksum. The sum is 161 (0xA1), which Arrays.toString prints as the signed byte -95.
		activity.sendRawData((byte) 1, (byte) 2, (byte) 3, (byte) 0);
		System.out.println("The toy got on ffe9: " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
		SimulatedDevice.notify(gatt, (byte) 0x0A, (byte) 0xFF);
		activity.disconnect();
		for (String line : SimulatedDevice.unityMessages())
			System.out.println("UnitySendMessage " + line);
	}
}
