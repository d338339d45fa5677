package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Cmd.Command;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.ModelInfoController;
import com.mivenex.Controller.ModelListController;
import com.mivenex.Controller.PayController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModuleJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** Modules: the page's didAppear action lists the rows; a device without modules gets the bind alert. */
	@Test
	public void moduleList() {
		AppRun.logIn();
		ModelListController page = (ModelListController) Ui.open("Modules");
		assertTrue(AppRun.last("100101").contains("\"tid\":\"860000000000001\""));
		List<String> texts = AppRun.texts(page);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Module 0D", "860000000000001", "Module 01", "M01-0001", "2026-03-01")));
		assertEquals("0D", UtilsApp.gsSwap().get("module.module_id"));
		Ui.tap(page, "<");
		UtilsField.updateSelDev("860000000000002");
		page = (ModelListController) Ui.open("Modules");
		assertEquals("No module is bound yet", Ui.alert());
		assertEquals(0, AppRun.views(page, ListView.class).get(0).getCount());
	}

	/**
	 * My modules: the bound modules from the query; a bind notice adds a row; a row's swipe menu
	 * deletes it on the server; a tap opens the pay page for the row (pay for 0D, paymod else).
	 */
	@Test
	public void moduleInfo() {
		MainActivity act = AppRun.logIn();
		ModelInfoController page = (ModelInfoController) Ui.open("My modules");
		List<String> texts = AppRun.texts(page);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Demo car", "Online service of the vehicle", "2033-12-31",
				"Tracker", "Position and track", "2026-03-01")));
		assertFalse(texts.contains("BLE key"));
		// a bind made elsewhere reaches the page as a notice
		TreeNode bind = new TreeNode();
		bind.set("tid", "860000000000001");
		bind.set("module_id", "02");
		bind.set("serial", "M02-0001");
		bind.set("expire_date", "1798804800");
		Command.send("100102", bind, bind, 0, -1);
		AppRun.idle(1000);
		ListView list = AppRun.views(page, ListView.class).get(0);
		assertEquals(3, list.getCount());
		assertTrue(AppRun.texts(page).containsAll(Arrays.asList("BLE key", "Phone as car key", "2027-01-01")));
		// swipe the new row to the left and delete it
		View row = list.getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRun.texts(list.getChildAt(i)).contains("BLE key"))
				row = list.getChildAt(i);
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 20;
		long t = SystemClock.uptimeMillis();
		for (int[] ev : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}})
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, ev[0], x - ev[1], y, 0));
		AppRun.idle(200);
		Ui.tap(list, "Delete");
		assertTrue(AppRun.last("100103").contains("\"module_id\":\"02\""));
		assertEquals(2, list.getCount());
		assertFalse(AppRun.texts(page).contains("BLE key"));
		// pay: 0D uses the page's pay action, other modules paymod; both open the pay page
		list.performItemClick(list.getChildAt(1), 1, 0);
		AppRun.idle(1000);
		assertEquals("0D", UtilsApp.gsTrans().get("page.PayController.module_id"));
		Ui.tap(AppRun.views(act.getWindow().getDecorView(), PayController.class).get(0), "<");
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppRun.idle(1000);
		assertEquals("M01-0001", UtilsApp.gsTrans().get("page.PayController.serial"));
		assertEquals(1, AppRun.views(act.getWindow().getDecorView(), PayController.class).size());
	}

	/**
	 * The catalogue ("desc" mode) lists the enabled modules of lang.module. A page configured with
	 * a cache shows the list reply the Modules page kept, once, without asking the server.
	 */
	@Test
	public void catalogueAndCachedReply() {
		AppRun.logIn();
		ModelInfoController page = (ModelInfoController) Ui.open("Module catalogue");
		List<String> texts = AppRun.texts(page);
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Service", "Online service of the vehicle", "Tracker",
				"BLE key", "Phone as car key")));
		assertFalse(texts.contains("Camera"));
		Ui.tap(page, "<");
		Ui.tap(Ui.open("Modules"), "<");
		assertTrue(UtilsApp.gsTxnCache().has("modules.rows"));
		String sent = AppRun.last("100101");
		TreeNode cfg = new TreeNode();
		cfg.copy(UtilsApp.gsAppCfg().node("widget.page.modinfo"));
		cfg.set("cache", "modules");
		page = (ModelInfoController) ControllerHelper.pushControler("ModelInfoController", cfg, "", false);
		AppRun.idle(1000);
		assertTrue(AppRun.texts(page).containsAll(Arrays.asList("Demo car", "Tracker", "2026-03-01")));
		assertSame(sent, AppRun.last("100101"));
		assertFalse(UtilsApp.gsTxnCache().has("modules"));
	}
}
