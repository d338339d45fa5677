package com.mivenex.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;

/**
 * OBD-II reader on a BLE ELM327 adapter: the sweep of BluetoothLeOBD_BT3, each command written to
 * the adapter's write characteristic and answered on its notify characteristic; onTimer paces it.
 */
public class BluetoothLeOBD_Ble {
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Context _ctx;
	private BluetoothGatt _gatt;
	private BluetoothGattCharacteristic _write;
	private boolean _ready = false;
	private boolean _first = true;
	private String _mac = "";
	/** Index in the sweep of the command awaiting its answer, -1 = no sweep running. */
	private int _step = -1;
	private long _sent = 0;
	private final StringBuilder _rx = new StringBuilder();

	public BluetoothLeOBD_Ble(Context ctx) {
		_ctx = ctx;
	}

	/** Nothing happens while a link is open or opening. */
	public synchronized void connect(String address) {
		if (_gatt != null) return;
		_mac = address;
		_first = true;
		BluetoothManager bm = (BluetoothManager) _ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		_gatt = bm.getAdapter().getRemoteDevice(address).connectGatt(_ctx, false, _callback);
	}

	private final BluetoothGattCallback _callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				synchronized (BluetoothLeOBD_Ble.this) {
					gatt.close();
					_gatt = null;
					_ready = false;
					_step = -1;
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			_write = BluetoothLeService.findChar(gatt, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
			BluetoothGattCharacteristic n = BluetoothLeService.findChar(gatt, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
			if (_write == null || n == null) return;
			gatt.setCharacteristicNotification(n, true);
			BluetoothGattDescriptor d = n.getDescriptor(CCC);
			if (d == null) {
				_ready = true;
				return;
			}
			d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(d);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			_ready = true;
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			synchronized (BluetoothLeOBD_Ble.this) {
				_rx.append(new String(c.getValue()));
			}
		}
	};

	/** Every ~500 ms: starts a sweep when one is due, and sends the next command once the last is answered ('>') or 5 s old. */
	public synchronized void onTimer() {
		if (!_ready || _gatt == null) return;
		long now = System.currentTimeMillis();
		if (_step >= 0) {
			if (_rx.indexOf(">") < 0 && now - _sent < 5000) return;
			BluetoothLeOBD_BT3.fill(BluetoothLeOBD_BT3.SWEEP[_step], _rx.toString(), _mac);
			if (++_step >= BluetoothLeOBD_BT3.SWEEP.length) {
				_step = -1;
				BluetoothLeOBD_BT3.finished();
				return;
			}
		} else if (BluetoothLeOBD_BT3.wanted(_first)) {
			_first = false;
			_step = 0;
		} else return;
		_rx.setLength(0);
		_sent = now;
		_write.setValue((BluetoothLeOBD_BT3.SWEEP[_step] + "\r").getBytes());
		_gatt.writeCharacteristic(_write);
	}
}
