package com.mivenex.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.view.View;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.demo.DemoApplication;
import com.mivenex.export.UtilsVar;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.Callback;
import org.altbeacon.beacon.service.MonitoringData;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The BLE key: scan, connect, commands over Bluetooth or the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BluetoothJobsTest.Host.class)
public class BluetoothJobsTest {
	static final String KEY = "C0:FF:EE:00:00:01";
	static final byte[] LOCK = {(byte) 0xFF, 0x55, 0x07, 0x05, 0x01, 0x05, (byte) 0xB0, 0x00, 0x0C, (byte) 0xCE, 0x00};

	/** A fresh process on a host with Bluetooth LE switched on. */
	public static class Host extends DemoApplication {
		@Override
		public void onCreate() {
			shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
			try {
				Field f = BeaconManager.class.getDeclaredField("sInstance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			ConfigActivity._mainActivity = null;
			super.onCreate();
		}
	}

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The host's scanner reports a device to the app, as the beacon library does. */
	static BluetoothDevice scan(String mac, String name) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
		shadowOf(d).setName(name);
		BeaconManager.getInstanceForApplication(MyApplication.getInstance()).getNonBeaconLeScanCallback()
				.onNonBeaconLeScan(d, -60, new byte[]{2, 1, 6});
		AppRun.idle(300);
		return d;
	}

	static BluetoothGatt gatt(BluetoothDevice d) {
		List<BluetoothGatt> l = shadowOf(d).getBluetoothGatts();
		return l.get(l.size() - 1);
	}

	/** The remote device accepts the link and offers a write (and a notify) characteristic. */
	static BluetoothGattCharacteristic accept(BluetoothGatt g, String mac) {
		BluetoothGattService s = new BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0);
		s.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		n.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		s.addCharacteristic(n);
		shadowOf(g).addDiscoverableService(s);
		shadowOf(g).notifyConnection(mac);
		AppRun.idle(1000);
		return n;
	}

	/** Taps text and waits until the key got a new frame (true) or 20 s passed (false). */
	static boolean written(View root, String text, BluetoothGatt g) {
		final byte[] before = shadowOf(g).getLatestWrittenBytes();
		Ui.tap(root, text);
		return AppRun.until(() -> shadowOf(g).getLatestWrittenBytes() != before);
	}

	/**
	 * With BLE support on, the login page asks for the Bluetooth permissions; a scanned key is
	 * connected with its MAC kept for the device; Lock (BLE) and Lock (BLE first) go to the key,
	 * and so does Lock (auto) in the BT-offline widget panel. Once the key is gone, BLE first and
	 * auto go to the server and BLE only fails.
	 */
	@Test
	public void bleKeyTakesCommands() throws Exception {
		MainActivity act = AppRun.start();
		AppRun.idle(2500);
		String[] asked = shadowOf(act).getLastRequestedPermission().requestedPermissions;
		assertTrue(Arrays.asList(asked).contains(Manifest.permission.BLUETOOTH_CONNECT));
		View root = AppRun.logIn(act, "13800000001", "demo123").getWindow().getDecorView();
		Thread.sleep(2000); // no connect attempt in the app's first 2 s

		BluetoothDevice key = scan(KEY, "MVX-KEY-0001");
		assertEquals(KEY, UtilsVar.getBTMac(UtilsField.tid()));
		BluetoothGatt g = gatt(key);
		accept(g, KEY);

		Ui.tap(root, "Vehicle commands");
		final int server = AppRun.received("303096").size();
		assertTrue(written(root, "Lock (BLE)", g));
		assertArrayEquals(LOCK, shadowOf(g).getLatestWrittenBytes());
		assertTrue(written(root, "Lock (BLE first)", g));
		Ui.tap(root, "<");
		Ui.open("Widget panel");
		assertTrue(written(root, "Lock (auto)", g));
		Ui.tap(root, "Close");
		assertEquals(server, AppRun.received("303096").size());

		shadowOf(g).notifyDisconnection(KEY);
		AppRun.idle(500);
		Ui.tap(root, "Vehicle commands");
		Ui.tap(root, "Lock (BLE first)");
		Ui.tap(root, "Lock (auto)");
		AppRun.until(() -> AppRun.received("303096").size() == server + 2);
		assertEquals(server + 2, AppRun.received("303096").size());
		Ui.tap(root, "Lock (BLE)");
		assertEquals("Cannot reach the server", Ui.alert());
	}

