package com.mivenex.jobs;

import static com.mivenex.jobs.BluetoothJobsTest.accept;
import static com.mivenex.jobs.BluetoothJobsTest.gatt;
import static com.mivenex.jobs.BluetoothJobsTest.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.view.View;
import android.widget.ImageView;

import com.mivenex.AppRun;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The OBD readers: found by a scan, read over classic Bluetooth or BLE, shown on the OBD page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BluetoothJobsTest.Host.class)
public class ObdJobsTest {
	/** What the simulated ELM327 adapter answers (anything else: OK). */
	static final Map<String, String> ELM = new HashMap<>();

	static {
		ELM.put("0104", "41 04 7F");
		ELM.put("0105", "41 05 5A");
		ELM.put("010C", "41 0C 1A F8");
		ELM.put("010D", "41 0D 3C");
		ELM.put("012F", "41 2F 80");
		ELM.put("0142", "41 42 31 2A");
		ELM.put("03", "43 01 33 00 00 00 00");
	}

	static String answer(String cmd) {
		return (ELM.containsKey(cmd) ? ELM.get(cmd) : "OK") + "\r\r>";
	}

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The adapter on the serial link: reads commands up to CR and answers each. */
	static void elm(final ShadowBluetoothSocket s) {
		Thread t = new Thread(() -> {
			try {
				InputStream in = s.getOutputStreamSink();
				OutputStream out = s.getInputStreamFeeder();
				StringBuilder cmd = new StringBuilder();
				for (int c; (c = in.read()) >= 0; ) {
					if (c != '\r') {
						cmd.append((char) c);
						continue;
					}
					out.write(answer(cmd.toString()).getBytes());
					out.flush();
					cmd.setLength(0);
				}
			} catch (IOException e) {
				// the link is closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * The OBD page lists the readers a scan finds and connects none; a tap on the list lets the
	 * next scan connect it: a HUHANG OBD reader is read over its serial link, the scan line stops
	 * and the page shows the values; Fault detail and Clear faults show the server's fault count.
	 */
	@Test
	public void obdPageReadsReader() throws Exception {
		UtilsApp.gsRuntime().erase("obddev");
		AppRun.logIn();
		View page = Ui.open("OBD reader"), root = Ui.root();
		int images = AppRun.views(page, ImageView.class).size();
		String mac = "00:1D:A5:00:00:02";
		scan(mac, "HUHANG OBD");
		assertTrue(AppRun.texts(root).contains("HUHANG OBD"));
		assertEquals("0", UtilsField.curdev().get("scanfin"));

		BluetoothSocket sock = scan(mac, "HUHANG OBD").createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		elm(shadowOf(sock));
		Ui.tap(root, "HUHANG OBD");
		scan(mac, "HUHANG OBD");
		AppRun.until(() -> UtilsField.curdev().get("scanfin").equals("1"));
		AppRun.idle(500);
		List<String> texts = AppRun.texts(root);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("RPM: 1726", "Coolant (C): 50", "Voltage (V): 12.6", "Faults: 1")));
		assertEquals(images - 1, AppRun.views(page, ImageView.class).size());

		Ui.tap(root, "Fault detail");
		AppRun.until(() -> AppRun.texts(root).contains("Faults: 2"));
		assertTrue(AppRun.texts(root).contains("Faults: 2"));
		Ui.tap(root, "Clear faults");
		AppRun.until(() -> AppRun.texts(root).contains("Faults: 0"));
		assertTrue(AppRun.texts(root).contains("Faults: 0"));
		// the adapter is unplugged: the reader's next command fails and its thread ends
		shadowOf(sock).getOutputStreamSink().close();
		// the page resized: the scan image and its line take the new size
		MyRelativeLayout lo = ViewHelper.getCreator(((ConfigController) page)._vid, "scan")._parent;
		List<ImageView> scan = new ArrayList<>();
		for (int i = 0; i < lo.getChildCount(); i++)
			if (lo.getChildAt(i) instanceof ImageView && lo.getChildAt(i).getLayoutParams().width == (int) lo.getW(200, 200, 160))
				scan.add((ImageView) lo.getChildAt(i));
		assertEquals(2, scan.size());
		lo._width /= 2;
		ViewHelper.onResize(((ConfigController) page)._vid);
		for (ImageView v : scan)
			assertEquals((int) lo.getW(200, 200, 160), v.getLayoutParams().width);
	}

	/** An OBDIICLOUD reader is read over BLE: each command on its write characteristic, each answer notified. */
	@Test
	public void bleReaderFillsObddev() throws Exception {
		UtilsApp.gsRuntime().erase("obddev");
		AppRun.logIn();
		UtilsField.curdev().set("scanfin", "0");
		String mac = "00:1D:A5:00:00:03";
		BluetoothGatt g = gatt(scan(mac, "OBDIICLOUD"));
		BluetoothGattCharacteristic n = accept(g, mac);
		ELM.put("010C", "41 0C 0C 80");
		byte[] done = null;
		for (int i = 0; i < 300 && !UtilsField.curdev().get("scanfin").equals("1"); i++) {
			AppRun.idle(50);
			Thread.sleep(50);
			byte[] w = shadowOf(g).getLatestWrittenBytes();
			if (w == null || w == done)
				continue;
			done = w;
			n.setValue(answer(new String(w).trim()).getBytes());
			shadowOf(g).getGattCallback().onCharacteristicChanged(g, n);
		}
		ELM.put("010C", "41 0C 1A F8");
		shadowOf(g).notifyDisconnection(mac);
		TreeNode obd = UtilsField.obddev();
		assertEquals("1", UtilsField.curdev().get("scanfin"));
		assertEquals(Arrays.asList("800", "60", "50", "12.6", "P0133", "1", mac), Arrays.asList(obd.get("rpm"),
				obd.get("speed"), obd.get("fuel"), obd.get("voltage"), obd.get("dtc"), obd.get("obd.fcnt"), obd.get("mac")));
	}
}
