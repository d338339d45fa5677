/*
 * Robolectric tests of the violations list page against the local test server, run once per class
 * and reached after each test logs in. Rows come from the 207003 reply, and a row tap either sends
 * 207001 or shows a toast. The tests also check rows drawn with only a background, and the empty
 * and timed-out queries. Config changes and the timeout property are restored in finally blocks,
 * since the app config outlives a single test.
 */
package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Controller.FormListController;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** Violations: rows from 207003, a payable row asks to pay it, another cannot be handled. */
	@Test
	public void violationList() {
		AppRun.logIn();
		FormListController page = (FormListController) Ui.open("Violations");
		List<String> texts = AppRun.texts(page);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Century Avenue / Pudong Road",
				"20240512 08:30", "200 CNY", "Nanjing Road West", "100 CNY")));
		ListView list = AppRun.views(page, ListView.class).get(0);
		// The first row is W0001 at 200 CNY; tapping it stores its id in the swap map before the
		// pay prompt.
		list.performItemClick(list.getChildAt(0), 0, 0);
		AppRun.idle(500);
		assertEquals("W0001", UtilsApp.gsSwap().get("wzid"));
		assertEquals("Pay this fine?", Ui.alert());
		Ui.ok();
		// The payment request carries that stored id and the row's 200 fine.
		String pay = AppRun.last("207001");
		assertTrue(pay, pay.contains("\"wzid\":\"W0001\"") && pay.contains("\"fine\":\"200\""));
		list.performItemClick(list.getChildAt(1), 1, 0);
		AppRun.idle(500);
		assertEquals("This violation cannot be handled online", Ui.toast());
		// The refused second row leaves the first row's id in place.
		assertEquals("W0001", UtilsApp.gsSwap().get("wzid"));
	}

	/** A list whose rows have no widget but a background still shows its rows, on that background. */
	@Test
	public void rowBackgroundWithoutWidget() {
		AppRun.logIn();
		TreeNode cfg = UtilsApp.gsAppCfg().node("widget.page.list");
		// An empty row widget with a background image still lays out both rows; the finally block
		// puts the widget back and erases the background.
		cfg.set("table.sections.widget", "");
		cfg.set("background.image", "demo/loading.png");
		try {
			ListView list = AppRun.views(Ui.open("Violations"), ListView.class).get(0);
			assertEquals(2, list.getChildCount());
			assertTrue(list.getChildAt(0).findViewById(com.mivenex.core.R.id.layout).getBackground() != null);
		} finally {
			cfg.set("table.sections.widget", "widget.row.wz");
			cfg.erase("background");
		}
	}

	/**
	 * A vehicle the lookup does not cover: no rows, the server's app.actions run (a tip). A reply
	 * that does not come within the timeout ends the query with the EC0121 message.
	 */
	@Test
	public void serverActionsAndTimeout() {
		MainActivity act = AppRun.logIn();
		// The lookup does not cover this device, so the 207003 reply brings no rows, only the
		// server's tip.
		UtilsField.updateSelDev("860000000000002");
		FormListController page = (FormListController) Ui.open("Violations");
		assertTrue(AppRun.last("207003").contains("\"tid\":\"860000000000002\""));
		assertEquals(0, AppRun.views(page, ListView.class).get(0).getCount());
		List<String> texts = AppRun.texts(act.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Violation lookup is not open for this vehicle"));
		page.viewDidDisappear();
		System.setProperty("app_timeout", "1000");
		try {
			synchronized (AppRun.server.backend) {
				// queryTime is zeroed before viewDidAppear; the timeout message that follows shows
				// a new query went out.
				page.queryTime = 0;
				page.viewDidAppear();
				AppRun.idle(3000);
				texts = AppRun.texts(act.getWindow().getDecorView());
				// Right after idling 3000 ms the message is not yet shown; until() then waits for
				// it.
				assertTrue(texts.toString(), !texts.contains("EC0121The server did not answer in time"));
				assertTrue(AppRun.until(() -> AppRun.texts(act.getWindow().getDecorView()).contains("EC0121The server did not answer in time")));
			}
		} finally {
			// Cleared so later tests use the default timeout.
			System.clearProperty("app_timeout");
		}
	}
}
