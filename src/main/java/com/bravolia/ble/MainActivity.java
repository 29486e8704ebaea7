/*
 * Unity's host activity, acting as a BLE bridge. Unity calls scanLeDevice, then connectByAddress
 * with an address from the scan callback, then sendRawData or sendData, and gets results back
 * through UnitySendMessage to object and method names it registered earlier. Scan results collect
 * in mDeviceArray, and the single mBluetoothGatt connection reports through mGattCallback. Service
 * discovery fills the static write and notify characteristics that sendData and notifications
 * depend on. Writes go out only while mConnectionState is isConnected. close() resets that state
 * and clears the device list, so a new scan is needed before connecting again.
 */
package com.bravolia.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivity extends UnityPlayerActivity {

	// Scan results add to it on the Bluetooth thread while Unity's thread reads and clears it.
	private CopyOnWriteArrayList<BluetoothDevice> mDeviceArray;

	/**
	 * Only isNull, isConnected and isDisconnecting are assigned in this class, and sendData checks
	 * for isConnected alone.
	 */
	public enum connectionStateEnum {
		isNull, isScanning, isToScan, isConnecting, isConnected, isDisconnecting
	};

	public connectionStateEnum mConnectionState = connectionStateEnum.isNull;

	// Unity游戏物体
	public static final String UnityBTObjName = "BluetoothObj";

	// 请求开启蓝牙
	private static final int REQUEST_ENABLE_BT = 1;

	private Handler mHandler;

	// UnityCallBack
	private UnityCallBackFunction scanCallBackFunction = new UnityCallBackFunction();
	/**
	 * scanLeDevice fills stopScanFunction and scanCallBackFunction, connectByAddress fills
	 * setConnectStateFunction, and setUnityNotification fills notificationFunction; before those
	 * calls their names are null.
	 */
	private UnityCallBackFunction stopScanFunction = new UnityCallBackFunction();
	private UnityCallBackFunction setConnectStateFunction = new UnityCallBackFunction();
	public UnityCallBackFunction shakeFunction = new UnityCallBackFunction();

	/**
	 * The single active GATT connection: connectByAddress replaces it and close() sets it to null.
	 */
	private BluetoothGatt mBluetoothGatt;
	/**
	 * The address that mBuetoothGatt belongs to, checked so the same device can reuse the existing
	 * connection.
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothAdapter mBluetoothAdapter;
	private boolean mScanning;

	/**
	 * Static write characteristic (service ffe5, characteristic ffe9) and notify characteristic
	 * (ffe0, ffe4), set after service discovery; close() does not clear them.
	 */
	private static BluetoothGattCharacteristic mCharacteristic;
	private static BluetoothGattCharacteristic mNotifyCharacteristic;
	/**
	 * Rebuilt on each getGattCharacteristic call with the characteristics of the services searched
	 * before a match.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	private UnityCallBackFunction notificationFunction = new UnityCallBackFunction();

	/**
	 * Shows a toast when BLE is missing and asks the user to turn Bluetooth on when the adapter is
	 * off, then registers Pgyer crash reporting; the early return for a null adapter skips that
	 * registration.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mDeviceArray = new CopyOnWriteArrayList<BluetoothDevice>();
		// 判断是否是4.0设备
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			showToast("您的设备不支持蓝牙4.0", Toast.LENGTH_LONG);
		} else {

			// 初始化蓝牙
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			// In the no-LE branch mBluetoothAdapter stays null, and scanLeDevice would then throw
			// when called.
			mBluetoothAdapter = bluetoothManager.getAdapter();
			// 是否支持蓝牙设备
			if (mBluetoothAdapter == null) {
				showToast("您的设备不支持蓝牙4.0", Toast.LENGTH_LONG);
				return;
			} else {
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The answer arrives in onActivityResult, which closes the activity if the
					// user declines.
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				}
			}
		}

		// 集成pg错误报告
		FeedbackUtil.crashRegister();

	}

	@Override
	public void onPause() {
		// Stopping the scan on pause also sends Unity the stop-scan message.
		super.onPause();
		// 停止搜索
		stopScanLeDevice();
	}

	// 蓝牙方法---------------------------------------------------------------------------------

	// 调用此方法扫描设备
	public void scanLeDevice(String callbackObj, String scanCallBack,
			String stopScanFunc) {
		// The callback names are stored before startLeScan, so the first onLeScan result already
		// has a target.
		stopScanFunction.setObjName(callbackObj);
		stopScanFunction.setFunctionName(stopScanFunc);
		scanCallBackFunction.setObjName(callbackObj);
		scanCallBackFunction.setFunctionName(scanCallBack);
		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	// 调用此方法停止扫描
	public void stopScanLeDevice() {
		mScanning = false;
		if (mBluetoothAdapter != null)
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		// Unity gets this message whether or not a scan was running.
		UnityPlayer.UnitySendMessage(stopScanFunction.getObjName(),
				stopScanFunction.getFunctionName(), "");
	}

	// 返回是否处于扫描
	public boolean getScanState() {

		return mScanning;
	}

	// 链接蓝牙
	public boolean connectByAddress(String address, String ObjName,
			String setConnectState) {

		// The state callback target is stored before the search, so it is updated even when the
		// address is not found.
		setConnectStateFunction.setObjName(ObjName);
		setConnectStateFunction.setFunctionName(setConnectState);

		// Only devices in mDeviceArray can be connected; an address not found there returns false.
		for (int i = 0; i < mDeviceArray.size(); i++) {

			final BluetoothDevice device = mDeviceArray.get(i);
			// A null entry ends the search at once with false.
			if (device == null)
				return false;
			else if (device.getAddress().equals(address)) {
				// 连接之前停止搜索
				if (mScanning) {
					// Scanning stops before connecting, and Unity is told just as in
					// stopScanLeDevice.
					mScanning = false;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					UnityPlayer.UnitySendMessage(stopScanFunction.getObjName(),
							stopScanFunction.getFunctionName(), "");

				}

				// For the same device as the live GATT, this reconnects through it and returns its
				// connect() result instead of opening a new connection.
				if (mBluetoothDeviceAddress != null
						&& address.equals(mBluetoothDeviceAddress)
						&& mBluetoothGatt != null) {
					if (mBluetoothGatt.connect()) {
						return true;
					} else {
						return false;
					}
				}

				// The GATT of the previous address is closed before it is replaced.
				if (mBluetoothGatt != null)
					mBluetoothGatt.close();
				// autoConnect is false. Returning true means only that the request was issued; the
				// real outcome reaches Unity later as "Connected" or "Disconnect" through
				// mGattCallback.
				mBluetoothGatt = device.connectGatt(UnityPlayer.currentActivity,
						false, mGattCallback);
				mBluetoothDeviceAddress = address;
				mBluetoothGatt.connect();
				return true;

			}
		}
		return false;
	}

	// 断开链接
	public void disconnect() {

		// disconnect keeps mBluetoothGatt, so connectByAddress can reuse it for the same address;
		// close() releases it.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {

			return;
		}
		mBluetoothGatt.disconnect();
	}

	// 关闭
	public void close() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		// No disconnect callback follows close(), so sendData must stop writing here.
		mConnectionState = connectionStateEnum.isNull;
		mDeviceArray.clear();
	}

	// 用户处理反馈情况

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Declining the enable-Bluetooth request ends the activity; all other results go to
		// UnityPlayerActivity.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			finish();
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 扫描之后回调
	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

			// Each device is reported once until close() clears the list, since contains() filters
			// repeats within a scan and across later scans. The message is name + "[and]" +
			// address, e.g. "Tracker[and]00:11:22:33:44:55", and a device without a name gives
			// "null[and]..." instead.
			if (!mDeviceArray.contains(device)) {
				mDeviceArray.add(device);
				if (scanCallBackFunction != null) {

					UnityPlayer.UnitySendMessage(
							scanCallBackFunction.getObjName(),
							scanCallBackFunction.getFunctionName(),
							device.getName() + "[and]" + device.getAddress());
				}
			}
		}
	};

	// 返回所有的 gatt services
	public List<BluetoothGattService> getSupportedGattServices() {

		// Returns null before the first connection and after close().
		if (mBluetoothGatt == null)
			return null;
		return mBluetoothGatt.getServices();
	}

	// ----------------------------传输数据-----------------------------------

	// 显示数据

	private void displayData(BluetoothGattCharacteristic characteristic) {

		// Formats the bytes as unpadded lowercase hex, each followed by a space: {0x01, 0xAB}
		// gives "1 ab ". The & 0xff stops a negative byte from printing as "ffffffab".
		byte[] data = characteristic.getValue();
		if (data != null && data.length > 0) {
			String dataStr = "";
			for (byte r : data) {
				dataStr += Integer.toHexString(r & 0xff) + " ";
			}
			showToast(dataStr, Toast.LENGTH_LONG);
		}
	}

	// 回调
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			String intentAction;
			// On connect, Unity is told first, then the state allows writes, and then discovery
			// starts; writes also need mCharacteristic, which onServicesDiscovered sets.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				intentAction = "Connected";
				UnityPlayer.UnitySendMessage(
						setConnectStateFunction.getObjName(),
						setConnectStateFunction.getFunctionName(), intentAction);
				mConnectionState = connectionStateEnum.isConnected;
				mBluetoothGatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				intentAction = "Disconnect";
				// A dropped connection is recorded as isDisconnecting, which also stops sendData,
				// since it writes only in isConnected.
				mConnectionState = connectionStateEnum.isDisconnecting;
				UnityPlayer.UnitySendMessage(
						setConnectStateFunction.getObjName(),
						setConnectStateFunction.getFunctionName(), intentAction);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Both characteristics are looked up by their short service and characteristic
				// ids; if either is missing, the method returns without enabling notifications.
				mCharacteristic = getGattCharacteristic(getSupportedGattServices(),
						"ffe5", "ffe9");
				mNotifyCharacteristic = getGattCharacteristic(
						getSupportedGattServices(), "ffe0", "ffe4");
				if (mCharacteristic == null || mNotifyCharacteristic == null)
					return;

				int charaProp = mCharacteristic.getProperties();

				if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
					// Turns on local delivery for the notify characteristic, so its changes arrive
					// in onCharacteristicChanged.
					mBluetoothGatt.setCharacteristicNotification(
							mNotifyCharacteristic, true);
				}

			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Successful reads and notifications both reach Unity through receiveData.
				receiveData(characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			receiveData(characteristic.getValue());

		}
	};

	// 查找链接
	private BluetoothGattCharacteristic getGattCharacteristic(
			List<BluetoothGattService> gattServices, String uuidStr) {
		// Compares each characteristic's full UUID string, such as
		// "0000ffe4-0000-1000-8000-00805f9b34fb", against uuidStr across all services, and returns
		// the first match or null.
		if (gattServices == null)
			return null;
		// mGattCharacteristics is replaced on each call and collects the characteristics of the
		// services searched before the match.
		mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// 遍历GattServices
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			// 遍历Characteristics
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				charas.add(gattCharacteristic);
				String uuid = gattCharacteristic.getUuid().toString();
				if (uuid.equals(uuidStr)) {
					return gattCharacteristic;

				}
			}
			mGattCharacteristics.add(charas);
		}
		return null;
	}

	// 查找链接
	private BluetoothGattCharacteristic getGattCharacteristic(
			List<BluetoothGattService> gattServices, String serviceUUID,
			String characteristicUUID) {
		if (gattServices == null)
			return null;
		mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// 遍历GattServices
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
			// Takes the first four hex digits of the UUID's high 64 bits. For
			// 0000ffe5-0000-1000-..., the high bits are 0x0000ffe500001000; toHexString drops the
			// leading zeros to give "ffe500001000", and substring gives "ffe5".
			String gattServiceUUID = Long.toHexString(gattService.getUuid()
					.getMostSignificantBits());
			gattServiceUUID = gattServiceUUID.substring(0, 4);
			// Only a matching service has its characteristics checked; any other service adds an
			// empty list to mGattCharacteristics.
			if (gattServiceUUID.equals(serviceUUID)) {
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					charas.add(gattCharacteristic);
					String characteristicUUIDStr = Long.toHexString(gattCharacteristic
							.getUuid().getMostSignificantBits());
					characteristicUUIDStr = characteristicUUIDStr.substring(0,
							4);
					if (characteristicUUIDStr.equals(characteristicUUID)) {
						// The first matching characteristic of the first matching service is
						// returned.
						return gattCharacteristic;
					}
				}
			}
			mGattCharacteristics.add(charas);
		}
		return null;
	}

	// 发送数据开始*************************************************************************************************************************
	public void sendRawData(byte model, byte command, byte level, byte direction) {

		// Frame layout: 'C', 'X', model, command, level, direction, checksum.
		byte[] frame = new byte[7];
		frame[0] = 'C';
		frame[1] = 'X';
		frame[2] = model;
		frame[3] = command;
		frame[4] = level;
		frame[5] = direction;
		// Example: model 1, command 2, level 3, direction 0 give 67+88+1+2+3+0 = 161, stored as
		// the byte 0xA1. The cast keeps the low eight bits, so signed bytes above 127 give the
		// same result as an unsigned sum.
		int sum = 0;
		for (int i = 0; i < frame.length - 1; i++) {
			sum += frame[i];
		}
		// 最后一字节为前面各字节之和的校验
		frame[6] = (byte)sum;

		sendData(frame);
	}

	// 发送数据
	public void sendData(byte[] data) {
		// Data is dropped without notice when the write characteristic is unknown, lacks both
		// write properties, or the state is not isConnected.
		if (mCharacteristic != null) {
			int charaProp = mCharacteristic.getProperties();
			if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE
					| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) > 0) {
				if (mConnectionState == connectionStateEnum.isConnected) {

					mCharacteristic.setValue(data);
					mBluetoothGatt.writeCharacteristic(mCharacteristic);
				}
			}
		}
	}

	public void receiveData(byte[] data) {
		// Sends each byte as unpadded lowercase hex joined by "[and]": {0x0A, 0xFF} becomes
		// "a[and]ff", and an empty array sends an empty message.
		String str = new String();
		for (int i = 0; i < data.length; i++) {
			str += Integer.toHexString(data[i] & 0xff);
			if (i != data.length - 1) {
				str += "[and]";
			}
		}
		// The target is set by setUnityNotification; if this runs before that call, both names are
		// null.
		UnityPlayer.UnitySendMessage(notificationFunction.getObjName(),
				notificationFunction.getFunctionName(), str);
	}

	public void setUnityNotification(String Objname, String functionName) {
		notificationFunction.setObjName(Objname);
		notificationFunction.setFunctionName(functionName);
	}

	public static void showToast(final String str,
			final int time) {

		// Static and posted to the UI thread, so it can be called from any thread, including the
		// Bluetooth callbacks.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, str, time).show();
			}
		});

	}

	public void callPhone(String phoneNum) {
		// ACTION_DIAL opens the dialer with the number filled in, and the user still places the
		// call.
		Uri telUri = Uri.parse("tel:" + phoneNum);
		Intent it = new Intent(Intent.ACTION_DIAL, telUri);
		startActivity(it);

	}

}
