package com.mivenex.ble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.List;

/**
 * The car-key link: which scanned device is the key, connecting to it (MAC kept by
 * UtilsVar.setBTMac for the current tid), and the link state from BluetoothLeService's broadcasts.
 */
public class BluetoothControl {
	private static Context _ctx;
	private static BluetoothAdapter _adapter;
	private static volatile boolean _connected = false;
	private static volatile boolean _ready = false;
	/** Start of the pending connect in ms, 0 = none. A connect unanswered for 10 s may be retried. */
	private static volatile long _connecting = 0;

	public static BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				_connecting = 0;
				_connected = true;
				MyApplication.getInstance().onConnected();
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
				_ready = true;
			} else if (BluetoothLeService.ACTION_DATA_WRITTEN.equals(action)) {
				BLESend.onWritten();
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
				linkDown();
			}
		}
	};

	/** Adapter switched on or off. */
	private static final BroadcastReceiver _adapterReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UtilsField.updateBtSt();
			if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) disconnect();
		}
	};

	/** Drops any link and starts over; safe to call again. */
	public static void init() {
		disconnect();
	}

	public static void checkBLE(Context ctx) {
		_ctx = ctx;
		BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
		_adapter = bm != null ? bm.getAdapter() : null;
		if (_adapter == null) Log.e("ble", "no Bluetooth adapter");
		else if (!_adapter.isEnabled()) Log.i("ble", "Bluetooth is off");
	}

	private static void register(Context ctx, BroadcastReceiver r, IntentFilter f) {
		if (Build.VERSION.SDK_INT >= 33) ctx.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
		else ctx.registerReceiver(r, f);
	}

	public static void registerReceiver(Context ctx) {
		IntentFilter f = new IntentFilter();
		f.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		f.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		f.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		f.addAction(BluetoothLeService.ACTION_DATA_WRITTEN);
		register(ctx, mGattUpdateReceiver, f);
		register(ctx, _adapterReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	/** Removes the adapter receiver; the caller removes mGattUpdateReceiver itself. */
	public static void unregisterReceiver(Context ctx) {
		ctx.unregisterReceiver(_adapterReceiver);
	}

	/** Asks the top activity for the Bluetooth/location permissions still missing. */
	public static void checkBlePermission() {
		Activity act = ConfigActivity.topActivity();
		if (act == null) return;
		String[] perms = Build.VERSION.SDK_INT >= 31
				? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}
				: new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
		List<String> need = new ArrayList<>();
		for (String p : perms) {
			if (ContextCompat.checkSelfPermission(act, p) != PackageManager.PERMISSION_GRANTED) need.add(p);
		}
		if (!need.isEmpty()) ActivityCompat.requestPermissions(act, need.toArray(new String[0]), 1001);
	}

	/** True when the scanned device is the current device's key (its BLE config "mac", else "name"). */
	public static boolean checkDevice(BluetoothDevice device) {
		TreeNode dev = UtilsField.curdev();
		TreeNode cfg = dev == null ? null : UtilsField.bleCfg(dev);
		if (cfg == null) return false;
		if (!cfg.get("mac").isEmpty()) return cfg.get("mac").equalsIgnoreCase(device.getAddress());
		return !cfg.get("name").isEmpty() && cfg.get("name").equals(device.getName());
	}

	public static void connect() {
		long now = System.currentTimeMillis();
		if (_connected || (_connecting > 0 && now - _connecting < 10000)) return;
		if (_adapter == null) checkBLE(_ctx != null ? _ctx : MyApplication.getInstance());
		String mac = UtilsVar.getBTMac(UtilsField.tid());
		if (_adapter == null || mac.isEmpty()) return;
		_connecting = now;
		MyApplication.getInstance().onConnecting();
		if (!BluetoothLeService.get().connect(_ctx, _adapter, mac)) _connecting = 0;
	}

	public static void disconnect() {
		BluetoothLeService.get().close();
		linkDown();
	}

	private static void linkDown() {
		boolean had = _connected || _connecting > 0;
		_connected = false;
		_ready = false;
		_connecting = 0;
		if (had && MyApplication.getInstance() != null) {
			MyApplication.getInstance().onDisconnect();
			MyApplication.getInstance().setDisconnect();
		}
	}

	public static boolean isConnected() {
		return _connected;
	}

	/** Connected and the key's write characteristic found: frames can go out. */
	static boolean isReady() {
		return _connected && _ready;
	}
}
