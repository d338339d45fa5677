package com.mivenex.ble;

import java.util.LinkedList;

/**
 * Send queue for the car key: frames (CmdBuilder.getBle) go out one at a time over
 * BluetoothLeService, each once the key has confirmed the one before (or 2 s have passed).
 */
public class BLESend {
	/** Advertisement record of the device being connected. */
	public static byte[] scanRecord;

	private static final LinkedList<byte[]> _queue = new LinkedList<>();
	/** When the last frame was written, 0 = no write outstanding. */
	private static long _sent = 0;

	/** Queues a frame; false when the key is not connected (nothing is sent). */
	public static boolean send(byte[] frame) {
		if (!BluetoothControl.isReady()) return false;
		synchronized (_queue) {
			_queue.add(frame);
		}
		return true;
	}

	/** The pump, every ~500 ms on MyApplication's check thread: writes the next frame when the key is free. */
	public static void checkThread() {
		long now = System.currentTimeMillis();
		synchronized (_queue) {
			if (_queue.isEmpty() || (_sent > 0 && now - _sent < 2000)) return;
			if (!BluetoothControl.isReady()) {
				_queue.clear();
				return;
			}
			_sent = BluetoothLeService.get().write(_queue.poll()) ? now : 0;
		}
	}

	static void onWritten() {
		synchronized (_queue) {
			_sent = 0;
		}
	}
}