	/**
	 * Rules of the key link: only the device's key is connected, only with BLE support on, at most
	 * one attempt per 2 s; cmdbt sends the frame of its code and mode, no frame means not sent.
	 * (Robolectric ends every test with onTerminate, which removes both Bluetooth receivers.)
	 */
	@Test
	public void bleKeyRules() throws Exception {
		AppRun.logIn();
		Thread.sleep(2000);
		UtilsApp.gsAppCfg().set("application.ble.support", "0");
		UtilsField.updateBtSt();
		BluetoothDevice key = scan(KEY, "MVX-KEY-0001");
		UtilsApp.gsAppCfg().set("application.ble.support", "1");
		UtilsField.updateBtSt();
		BluetoothDevice other = scan("C0:FF:EE:00:00:09", "MVX-KEY-0009");
		assertTrue(shadowOf(key).getBluetoothGatts().isEmpty());
		assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
		assertEquals("", UtilsVar.getBTMac(UtilsField.tid()));

		scan(KEY, "MVX-KEY-0001");
		shadowOf(gatt(key)).notifyConnection(KEY);
		shadowOf(gatt(key)).notifyDisconnection(KEY);
		scan(KEY, "MVX-KEY-0001");
		assertEquals(1, shadowOf(key).getBluetoothGatts().size());
		Thread.sleep(2000);
		scan(KEY, "MVX-KEY-0001");
		assertEquals(2, shadowOf(key).getBluetoothGatts().size());
		BluetoothGatt g = gatt(key);
		accept(g, KEY);

		String[][] frames = {{"303098", "1", "FF55070100000000091100"}, {"303098", "0", "FF55070101000000091200"},
				{"303093", "", "FF55071000000000041B00"}, {"303097", "", "FF55071100000000041C00"}};
		UtilsApp.gsAppCfg().set("actions.test.bt.type", "cmdbt");
		for (String[] f : frames) {
			UtilsApp.gsAppCfg().set("actions.test.bt.code", f[0]);
			UtilsApp.gsAppCfg().set("actions.test.bt.body.mode", f[1]);
			final byte[] before = shadowOf(g).getLatestWrittenBytes();
			CmdHelper.ctrlAction("actions.test.bt", -1, "");
			AppRun.until(() -> shadowOf(g).getLatestWrittenBytes() != before);
			StringBuilder hex = new StringBuilder();
			for (byte b : shadowOf(g).getLatestWrittenBytes())
				hex.append(String.format("%02X", b));
			assertEquals(f[0] + "/" + f[1], f[2], hex.toString());
		}
		UtilsApp.gsAppCfg().set("actions.test.bt.code", "303099");
		UtilsApp.gsAppCfg().set("test.btn.action", "actions.test.bt");
		CmdHelper.viewAction(-1, UtilsApp.gsAppCfg().node("test.btn"), null, "");
		AppRun.idle(1000);
		assertEquals("The request was not sent", Ui.alert());

	}

	/**
	 * With ble.foreground and ble.pke on, the app starts with the foreground-service notification;
	 * initBle sets the beacon library up with the configured layout, the distribution's region and
	 * the scan periods, with the app as the region and non-beacon listener; the library's region
	 * reports reach the app. With ble.pke off the notification is off.
	 */
	@Test
	public void beaconsSetUp() {
		MyApplication app = MyApplication.getInstance();
		// the host runs the library's scanning service when it is bound
		IBinder svc = Robolectric.setupService(BeaconService.class).onBind(new Intent(app, BeaconService.class));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), svc);
		UtilsApp.gsAppCfg().set("application.ble.foreground", "1");
		UtilsApp.gsAppCfg().set("application.ble.pke", "1");
		UtilsField.updateBtSt();
		AppRun.start();
		BeaconManager bm = BeaconManager.getInstanceForApplication(app);
		assertNotNull(bm.getForegroundServiceNotification());
		assertEquals(6366038, bm.getForegroundServiceNotificationId());

		assertEquals(1, bm.getBeaconParsers().size());
		assertEquals("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24", bm.getBeaconParsers().get(0).getLayout());
		assertEquals(Arrays.asList(8000L, 3000L, 12000L, 3000L), Arrays.asList(bm.getForegroundScanPeriod(),
				bm.getForegroundBetweenScanPeriod(), bm.getBackgroundScanPeriod(), bm.getBackgroundBetweenScanPeriod()));
		assertEquals(1, bm.getMonitoredRegions().size());
		Region region = bm.getMonitoredRegions().iterator().next();
		assertEquals("com.mivenex.demo", region.getUniqueId());
		assertTrue(bm.getMonitoringNotifiers().contains(app));
		assertTrue(bm.getNonBeaconLeScanCallback() == app);
		new Callback(app.getPackageName()).call(app, "monitoringData", new MonitoringData(true, region).toBundle());
		new Callback(app.getPackageName()).call(app, "monitoringData", new MonitoringData(false, region).toBundle());
		List<String> seen = new ArrayList<>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("lzhIBeacon"))
			seen.add(l.msg);
		assertTrue(seen.toString(), seen.contains("didEnterRegion") && seen.contains("didExitRegion"));

		UtilsApp.gsAppCfg().set("application.ble.pke", "0");
		UtilsField.updateBtSt();
		MyApplication.startBleBgForce();
		assertNull(bm.getForegroundServiceNotification());
	}

	/**
	 * The timer: one live thread per app however often it is started; in the background it skips
	 * the field refresh (and says so in the log), in the foreground it refreshes.
	 */
	@Test
	public void timerThread() {
		AppRun.start();
		MyApplication app = MyApplication.getInstance();
		for (int i = 0; i < 3; i++)
			app.checkThread();
		AppRun.until(() -> timers(app) == 1);
		assertEquals(1, timers(app));
		UtilsField.setBackground(true);
		AppRun.until(() -> !ShadowLog.getLogsForTag("ontimer").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("ontimer").isEmpty());
		UtilsField.setBackground(false);
		AppRun.idle(4000);
		ShadowLog.clear();
		// 8 s of the timer's time
		long end = System.currentTimeMillis() + 8000;
		AppRun.until(() -> System.currentTimeMillis() > end);
		assertTrue(ShadowLog.getLogsForTag("ontimer").isEmpty());
		assertEquals(1, timers(app));
	}

	/** The app's live timer threads. */
	static int timers(MyApplication app) {
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			try {
				Field f = t.getClass().getDeclaredField("this$0");
				f.setAccessible(true);
				if (t.getClass().getEnclosingClass() == MyApplication.class && f.get(t) == app && t.isAlive())
					n++;
			} catch (Exception e) {
				// not a timer thread
			}
		}
		return n;
	}
}
