/*
 * Robolectric tests of MainActivity's navigation: the sliding drawer, pages pushed into pushctl0,
 * the pop-up in R.id.pop, the back key, the tip bar, Lang texts and the pull-to-refresh on the
 * status tab. Helpers find the drawer and the page stack by walking views, send back as a key-down
 * followed by an idle, and drive touch through Ui.touch. Pages are opened either from drawer
 * entries or through CmdHelper.ctrlAction. Each test waits after every action with AppRun.idle,
 * because animations, timers and server replies only advance while the main looper runs.
 */
package com.mivenex.jobs;

import static com.mivenex.jobs.Ui.tap;
import static com.mivenex.jobs.Ui.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.TabItemRefreshController;
import com.mivenex.Controller.TitleController;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.TitleBarView;
import com.mivenex.core.R;
import com.yarolegovich.slidingrootnav.SlidingRootNav;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Drawer, pushed pages, back, pop-ups, tips, language (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {
	/**
	 * The test server is shared by all tests of the class, and each test logs in again.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	static SlidingRootNav drawer(MainActivity act) {
		// The drawer is the first SlidingRootNav found under the window's decor view.
		return AppRun.views(act.getWindow().getDecorView(), SlidingRootNav.class).get(0);
	}

	/** The pushed pages, bottom first. */
	static List<ConfigController> pages(MainActivity act) {
		return AppRun.views(act.findViewById(R.id.pushctl0), ConfigController.class);
	}

	static void back(MainActivity act) {
		// Only a key-down is sent, and the 600 ms idle lets the close or pop animation finish
		// before the caller checks the result.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle(600);
	}

	/** A drag or tap on the drawer container. */
	static void drag(View v, float x0, float x1) {
		// y stays at 200 and the path is cut into four equal moves, so drag(v, 5, 250) moves
		// through 66.25, 127.5 and 188.75 to 250; with x0 equal to x1 there are no moves and the
		// gesture is a tap.
		touch(v, MotionEvent.ACTION_DOWN, x0, 200);
		for (int i = 1; x1 != x0 && i <= 4; i++)
			touch(v, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, 200);
		touch(v, MotionEvent.ACTION_UP, x1, 200);
		AppRun.idle(500);
	}

	/** The home title bar opens the drawer; close, a tap outside and back close it; a page locks it. */
	@Test
	public void drawerOpensClosesAndLocks() {
		MainActivity act = AppRun.logIn();
		SlidingRootNav nav = drawer(act);
		TitleBarView title = AppRun.views(act._main, TitleBarView.class).get(0);
		// The left button of the home title bar opens the drawer, and the idle lets the opening
		// finish.
		title._left.performClick();
		AppRun.idle(500);
		assertTrue(nav.isMenuOpened());
		tap(nav, "Close");
		assertFalse(nav.isMenuOpened());
		title._left.performClick();
		AppRun.idle(500);
		// A tap at x 300 lands outside the open menu and closes the drawer.
		drag(nav, 300, 300);
		assertFalse(nav.isMenuOpened());
		// A drag from the left edge at x 5 opens the drawer.
		drag(nav, 5, 250);
		assertTrue(nav.isMenuOpened());
		back(act);
		assertFalse(nav.isMenuOpened());

		title._left.performClick();
		AppRun.idle(500);
		// About pushes a page and closes the drawer, and while that page is shown the edge drag
		// must not open the drawer.
		tap(nav, "About");
		assertFalse(nav.isMenuOpened());
		assertEquals(1, pages(act).size());
		drag(nav, 5, 250);
		assertFalse(nav.isMenuOpened());
		back(act);
		assertEquals(0, pages(act).size());
		// Once back has popped the page, the same edge drag opens the drawer again.
		drag(nav, 5, 250);
		assertTrue(nav.isMenuOpened());
	}

	/** controller, ctrlalpha and replacecontroller push pages with their trans; Close pops. */
	@Test
	public void pagesArePushedAndPopped() {
		MainActivity act = AppRun.logIn();
		act.openMenu();
		AppRun.idle(500);
		tap(drawer(act), "About");
		View push = act.findViewById(R.id.pushctl0);
		ConfigController about = pages(act).get(0);
		assertTrue(about instanceof TitleController);
		assertEquals("page.TitleController", about._trans);
		List<String> shown = AppRun.texts(push);
		assertTrue(shown.toString(), shown.contains("About") && shown.contains("Close")
				&& shown.contains(Lang.get("lang.title.text")));
		tap(push, "Close");
		assertEquals(0, pages(act).size());

		act.openMenu();
		AppRun.idle(500);
		tap(drawer(act), "Vehicle form");
		assertEquals("form", pages(act).get(0)._trans);
		back(act);
		act.openMenu();
		AppRun.idle(500);
		tap(drawer(act), "Dialogs and fields");
		ConfigController dialogs = pages(act).get(0);
		tap(push, "Fade page");
		assertEquals(2, pages(act).size());
		// The fade page is added above the dialogs page and runs an AlphaAnimation on it.
		assertTrue(pages(act).get(1).getAnimation() instanceof AlphaAnimation);
		back(act);
		assertEquals(1, pages(act).size());
		// Replace page takes the top page's place rather than adding one: the count stays 1 and
		// the old dialogs page is no longer shown.
		tap(push, "Replace page");
		assertEquals(1, pages(act).size());
		assertTrue(pages(act).get(0) instanceof TitleController);
		assertFalse(dialogs.isShown());

		// the left title button of a TitleController page signs in again
		int n = AppRun.requests();
		// codes(n) lists only the requests made after count n, so the sign-in code must come from
		// this click.
		AppRun.views(pages(act).get(0), TitleBarView.class).get(0)._left.performClick();
		AppRun.idle(1500);
		assertTrue(AppRun.codes(n).contains("100011"));
	}

	/** Back closes the drawer, then the pop-up, then the page, then asks before exiting. */
	@Test
	public void backClosesInOrder() {
		MainActivity act = AppRun.logIn();
		// A title page, the pop-up and the drawer are opened in this order, giving back three
		// layers to close.
		CmdHelper.ctrlAction("actions.page.title", -1, "");
		AppRun.idle(500);
		CmdHelper.ctrlAction("actions.page.pop", -1, "");
		AppRun.idle(500);
		act.openMenu();
		AppRun.idle(500);
		View pop = act.findViewById(R.id.pop);
		back(act);
		assertFalse(drawer(act).isMenuOpened());
		// The first back closes only the drawer and leaves the pop-up visible.
		assertEquals(View.VISIBLE, pop.getVisibility());
		back(act);
		assertEquals(View.GONE, pop.getVisibility());
		assertEquals(1, pages(act).size());
		back(act);
		assertEquals(0, pages(act).size());
		// The toasts are reset so that the toast read below can only come from the last back.
		ShadowToast.reset();
		back(act);
		TextView toast = (TextView) ShadowToast.getLatestToast().getView();
		assertEquals("Press back again to exit", toast.getText().toString());
	}

	/** The loading page shows its config. */
	@Test
	public void loadingPageShowsItsConfig() {
		MainActivity act = AppRun.logIn();
		act.openMenu();
		AppRun.idle(500);
		tap(drawer(act), "Loading page");
		List<String> shown = AppRun.texts(act.findViewById(R.id.pushctl0));
		assertTrue(shown.toString(), shown.contains("Loading..."));
	}

	/** wndctrl shows a pop-up; a second call, a tap outside and its Close button close it. */
	@Test
	public void popUpOpensAndCloses() {
		MainActivity act = AppRun.logIn();
		View pop = act.findViewById(R.id.pop);
		act.openMenu();
		AppRun.idle(500);
		tap(drawer(act), "Quick view");
		assertEquals(View.VISIBLE, pop.getVisibility());
		List<String> shown = AppRun.texts(pop);
		assertTrue(shown.toString(), shown.contains("Quick view") && shown.contains("Demo car"));
		// With the pop-up open, a second pop action closes it.
		CmdHelper.ctrlAction("actions.page.pop", -1, "");
		AppRun.idle(500);
		assertEquals(View.GONE, pop.getVisibility());

		CmdHelper.ctrlAction("actions.page.pop", -1, "");
		AppRun.idle(500);
		// A tap at 5,5 lands outside the pop-up's content and closes it, while a tap at 160,160
		// lands inside and leaves it open.
		drag(pop, 5, 5);
		assertEquals(View.GONE, pop.getVisibility());

		CmdHelper.ctrlAction("actions.page.pop", -1, "");
		AppRun.idle(500);
		drag(pop, 160, 160);
		assertEquals(View.VISIBLE, pop.getVisibility());
		tap(pop, "Close");
		assertEquals(View.GONE, pop.getVisibility());
	}

	/** The tip bar hides on a tap or after its time and tells its handler which (0, 1, -1). */
	@Test
	public void tipsShowAndHide() {
		MainActivity act = AppRun.logIn();
		TextView tips = act._tips;
		CmdHelper.ctrlAction("actions.dlg.tips", -1, "");
		AppRun.idle(300);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals("A tip for you", tips.getText().toString());
		// A tap hides the tip at once, without waiting for its time.
		tips.performClick();
		assertEquals(View.GONE, tips.getVisibility());
		CmdHelper.ctrlAction("actions.dlg.tips", -1, "");
		// Still visible at 2.5 s and gone by 3.5 s, so the default display time lies between the
		// two.
		AppRun.idle(2500);
		assertEquals(View.VISIBLE, tips.getVisibility());
		AppRun.idle(1000);
		assertEquals(View.GONE, tips.getVisibility());

		// Each entry is recorded as tag:what, so the expected [a:0, b:1, c:-1] reads as a tapped
		// (0), b timed out after 1000 ms (1), and c replaced (-1).
		final List<String> told = new ArrayList<String>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				told.add(m.obj + ":" + m.what);
			}
		};
		act.showTips("a", tagged(h, "a"), 1000);
		AppRun.idle(300);
		tips.performClick();
		act.showTips("b", tagged(h, "b"), 1000);
		AppRun.idle(1500);
		// With a time of 0 the tip never expires, so c stays until d replaces it, and d is still
		// shown after 5 s.
		act.showTips("c", tagged(h, "c"), 0);
		act.showTips("d", tagged(h, "d"), 0);
		AppRun.idle(5000);
		assertEquals("[a:0, b:1, c:-1]", told.toString());
		assertEquals("d", tips.getText().toString());
		assertEquals(View.VISIBLE, tips.getVisibility());
	}

	/** A handler that marks its messages with tag before h gets them. */
	static Handler tagged(final Handler h, final String tag) {
		// The wrapper forwards m.what to h with the tag as obj, and both handlers use the main
		// looper, so delivery happens during idles.
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				h.sendMessage(h.obtainMessage(m.what, tag));
			}
		};
	}

	/** Lang rules on a page; a pull-down on the status tab asks for the device status again. */
	@Test
	public void langTextsAndPullToRefresh() {
		MainActivity act = AppRun.logIn();
		String items = "widget.page.title.items.";
		// dict.lock.1 must show as Locked and plain words must show as written, while the shown
		// list has no text for the unknown lang key.
		UtilsApp.gsAppCfg().set(items + "[000].label", "lang.no.such.text");
		String[] labels = { "dict.lock.1", "Plain words" };
		for (int i = 0; i < 2; i++) {
			UtilsApp.gsAppCfg().set(items + "[00" + (i + 1) + "].type", "label");
			UtilsApp.gsAppCfg().set(items + "[00" + (i + 1) + "].label", labels[i]);
		}
		CmdHelper.ctrlAction("actions.page.title", -1, "");
		AppRun.idle(500);
		List<String> shown = AppRun.texts(pages(act).get(0));
		assertEquals("[Locked, Plain words, About, <, Close]", shown.toString());
		back(act);

		int before = AppRun.requests();
		tap(act._tab, "Status");
		TabItemRefreshController st = AppRun.views(act._main, TabItemRefreshController.class).get(0);
		// the status query the tab sends on appearing reaches the server first
		AppRun.until(() -> AppRun.codes(before).contains("201201"));
		// the shown tab's 6 s status poll stays out of the way: only the pull queries here
		act._updst = 0;
		// Counting from here, only the query sent by the pull can add 201201.
		int n = AppRun.requests();
		// The finger moves 200 pixels down, from y 100 to 300, in two moves, which is enough to
		// trigger the refresh.
		touch(st, MotionEvent.ACTION_DOWN, 160, 100);
		touch(st, MotionEvent.ACTION_MOVE, 160, 180);
		touch(st, MotionEvent.ACTION_MOVE, 160, 300);
		touch(st, MotionEvent.ACTION_UP, 160, 300);
		AppRun.idle(500);
		// 500 ms after the release the progress shows but no query has gone yet; by 2000 ms the
		// query has been sent and the progress is hidden.
		assertEquals(View.VISIBLE, st.refreshView.findViewById(R.id.refresh_progress).getVisibility());
		assertFalse(AppRun.codes(n).toString(), AppRun.codes(n).contains("201201"));
		AppRun.idle(1500);
		assertTrue(AppRun.codes(n).contains("201201"));
		assertEquals(View.GONE, st.refreshView.findViewById(R.id.refresh_progress).getVisibility());
	}
}
