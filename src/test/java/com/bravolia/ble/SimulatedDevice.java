package com.bravolia.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Plays the phone's and the BLE toy's part under Robolectric: the toy is found by a running scan,
 * and its GATT offers service ffe5 (write characteristic ffe9) and ffe0 (notify characteristic
 * ffe4). Tests and UnityHostExample run with {@code @Config(shadows = SimulatedDevice.Gatt.class)}.
 */
public class SimulatedDevice {

	public static final String NAME = "Toy";
	public static final String ADDRESS = "00:11:22:33:44:55";

	/** The GATT of Robolectric that also remembers which characteristics notify. */
	@Implements(BluetoothGatt.class)
	public static class Gatt extends ShadowBluetoothGatt {
		/**
		 * Holds the characteristic objects themselves, so notifying and notify see exactly the
		 * ones the activity switched on.
		 */
		final Set<BluetoothGattCharacteristic> notifying = new HashSet<BluetoothGattCharacteristic>();

		@Implementation
		protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
				boolean enable) {
			// Switching off removes the characteristic. The result is always true, so the activity
			// never sees a failure here.
			if (enable)
				notifying.add(characteristic);
			else
				notifying.remove(characteristic);
			return true;
		}
	}

	public static UUID uuid(String shortId) {
		// Puts a 16-bit id on the Bluetooth base UUID: ffe4 gives
		// 0000ffe4-0000-1000-8000-00805f9b34fb.
		return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
	}

	/** Launches MainActivity as Unity does, on a phone with BLE present and on or off. */
	public static MainActivity launch(boolean bluetoothLe, boolean enabled) {
		Context app = RuntimeEnvironment.getApplication();
		// The feature and the adapter state are set before setup() runs the activity's lifecycle,
		// which reads them.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
		shadowOf(adapter()).setEnabled(enabled);
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static BluetoothAdapter adapter() {
		Context app = RuntimeEnvironment.getApplication();
		return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/** The device advertises once: every running LE scan sees it. */
	public static BluetoothDevice advertise(String name, String address) {
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		// The callbacks are copied first, because a callback may stop the scan and change the list
		// while it is being walked.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(adapter()).getLeScanCallbacks())) {
			callback.onLeScan(device, -40, new byte[0]);
		}
		return device;
	}

	/** The device offers its services on the GATT that the activity opened last, and the discovery completes. */
	public static BluetoothGatt offerServices(BluetoothDevice device) {
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		// The last GATT is the one the latest connect opened; earlier ones stay in the list.
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		Gatt shadow = Shadow.extract(gatt);
		shadow.addDiscoverableService(service("ffe5", "ffe9", BluetoothGattCharacteristic.PROPERTY_WRITE));
		shadow.addDiscoverableService(service("ffe0", "ffe4", BluetoothGattCharacteristic.PROPERTY_NOTIFY));
		gatt.discoverServices();
		return gatt;
	}

	private static BluetoothGattService service(String serviceId, String characteristicId, int property) {
		BluetoothGattService service = new BluetoothGattService(uuid(serviceId),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// Permissions are 0, because no test checks them.
		service.addCharacteristic(new BluetoothGattCharacteristic(uuid(characteristicId), property, 0));
		return service;
	}

	/** Characteristics whose notifications the activity turned on. */
	public static Set<UUID> notifying(BluetoothGatt gatt) {
		Set<UUID> ids = new HashSet<UUID>();
		for (BluetoothGattCharacteristic characteristic : ((Gatt) Shadow.extract(gatt)).notifying)
			ids.add(characteristic.getUuid());
		return ids;
	}

	/** ffe4 notifies the value, as far as its notifications are on. */
	public static void notify(BluetoothGatt gatt, byte... value) {
		Gatt shadow = Shadow.extract(gatt);
		// Only characteristics with notifications on are walked, so nothing arrives unless the
		// activity switched ffe4 on.
		for (BluetoothGattCharacteristic characteristic : shadow.notifying) {
			if (characteristic.getUuid().equals(uuid("ffe4"))) {
				// The value is set before the callback, so code that reads getValue instead of the
				// argument still sees it.
				characteristic.setValue(value);
				shadow.getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
			}
		}
	}

	/** What Unity received so far, one UnitySendMessage a line. */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		// ShadowLog keeps every entry since the test began, so this lists all messages of the
		// test, in order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			messages.add(item.msg);
		return messages;
	}
}
