/*
 * Robolectric tests that log in against a test server and open pages through the Ui helpers,
 * checking the web page's script bridge, settings sent once on leaving, the version label and
 * update alert, the full-screen title bar and the placement of right-aligned versions. Several
 * tests write shared state such as the app config, the swap tree and ScreenUtil's cached
 * full-screen flag. Those writes outlive a test unless it puts them back, as
 * widgetPanelInFullScreen does in its finally block.
 */
package com.mivenex.jobs;

import static com.mivenex.jobs.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.List;

/** Issue 12, jobs 6 to 8: the web page, the settings page and the version. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
	/**
	 * The server starts once for the whole class, and each test then logs in on its own.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The web page loads the local page; its script's calls reach the app. */
	@Test
	public void webPageCallsTheApp() {
		AppRun.logIn();
		open("Web page");
		WebView web = AppRun.views(root(), WebView.class).get(0);
		ShadowWebView sw = shadowOf(web);
		// The local page is opened with the user's id as its uid query parameter, which is 10001
		// after AppRun.logIn.
		assertTrue(sw.getLastLoadedUrl(), sw.getLastLoadedUrl().startsWith("file:///android_asset/web/index.html?uid=10001&"));
		ConfigActivity wx = (ConfigActivity) sw.getJavascriptInterface("wx");
		// The script calls take effect only after the main looper runs, so every call is followed
		// by an idle before the check.
		wx.actionFromJsShowLoading();
		AppRun.idle(300);
		assertEquals(1, AppRun.views(root(), ProgressBar.class).size());
		wx.actionFromJsHideLoading();
		AppRun.idle(300);
		assertEquals(0, AppRun.views(root(), ProgressBar.class).size());
		// The single quote in the value must come back escaped inside the javascript string, so
		// B-1'2 arrives as 'B-1\'2' in the setSwap call.
		UtilsApp.gsSwap().set("plate", "B-1'2");
		wx.actionFromJsGetSwap("plate");
		AppRun.idle(300);
		assertEquals("javascript:setSwap('plate','B-1\\'2')", sw.getLastLoadedUrl());
		// The two-argument close first shows its message as an alert, and the page stays until OK
		// is pressed.
		wx.actionFromJsCloseWnd("Demo", "Closing the page");
		AppRun.idle(300);
		assertEquals("Closing the page", alert());
		assertTrue(AppRun.texts(root()).contains("Web page"));
		ok();
		assertTrue(!AppRun.texts(root()).contains("Web page"));
		open("Web page");
		((ConfigActivity) shadowOf(AppRun.views(root(), WebView.class).get(0)).getJavascriptInterface("wx")).actionFromJsCloseWnd();
		// The close without arguments has no alert, so after the idle the page is already gone.
		AppRun.idle(1000);
		assertTrue(!AppRun.texts(root()).contains("Web page"));
		// an address handed over without a scheme loads over https; a page over plain http gets no app calls
		item("widget.page.web", "web").set("url", "swap");
		UtilsApp.gsSwap().set("web.loadurl", "example.com/page");
		open("Web page");
		sw = shadowOf(AppRun.views(root(), WebView.class).get(0));
		assertTrue(sw.getLastLoadedUrl(), sw.getLastLoadedUrl().startsWith("https://example.com/page?uid=10001&"));
		assertNotNull(sw.getJavascriptInterface("wx"));
		// Leaving the page makes the next open build a new WebView that reads the changed url.
		tap("<");
		item("widget.page.web", "web").set("url", "http://example.com/page");
		open("Web page");
		assertNull(shadowOf(AppRun.views(root(), WebView.class).get(0)).getJavascriptInterface("wx"));
	}

	/** Leaving the settings page sends the kept settings once. */
	@Test
	public void settingsSentOnceOnLeaving() {
		// The phone is cleared first so that the number typed below is the one that must appear in
		// the sent body.
		UtilsVar.setString("set.phone", "");
		AppRun.logIn();
		open("Settings");
		CompoundButton sound = AppRun.views(root(), CompoundButton.class).get(0);
		// Sound starts on, so the click turns it off, and the body then carries "sound":"0".
		assertTrue(sound.isChecked());
		sound.performClick();
		tap("Gaode");
		// Picker index 1 is the second map type, which the body names google and the page later
		// shows as Google.
		AppRun.views(dialog().getWindow().getDecorView(), NumberPicker.class).get(0).setValue(1);
		ok();
		type("Service phone", "10086");
		tap("Keep settings");
		assertEquals("Kept", ShadowToast.getTextOfLatestToast());
		// The count is taken after Keep settings, so the request added by leaving must be the only
		// new one.
		int m = AppRun.received("206001").size();
		tap("<");
		AppRun.until(() -> AppRun.received("206001").size() > m && UtilsVar.appSave().equals("0"));
		List<String> sent = AppRun.received("206001");
		assertEquals(m + 1, sent.size());
		assertTrue(sent.get(m), sent.get(m).contains("\"body\":{\"maptype\":\"google\",\"phone\":\"10086\",\"sound\":\"0\"}"));
		assertEquals("0", UtilsVar.appSave());
		// Eleven seconds of idle show that nothing sends the settings a second time after appSave
		// has gone back to "0".
		AppRun.idle(11000);
		assertEquals(m + 1, AppRun.received("206001").size());
		open("Settings");
		assertEquals("10086", field("Service phone").getText().toString());
		assertTrue(AppRun.texts(root()).contains("Google"));
	}

	/** The version widgets show the app version; the update check tells whether master.json names a newer one. */
	@Test
	public void versionAndUpdateCheck() {
		// The update node is erased so that the wait below only ends on a fresh check result.
		UtilsApp.gsRuntime().erase("update");
		AppRun.logIn();
		AppRun.until(() -> !UtilsApp.gsRuntime().get("update.version").isEmpty());
		assertEquals("1.0", UtilsApp.gsRuntime().get("update.version"));
		// No alert at start, since the app's version and the one named in master.json are both
		// 1.0.
		assertEquals("", alert());
		open("Settings");
		assertTrue(AppRun.texts(root()).contains("V1.0"));
		tap("Check for updates");
		assertEquals("This is the latest version", alert());
		ok();
		tap("<");
		open("Widget panel");
		assertTrue(AppRun.texts(root()).toString(), AppRun.texts(root()).contains("V1.0"));
	}

	/** In full screen the widget panel's content starts below its title bar, which covers the status bar too. */
	@Test
	public void widgetPanelInFullScreen() throws Exception {
		// ScreenUtil caches the full-screen flag in _full, and setting it to null makes the app
		// read the config again; the finally block undoes both changes so later tests run without
		// full screen.
		Field full = ScreenUtil.class.getDeclaredField("_full");
		full.setAccessible(true);
		UtilsApp.gsAppCfg().set("application.window.fullscreen", "1");
		full.set(null, null);
		try {
			AppRun.logIn();
			open("Widget panel");
			ConfigController panel = (ConfigController) ((ViewGroup) root().findViewById(R.id.pop)).getChildAt(0);
			int title = panel._titleView.getLayoutParams().height;
			// The status bar height must be positive, and the title bar must be taller than it,
			// which shows that the bar covers the status bar.
			assertTrue(title > ConfigActivity._sttop && ConfigActivity._sttop > 0);
			assertEquals(title, ((RelativeLayout.LayoutParams) AppRun.views(panel, ScrollView.class).get(0).getLayoutParams()).topMargin);
		} finally {
			UtilsApp.gsAppCfg().set("application.window.fullscreen", "0");
			full.set(null, null);
		}
	}

	/** On a login page inset from the left, versions aligned right end at the page's right edge. */
	@Test
	public void versionAlignedRight() {
		// The login form is inset 20 from the left, so a right-aligned position that ignored the
		// inset would overrun the page.
		TreeNode login = UtilsApp.gsAppCfg().node("widget.form.login");
		login.set("layout.left", "20");
		String[] modes = {"right", "rightBotton"};
		// Two version items, keys [0F0] and [0F1], are added, one for each align mode, both with
		// scale 0.5.
		for (int i = 0; i < modes.length; i++) {
			login.set("items.[0F" + i + "].type", "version");
			login.set("items.[0F" + i + "].align.mode", modes[i]);
			login.set("items.[0F" + i + "].align.scale", "0.5");
		}
		MainActivity act = AppRun.start();
		int n = 0;
		for (TextView v : AppRun.views(act._login, TextView.class))
			if (v.getText().toString().equals("V1.0")) {
				MarginLayoutParams lp = (MarginLayoutParams) v.getLayoutParams();
				// The margin plus the width may not pass the parent layout's _width; the message
				// shows both sides when it fails.
				assertTrue(lp.leftMargin + lp.width + " > " + ((MyRelativeLayout) v.getParent())._width,
						lp.leftMargin + lp.width <= ((MyRelativeLayout) v.getParent())._width);
				n++;
			}
		// Both added items must be found, one for each mode.
		assertEquals(2, n);
	}

	/** An app older than master.json's version hears of the update at start and on a check. */
	@Test
	public void olderAppHearsOfTheUpdate() {
		MyApplication app = MyApplication.getInstance();
		// Setting the installed version to 0.9, below master.json's 1.0, is what makes the app
		// report an update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		AppRun.logIn();
		// The alert comes from the check made at start, so the test waits for it rather than for a
		// set time.
		AppRun.until(() -> !alert().isEmpty());
		assertEquals("Version 1.0 of the demo app.", alert());
		ok();
		tap("Menu");
		tap("Check for updates");
		assertEquals("Version 1.0 of the demo app.", alert());
	}
}
