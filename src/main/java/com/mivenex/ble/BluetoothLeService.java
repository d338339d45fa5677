package com.mivenex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

/**
 * The GATT link to the car key. Its events go out as broadcasts inside the app, which
 * BluetoothControl.mGattUpdateReceiver turns into the link state and BLESend's progress. One
 * instance serves the app (MyApplication creates it; BluetoothControl reaches it through get()).
 */
public class BluetoothLeService {
	public final static String ACTION_GATT_CONNECTED = "com.mivenex.ble.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.mivenex.ble.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.mivenex.ble.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_WRITTEN = "com.mivenex.ble.ACTION_DATA_WRITTEN";

	private static BluetoothLeService _inst;
	private Context _ctx;
	private BluetoothGatt _gatt;
	private BluetoothGattCharacteristic _write;

	public BluetoothLeService() {
		_inst = this;
	}

	static synchronized BluetoothLeService get() {
		if (_inst == null) new BluetoothLeService();
		return _inst;
	}

	private final BluetoothGattCallback _callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (gatt != _gatt) return;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(ACTION_GATT_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				close();
				broadcast(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (gatt != _gatt || status != BluetoothGatt.GATT_SUCCESS) return;
			_write = findChar(gatt, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
			if (_write != null) broadcast(ACTION_GATT_SERVICES_DISCOVERED);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			if (gatt == _gatt) broadcast(ACTION_DATA_WRITTEN);
		}
	};

	/** First characteristic with one of the properties, outside the generic access/attribute services. */
	static BluetoothGattCharacteristic findChar(BluetoothGatt gatt, int props) {
		for (BluetoothGattService s : gatt.getServices()) {
			String u = s.getUuid().toString();
			if (u.startsWith("00001800-") || u.startsWith("00001801-")) continue;
			for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
				if ((c.getProperties() & props) != 0) return c;
			}
		}
		return null;
	}

	synchronized boolean connect(Context ctx, BluetoothAdapter adapter, String address) {
		close();
		_ctx = ctx;
		_gatt = adapter.getRemoteDevice(address).connectGatt(ctx, false, _callback);
		return _gatt != null;
	}

	/** Forgets the link first, so that a disconnect event the stack reports at once is ignored. */
	synchronized void close() {
		BluetoothGatt g = _gatt;
		_gatt = null;
		_write = null;
		if (g != null) {
			g.disconnect();
			g.close();
		}
	}

	synchronized boolean write(byte[] data) {
		if (_gatt == null || _write == null) return false;
		_write.setValue(data);
		return _gatt.writeCharacteristic(_write);
	}

	private void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(_ctx.getPackageName());
		_ctx.sendBroadcast(intent);
	}
}
