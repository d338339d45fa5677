package com.mivenex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.AppRun;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.TabItemRefreshController;
import com.mivenex.Controller.TrackFlowControler;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;
import com.mivenex.speech.SpeechRecognizer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The main view: tab bar, tab pages, swipes and the three main layouts (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class MainViewJobsTest {
	static final int SEL = 0xffe53935, NOR = 0xff9e9e9e;

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** A horizontal swipe across v from x0 to x1. */
	static void swipe(View v, float x0, float x1) {
		Ui.touch(v, MotionEvent.ACTION_DOWN, x0, 100);
		Ui.touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 100);
		Ui.touch(v, MotionEvent.ACTION_UP, x1, 100);
		AppRun.idle(600);
	}

	/** The centre pixel of the image shown by the tab cell labelled t (strong: selected). */
	static int image(View bar, String t) {
		ImageView img = (ImageView) ((ViewGroup) Ui.find(bar, t).getParent()).getChildAt(0);
		Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** A selected tab's image is a strong colour (one dark channel), a normal one pale. */
	static boolean strong(int px) {
		return Math.min(Math.min((px >> 16) & 0xff, (px >> 8) & 0xff), px & 0xff) < 0x60;
	}

	/** The label colours and images of the tab cells say that tab t alone is selected; each tab has its own image. */
	static void assertSelected(MainActivity act, String t) {
		View bar = act.findViewById(R.id.tabbar);
		Set<Integer> shown = new HashSet<Integer>();
		for (String s : new String[] { "Home", "Status", "Map" }) {
			assertEquals(s, s.equals(t) ? SEL : NOR, Ui.find(bar, s).getCurrentTextColor());
			assertEquals(s, s.equals(t), strong(image(bar, s)));
			assertTrue(s, shown.add(image(bar, s)));
		}
	}

	/** The tab bar's config; a test changes it before it reloads the main view. */
	static TreeNode tabbar() {
		return UtilsApp.gsAppCfg().node("widget.root.tabbar");
	}

	/** Tab pages: a tab shows its page, swaps colours and images; the choice survives a reload. */
	@Test
	public void tabsShowTheirPagesAndKeepTheSelection() {
		MainActivity act = AppRun.logIn();
		View main = act.findViewById(R.id.main);
		assertSelected(act, "Home");
		assertTrue(AppRun.texts(main).contains("Vehicle commands"));

		Ui.tap(act.findViewById(R.id.tabbar), "Status");
		assertSelected(act, "Status");
		List<String> shown = AppRun.texts(main);
		assertTrue(shown.toString(), shown.contains("Demo car") && shown.contains("12.6 V"));
		assertFalse(shown.contains("Vehicle commands"));

		act.reshowMain();
		AppRun.idle(1000);
		assertSelected(act, "Status");
		assertEquals(1, AppRun.views(act.findViewById(R.id.main), TabItemRefreshController.class).size());
	}

	/** A swipe on a page moves to the previous or next tab; none moves past either end. */
	@Test
	public void swipesMoveBetweenTabs() {
		MainActivity act = AppRun.logIn();
		View home = act._used.get(0);
		swipe(home, 50, 280);
		assertSelected(act, "Home");
		swipe(home, 280, 50);
		assertSelected(act, "Status");
		swipe(act._used.get(1), 280, 50);
		assertSelected(act, "Map");
		assertEquals(View.VISIBLE, act._lmap.getVisibility());
		swipe(act._lmap, 280, 50);
		assertSelected(act, "Map");
		swipe(act._lmap, 50, 280);
		assertSelected(act, "Status");
		// a short or vertical move is no swipe
		swipe(act._used.get(1), 200, 170);
		assertSelected(act, "Status");
	}

	/** The tab button runs its action: the side menu, whose chosen item runs its own action. */
	@Test
	public void tabButtonOpensTheSideMenu() {
		MainActivity act = AppRun.logIn();
		Ui.tap(act.findViewById(R.id.tabbar), "Menu");
		View pop = act.findViewById(R.id.pop);
		assertEquals(View.VISIBLE, pop.getVisibility());
		assertTrue(AppRun.texts(pop).containsAll(java.util.Arrays.asList("Settings", "Scan code", "Check for updates")));
		Ui.tap(pop, "Settings");
		assertEquals(View.GONE, pop.getVisibility());
		assertTrue(AppRun.texts(act.findViewById(R.id.pushctl0)).contains("Keep settings"));
		assertSelected(act, "Home");
	}

	/** The voice item: press begins speech recognition, release and cancel end it. */
	@Test
	public void voiceItemRecognisesWhilePressed() {
		MainActivity act = AppRun.logIn();
		View bar = act.findViewById(R.id.tabbar);
		View cell = (View) Ui.find(bar, "Voice").getParent();
		SpeechRecognizer.destory(); // one made by an earlier test's application
		assertTrue(cell.getWidth() > 0 && cell.getRight() <= bar.getWidth());
		int nor = image(bar, "Voice");
		Ui.touch(cell, MotionEvent.ACTION_DOWN, 5, 5);
		assertNotEquals(nor, image(bar, "Voice"));
		ShadowSpeechRecognizer rec = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getLastRecognizerIntent().getAction());
		Ui.touch(cell, MotionEvent.ACTION_UP, 5, 5);
		assertEquals(nor, image(bar, "Voice"));
		Ui.touch(cell, MotionEvent.ACTION_DOWN, 5, 5);
		Ui.touch(cell, MotionEvent.ACTION_CANCEL, 5, 5);
		assertEquals(nor, image(bar, "Voice"));
	}

	/** A touch "button" item in the voice item's place runs its action on release only. */
	@Test
	public void touchButtonActsOnRelease() {
		MainActivity act = AppRun.logIn();
		for (String k : tabbar().node("items").enumerator(-1))
			if (tabbar().get("items." + k + ".type").equals("voice")) {
				tabbar().set("items." + k + ".type", "button");
				tabbar().set("items." + k + ".label", "lang.tab.horn");
				tabbar().set("items." + k + ".action", "actions.dlg.hello");
			}
		act.reshowMain();
		AppRun.idle(1000);
		View bar = act.findViewById(R.id.tabbar);
		View cell = (View) Ui.find(bar, "Horn").getParent();
		assertTrue(cell.getWidth() > 0 && cell.getRight() <= bar.getWidth());
		ShadowToast.reset();
		int nor = image(bar, "Horn");
		Ui.touch(cell, MotionEvent.ACTION_DOWN, 5, 5);
		assertNotEquals(nor, image(bar, "Horn"));
		Ui.touch(cell, MotionEvent.ACTION_CANCEL, 5, 5);
		AppRun.idle(500);
		assertEquals(nor, image(bar, "Horn"));
		assertNull(ShadowToast.getTextOfLatestToast());
		Ui.touch(cell, MotionEvent.ACTION_DOWN, 5, 5);
		AppRun.idle(500);
		assertNull(ShadowToast.getTextOfLatestToast());
		Ui.touch(cell, MotionEvent.ACTION_UP, 5, 5);
		AppRun.idle(500);
		assertEquals("Beep beep", ShadowToast.getTextOfLatestToast());
	}

	/** "tabidx" (the Status tab button of the dialogs page) selects a tab. */
	@Test
	public void tabidxSelectsATab() {
		MainActivity act = AppRun.logIn();
		Ui.open("Dialogs and fields");
		Ui.tap(act.findViewById(R.id.pushctl0), "Status tab");
		assertSelected(act, "Status");
	}

	/** The map layout hosts map pages in lmap; tabheight 0 and layout "page" build their views. */
	@Test
	public void mainLayoutsFollowTheTabBarConfig() {
		MainActivity act = AppRun.logIn();
		int h = act._tab.getLayoutParams().height;
		assertTrue(h > 0);
		assertTrue(act._mapctrl instanceof TrackFlowControler);
		assertEquals(act._lmap, act._mapctrl.getParent());
		assertEquals(ConfigActivity._heightfull - h, act._used.get(0).getLayoutParams().height);

		tabbar().set("tabheight", "0");
		act.reshowMain();
		AppRun.idle(1000);
		assertEquals(0, act._tab.getLayoutParams().height);
		assertEquals(ConfigActivity._heightfull, act._used.get(0).getLayoutParams().height);
		assertTrue(AppRun.texts(act._main).contains("Vehicle commands"));

		tabbar().set("tabheight", "56");
		tabbar().set("layout", "page");
		act.reshowMain();
		AppRun.idle(1000);
		assertEquals(h, act._tab.getLayoutParams().height);
		Ui.tap(act._tab, "Status");
		assertSelected(act, "Status");
	}
}
