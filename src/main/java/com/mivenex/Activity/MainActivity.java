/*
 * Runs the app's main screen. It first shows a configurable loading screen, then builds the tab
 * bar, tab pages and optional left drawer from the app configuration tree once a delay, a layout
 * change or a timer tick calls loadMain. Each "tabitem" entry gets a ConfigController placed in a
 * page container, and the key in _tabs, the index in _used and the index in _ctls all match, so
 * switching tabs hides one page and shows another. Sizes come from inherited fields such as
 * _awidth, _aheight2 and _theight and are reapplied through onResize when the navigation bar
 * changes. Lifecycle callbacks forward to the map controller, start or stop device queries and
 * speech recognition, and handle back presses and photo-crop results.
 */
package com.mivenex.Activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.CreatorAbsImLstAmi;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.push.PushUtils;
import com.mivenex.speech.SpeechRecognizer;
import com.tencent.android.tpush.XGPushManager;
import com.yarolegovich.slidingrootnav.SlidingRootNav;
import com.yarolegovich.slidingrootnav.SlidingRootNavBuilder;

import evan.wang.ClipImageActivity;
import evan.wang.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends ConfigActivity {
	/**
	 * Thread whose run only writes two debug log lines.
	 */
	private class SyncThread extends Thread {
		SyncThread(String name) {
			super(name);
		}

		@Override
		public void run() {
			Log.e("dbgMainActivity", "MainActivity onCreate");
			Log.e("dbgMainActivity", "MainActivity onResume");
		}
	}

	/**
	 * Kept static so the map controller's onCreate can be given the bundle from onCreate later,
	 * when initTabView runs.
	 */
	static public Bundle _savedInstanceState;
	/**
	 * The tab bar, drawer and tab lists are static, so every instance of this activity shares
	 * them; init() clears the lists before each rebuild.
	 */
	private static TreeNode _tcfg = new TreeNode();
	private static TreeNode _lmcfg = new TreeNode();
	private static TreeNode _rmcfg = new TreeNode();
	private static IViewCreator _callView;
	private static MyRelativeLayout _layout;
	/**
	 * Keys are the page index (0, 1, ...) for "tabitem" entries, -1 for the single voice or button
	 * item, and -2, -3, ... for "tabbtn" entries.
	 */
	private static Map<Integer, TabItem> _tabs = new ArrayMap<Integer, TabItem>();
	private static List<ConfigController> _ctls = new ArrayList<ConfigController>();
	/**
	 * Index of the shown page in _used, _ctls and _tabs; -1 means no page has been selected yet.
	 */
	private static int _cursel = -1;
	/**
	 * Tab label colours for the unselected and selected states, set in initTab and overridden from
	 * config in initTabView.
	 */
	private int _clrNor, _clrSel;

	private ImageView _imgLoading;
	private ImageView _imgTop;
	private ImageView _imgBottom;
	MyRelativeLayout _menuLeft;
	Timer postTimer;
	SlidingRootNav slidingNav;

	/**
	 * Must run after setContentView, because each lookup only finds views in the layout that was
	 * just inflated.
	 */
	private void findView() {
		_root = findViewById(R.id.root);
		_main = findViewById(R.id.main);
		_lmap = findViewById(R.id.lmap);
		_layout0 = findViewById(R.id.layout0);
		_layout1 = findViewById(R.id.layout1);
		_layout2 = findViewById(R.id.layout2);
		_layout3 = findViewById(R.id.layout3);
		_layout4 = findViewById(R.id.layout4);
		_layout5 = findViewById(R.id.layout5);
		_login = findViewById(R.id.login);
		_pop = findViewById(R.id.pop);
		_tips = findViewById(R.id.tips);
		_tabbg = findViewById(R.id.tabbg);
		_tab = findViewById(R.id.tabbar);
		_map = findViewById(R.id.map);
		_push = findViewById(R.id.pushctl0);
		_root.setBackgroundColor(Color.BLACK);
	}

	/**
	 * Resets the page pools before initTabView fills them. Layouts are added from _layout5 down to
	 * _layout0, so the first non-map tab page gets _layout5, the next _layout4, and so on. This
	 * gives at most six non-map pages.
	 */
	private void init() {
		_used.clear();
		_unused.clear();
		_ctls.clear();
		_tabs.clear();
		_unused.add(_layout5);
		_unused.add(_layout4);
		_unused.add(_layout3);
		_unused.add(_layout2);
		_unused.add(_layout1);
		_unused.add(_layout0);

		_login.setVisibility(View.GONE);
		_pop.setVisibility(View.GONE);
		_layout3.setVisibility(View.GONE);
		_layout2.setVisibility(View.GONE);
		_layout1.setVisibility(View.GONE);
		_layout0.setVisibility(View.GONE);
		_main.setVisibility(View.VISIBLE);
		if (_tab != null)
			_tab.setVisibility(View.VISIBLE);
		_layout3.removeAllViews();
		_layout2.removeAllViews();
		_layout1.removeAllViews();
		_layout0.removeAllViews();
		_login.removeAllViews();
		_pop.removeAllViews();

		_tips.setClickable(true);
		// The tips view takes its background layer and text colour only when the config defines
		// them; otherwise the layout defaults stay.
		if (UtilsApp.gsAppCfg().has("widget.root.tips.layer"))
			_tips.setBackgroundDrawable(DensityUtil.getLayer(UtilsApp.gsAppCfg().node(
					"widget.root.tips.layer")));
		if (UtilsApp.gsAppCfg().has("widget.root.tips.color"))
			_tips.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get(
					"widget.root.tips.color")));
		_tips.setOnClickListener(tipsClick);

		// Marks the main UI as built, so postTimerTask stops calling loadMain.
		_inited = true;
		_ctrlpush = null;
	}

	/**
	 * Swipe navigation. Direction 1 moves to the previous page and direction 2 to the next; past
	 * either end the method returns without changing anything. Unlike setTabItem, it always sets
	 * animations and does not update "main.idx" or the drawer.
	 */
	public void onFling(int direction) {
		int idx = _cursel;

		if (direction == 1) {
			idx--;
			if (idx < 0)
				return;
		} else if (direction == 2) {
			idx++;
			if (idx >= _used.size())
				return;
		}

		// Puts the outgoing tab back in its normal colour and image, and clears its highlight
		// background.
		if (_cursel >= 0) {
			TabItem curr = _tabs.get(_cursel);
			curr._txt.setTextColor(_clrNor);
			if (!curr._cfg.get("image.selected").isEmpty())
				curr._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity,
						curr._cfg.get("image.normal")));
			if (!curr._cfg.get("image.background").isEmpty())
				curr._lay.setBackgroundResource(0);
		}
		if (_cursel >= 0) {
			_used.get(_cursel).setVisibility(View.GONE);
			_ctls.get(_cursel).viewDidDisappear();
		}
		_used.get(idx).setVisibility(View.VISIBLE);
		_ctls.get(idx).viewDidAppear();
		// A move to a lower index slides pages with the left animations; otherwise the forward
		// ones are used. For example, going from page 2 to page 0 uses the left animations.
		if (_cursel > idx) {
			if (_cursel >= 0)
				_used.get(_cursel).setAnimation(getLeftHideMainAnimation());
			_used.get(idx).setAnimation(getLeftShowMainAnimation());
		} else {
			if (_cursel >= 0)
				_used.get(_cursel).setAnimation(getHideMainAnimation());
			_used.get(idx).setAnimation(getShowMainAnimation());
		}
		_cursel = idx;
		TabItem curr = _tabs.get(_cursel);
		curr._txt.setTextColor(_clrSel);
		if (!curr._cfg.get("image.selected").isEmpty())
			curr._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity,
					curr._cfg.get("image.selected")));
		if (!curr._cfg.get("image.background").isEmpty())
			curr._lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity,
					curr._cfg.get("image.background")));
	}

	/**
	 * Selects page idx. It closes the drawer first and returns early if idx is already selected,
	 * so callers that need a forced refresh must set _cursel to -1 first, as initTabView does.
	 */
	public void setTabItem(final int idx) {
		closeMenu();
		if (_cursel == idx)
			return;
		if (_cursel >= 0) {
			TabItem curr = _tabs.get(_cursel);
			curr._txt.setTextColor(_clrNor);
			if (!curr._cfg.get("image.selected").isEmpty())
				curr._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity,
						curr._cfg.get("image.normal")));
			if (!curr._cfg.get("image.background").isEmpty())
				curr._lay.setBackgroundResource(0);
		}
		if (_cursel >= 0) {
			_used.get(_cursel).setVisibility(View.GONE);
			_ctls.get(_cursel).viewDidDisappear();
		}
		_used.get(idx).setVisibility(View.VISIBLE);
		_ctls.get(idx).viewDidAppear();
		// Animations are only attached when a page was already shown; on the first selection
		// (_cursel -1) the page just appears.
		if (_cursel > idx) {
			if (_cursel >= 0) {
				_used.get(_cursel).setAnimation(getLeftHideMainAnimation());
				_used.get(idx).setAnimation(getLeftShowMainAnimation());
			}
		} else {
			if (_cursel >= 0) {
				_used.get(_cursel).setAnimation(getHideMainAnimation());
				_used.get(idx).setAnimation(getShowMainAnimation());
			}
		}
		_cursel = idx;
		TabItem curr = _tabs.get(_cursel);
		curr._txt.setTextColor(_clrSel);
		if (!curr._cfg.get("image.selected").isEmpty())
			curr._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity,
					curr._cfg.get("image.selected")));
		if (!curr._cfg.get("image.background").isEmpty())
			curr._lay.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity,
					curr._cfg.get("image.background")));

		// Publishes the selection as a string in the runtime tree. When a drawer view exists, it
		// is then refreshed with the current device node.
		UtilsApp.gsRuntime().set("main.idx", "" + _cursel);
		if (_lvid > 0) {
			TreeNode node = UtilsField.curdev();
			if (node != null)
				ViewHelper.updateField(_lvid, node);
		}
	}

	/**
	 * Click handler bound to a page index, so tapping a tab calls setTabItem with that index.
	 */
	class TabClickListener implements View.OnClickListener {
		int _idx;

		public TabClickListener(int idx) {
			_idx = idx;
		}

		@Override
		public void onClick(View v) {
			setTabItem(_idx);
		}
	}

	/**
	 * One entry in the tab bar. _cfg is its config node, _idx is its horizontal slot among all
	 * accepted items, and _clk is set only for "tabitem" entries.
	 */
	class TabItem {
		TreeNode _cfg;
		RelativeLayout _lay;
		TextView _txt;
		ImageView _img;
		TabClickListener _clk;
		int _idx;
		int _type; // 0:normal 1:touch button (voice/button)
	}

	/**
	 * Calls the hidden Activity method convertFromTranslucent through reflection. It returns true
	 * if the call went through and false if any Throwable was raised, for example when the method
	 * is absent.
	 */
	public static boolean convertActivityFromTranslucent(Activity activity) {
		try {
			Method method = Activity.class.getDeclaredMethod("convertFromTranslucent");
			method.setAccessible(true);
			method.invoke(activity);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * 通过反射清除 Activity 的屏幕方向设置
	 * 
	 * @return 是否设置成功
	 */
	private boolean fixOrientation() {
		try {
			// Reads the private mActivityInfo field of Activity and sets its requested orientation
			// to unspecified; any reflection failure is printed and false is returned.
			Field field = Activity.class.getDeclaredField("mActivityInfo");
			field.setAccessible(true);
			ActivityInfo info = (ActivityInfo) field.get(this);
			info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			field.setAccessible(false);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void setRequestedOrientation(int requestedOrientation) {
		// On Android 8.0 (API 26) orientation requests are dropped, including the portrait request
		// in onCreate and onResume; onCreate also clears the stored orientation through
		// fixOrientation on that same level.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
		} else {
			super.setRequestedOrientation(requestedOrientation);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These inherited references are set before anything else, since later calls in this
		// method and the background scan reach the activity through them.
		_context = this;
		_mainActivity = this;
		_activity = this;
		// The foreground-service scanning needs _mainActivity (notification icon and target).
		MyApplication.startBleBgForce();
		_savedInstanceState = savedInstanceState;
		// Forces portrait before any layout is built.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// In full-screen mode content is laid out behind transparent status and navigation bars.
		// The observer recalculates sizes when the navigation bar is minimised or restored.
		if (ScreenUtil.showFullScreen()) {
			Window window = getWindow();
			// Clear the translucent status and navigation bar flags
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			// Lay out content behind the status and navigation bars
			View decorView = window.getDecorView();
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			// Let the window draw the system bar backgrounds
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Make status and navigation bars transparent
				window.setStatusBarColor(Color.TRANSPARENT);
				window.setNavigationBarColor(Color.TRANSPARENT);
			}
			registerNavigationBarObserver();
		}
		ControllerHelper.resetStack(this);
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			fixOrientation();
		}
		SendAction.chkupdatesilence();

		// Push setup runs once, 5 s later; the flag in initPush blocks repeats when the activity
		// is created again.
		initPush();
	}

	/**
	 * The task runs once at once on the calling thread, then once more after 5000 ms. It is a
	 * one-shot schedule, not a repeating one. The non-null timer keeps a second call from starting
	 * another; stopCheck clears it. Each call schedules a fresh task, since a TimerTask runs once.
	 */
	public synchronized void postCheck() {
		if (postTimer == null) {
			postTimer = new Timer();
			postTimerTask.run();
			postTimer.schedule(new TimerTask() { public void run() { postTimerTask.run(); } }, 5000);
		}
	}

	public synchronized void stopCheck() {
		if (postTimer != null) {
			postTimer.cancel();
			postTimer = null;
		}
	}

	/**
	 * Each run builds the main UI if init() has not yet run, then asks CmdHelper to restart its
	 * check.
	 */
	TimerTask postTimerTask = new TimerTask() {
		@Override
		public void run() {
			if (!_inited)
				loadMain();
			CmdHelper.restartCheck();
		}
	};

	/**
	 * Shows the loading screen and arms the 2 s fallback that builds the main UI.
	 */
	private void preShow() {
		initLoading();
		startTimer();
	}

	/**
	 * Rebuilds the main UI directly, without the loading screen, after re-initialising Bluetooth
	 * and checking the window.
	 */
	@Override
	public void reshowMain() {
		BluetoothControl.init();
		UtilsApp.checkWnd();
		loadMain();
		checkLogin(false);
	}

	private void reinitMain() {
		preShow();
	}

	/**
	 * Inflates the loading layout and sizes its images from the display size. On a 1080x1920
	 * screen the icon is a 1080x1080 square with a top margin of (1920-1080)/2 = 420, so it is
	 * centred vertically. The "bottom" image sits at top 840, flush with the bottom edge, and the
	 * "top" image at top 0.
	 */
	private void initLoading() {
		UtilsApp.checkWnd();
		setContentView(R.layout.fragment_loading);
		_layout = findViewById(R.id.layout);
		_imgLoading = findViewById(R.id.imageView1);
		_imgBottom = findViewById(R.id.img2);
		_imgTop = findViewById(R.id.top);
		_root = findViewById(R.id.root);

		final TreeNode cfg = UtilsApp.gsAppCfg().node("widget.loading");
		String image = cfg.get("background.image");
		image = Distribute.getDistribute() + "/loading.png";
		if (!image.isEmpty()) {
			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, image));
		} else {
			image = Distribute.getLoadingFile();
			_root.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this, image));
		}
		// Image setup is wrapped so that a missing asset or a bad config entry only prints a stack
		// trace and the loading screen still shows.
		try {
			image = Distribute.distribute() + "/loading_icon.png";
			if (!image.isEmpty()) {
				WindowManager windowManager = this.getWindowManager();
				int width = windowManager.getDefaultDisplay().getWidth();
				int height = windowManager.getDefaultDisplay().getHeight();
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				params.leftMargin = 0;
				params.topMargin = (height - width) / 2;
				params.width = width;
				params.height = width;
				_imgLoading.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this,
						image));
				_imgLoading.setLayoutParams(params);
			}
			if (!cfg.get("bottom").isEmpty()) {
				image = cfg.get("bottom");
				if (!image.isEmpty()) {
					WindowManager windowManager = this.getWindowManager();
					int width = windowManager.getDefaultDisplay().getWidth();
					int height = windowManager.getDefaultDisplay().getHeight();
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.leftMargin = 0;
					params.topMargin = height - width;
					params.width = width;
					params.height = width;
					_imgBottom.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this,
							image));
					_imgBottom.setLayoutParams(params);
				}
			}
			if (!cfg.get("top").isEmpty()) {
				image = cfg.get("top");
				if (_imgTop != null) {
					WindowManager windowManager = this.getWindowManager();
					int width = windowManager.getDefaultDisplay().getWidth();
					int height = windowManager.getDefaultDisplay().getHeight();
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					params.leftMargin = 0;
					params.topMargin = 0;
					params.width = width;
					params.height = width;
					_imgTop.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(this,
							image));
					_imgTop.setLayoutParams(params);
				}
			}
			// An "imglst" node is drawn as an image-list view over the whole screen; "rflag" is
			// set to "1" on the node before updateField gets it.
			if (cfg.has("imglst")) {
				WindowManager windowManager = this.getWindowManager();
				int width = windowManager.getDefaultDisplay().getWidth();
				int height = windowManager.getDefaultDisplay().getHeight();
				CreatorAbsImLstAmi imglst = new CreatorAbsImLstAmi();
				Rect rect = new Rect();
				rect.left = 0;
				rect.top = 0;
				rect.right = width;
				rect.bottom = height;
				imglst.create(0, _layout, cfg.node("imglst"), rect, 0f);
				cfg.node("imglst").set("rflag", "1");
				imglst.viewDidAppear();
				imglst.updateField(cfg.node("imglst"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// While the width is still unknown, each resize of the loading layout re-reads the screen
		// size. Once more than 2 s have passed since _stime it builds the main UI, and _initmain
		// keeps this path from doing so twice.
		_layout.setCallback(new MyRelativeLayout.onResize() {

			@Override
			public void layoutResize() {
				if (_width <= 0) {
					reinitSize(_activity);
					Log.i("dbglayoutResize ", " width=" + _width + "  height=" + _height2);
					if (!_initmain && System.currentTimeMillis() - _stime > 2000) {
						_initmain = true;
						loadMain();
					}
				}
			}
		});
	}

	/**
	 * Shared between the layout-resize path and startRun; both set it before calling loadMain.
	 */
	boolean _initmain = false;
	long _stime = System.currentTimeMillis();
	Handler startTimer = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			return false;
		}
	});
	Runnable startRun = null;

	/**
	 * Schedules startRun only once per activity instance. After 2 s it measures the top inset and
	 * builds the main UI, whether or not the resize path already did.
	 */
	private synchronized void startTimer() {
		if (startRun == null) {
			startRun = new Runnable() {
				@Override
				public void run() {
					topHeight(MainActivity.this);
					_initmain = true;
					loadMain();
				}
			};
			startTimer.postDelayed(startRun, 2000);
		}
	}

	/**
	 * Rebuilds the main UI only when both the stored and current map types are known and differ;
	 * an empty value on either side means no reload.
	 */
	public void checkMapChange() {
		String maptype = UtilsField.getMapType();
		if (maptype.isEmpty() || _maptype.isEmpty() || maptype.equals(_maptype))
			return;
		loadMain();
	}

	/**
	 * _loaded lets onResume and onPause act on the built UI; postCheck then starts the check timer
	 * if it is not already running.
	 */
	private void loadMain() {
		_loaded = true;
		initMain();
		checkLogin(false);
		postCheck();
	}

	/**
	 * Picks the main layout from the tabbar config. An explicit "tabheight" of 0 gives the layout
	 * without tabs, "layout" = "page" gives the paged layout, and anything else gives the map
	 * layout. For the map layout the map type is saved before and restored after setContentView.
	 */
	private void initMain() {
		_tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
		if (!_tcfg.get("tabheight").isEmpty() && _tcfg.getInt("tabheight") == 0)
			setContentView(R.layout.fragment_main);
		else if (_tcfg.get("layout").equals("page"))
			setContentView(R.layout.fragment_main_tab);
		else {
			_maptype = UtilsField.getMapType();
			setContentView(R.layout.fragment_main_gaoge);
			UtilsField.setMapType(_maptype);
		}
		findView();
		init();
		initView();
		// Tabs are only built when the chosen layout has a tab bar view.
		if (_tab != null) {
			initTab();
			initTabView(_tcfg);
		}
		TreeNode cfg = UtilsApp.gsAppCfg().node("application.window");
		// "drawer_left" is the drawer's open width as a fraction of the screen; values of 0.1 or
		// less mean no drawer is built, and the menu methods below then do nothing.
		if (cfg.getFloat("drawer_left") > 0.1) {
			Rect rect = new Rect();
			_lmcfg = UtilsApp.gsAppCfg().node(cfg.get("drawer"));
			_menuLeft = new MyRelativeLayout(this);
			_menuLeft._width = _awidth;
			_menuLeft._height = _heightfull;
			_menuLeft._w = _lmcfg.getInt("width");
			_menuLeft._h = _lmcfg.getInt("height");
			_menuLeft.setClickable(true);
			if (cfg.get("drawer_background").isEmpty())
				_menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
			else {
				_menuLeft.setBackgroundColor(getResources().getColor(R.color.black));
				_menuLeft.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(
						_menuLeft.getContext(), cfg.get("drawer_background")));
			}
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.leftMargin = 0;
			lp.topMargin = 0;
			lp.width = _awidth;
			lp.height = _heightfull;
			rect.set(0, 0, lp.width, lp.height);
			_lvid = ViewHelper.create(_lmcfg, _menuLeft, rect);
			// The drawer starts with page 0 recorded as selected, matching the first tab that
			// initTabView selects.
			UtilsApp.gsRuntime().set("main.idx", "0");
			if (_lvid > 0) {
				TreeNode node = UtilsField.curdev();
				if (node != null)
					ViewHelper.updateField(_lvid, node);
			}

			// Tapping the window's decor view closes an open drawer with animation.
			getWindow().getDecorView().setClickable(false);
			getWindow().getDecorView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (slidingNav == null)
						return;
					if (!slidingNav.isMenuClosed())
						slidingNav.closeMenu(true);
				}
			});

			// The drag distance is in dp. On a 1080 px wide screen at density 3 with "drawer_left"
			// 0.7 it is 360 * 0.7 = 252.
			slidingNav = new SlidingRootNavBuilder(this).withMenuView(_menuLeft)
					.withContentClickableWhenMenuOpened(false)
					.withDragDistance((int) (DensityUtil.px2dip(this, _awidth) * cfg.getFloat("drawer_left")))
					.withRootViewScale(1)
					.withRootViewYTranslation(3).inject();
		}
	}

	@Override
	public void closeMenu() {
		if (slidingNav == null)
			return;
		if (slidingNav.isMenuOpened())
			slidingNav.closeMenu(false);
	}

	@Override
	public void openMenu() {
		if (slidingNav == null)
			return;
		slidingNav.openMenu(true);
	}

	@Override
	public void lockMenu(boolean on) {
		if (slidingNav == null)
			return;
		slidingNav.setMenuLocked(on);
	}

	@Override
	public void switchMenu() {
		if (slidingNav == null)
			return;
		if (slidingNav.isMenuClosed())
			slidingNav.openMenu(true);
		else
			slidingNav.closeMenu(true);
	}

	private void initSize() {
		reinitSize(this);
	}

	/**
	 * Default tab colours; initTabView replaces them with gray and red, or with config colours.
	 */
	public void initTab() {
		_clrNor = getResources().getColor(R.color.white);
		_clrSel = getResources().getColor(R.color.red);
	}

	/**
	 * Builds one TabItem per accepted "items" entry, in order. Only "tabitem" entries get a
	 * controller and a page container; "voice", "button" and "tabbtn" entries are bar buttons.
	 * Finally the previously selected page is reselected, or page 0, and the items are laid out.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void initTabView(TreeNode cfg) {
		_tcfg = cfg;

		TreeNode items = _tcfg.node("items");
		Iterator<String> it = items.enumerator(-14).iterator();
		int slider = _tcfg.getInt("slider");
		int idx = 0;
		int btnid = -2;
		int viewid = 0;
		if (_tab == null)
			return;

		_ctrlpush = null;
		_tabs.clear();
		// "initvoice" turns on speech recognition even when no voice item is present.
		if (_tcfg.getInt("initvoice") > 0)
			_voice = true;
		_twidth = _awidth;
		_theight = (int) UtilsField.mainTabHeight(_activity);
		if (!_tcfg.get("text.color_nor").isEmpty()) {
			_clrNor = DensityUtil.getRgb(_tcfg.get("text.color_nor"));
			_clrSel = DensityUtil.getRgb(_tcfg.get("text.color_sel"));
		} else {
			_clrNor = getResources().getColor(R.color.gray);
			_clrSel = getResources().getColor(R.color.red);
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		lp.width = _awidth;
		// Pages fill the height above the tab bar; _loadheight is the same space measured from
		// _aheight2.
		lp.height = _heightfull - _theight;
		_loadwidth = _awidth;
		_loadheight = _aheight2 - _theight;
		onResize();
		while (it.hasNext()) {
			final TabItem ti = new TabItem();
			TreeNode node = items.node(it.next());
			String type = node.get("type");
			ti._idx = idx;
			ti._type = 0;
			if (type.equals("tabitem")) {
				// An entry whose controller cannot be created is skipped entirely, without taking
				// a slot or a page index.
				ConfigController view = ControllerHelper.createTabControler(node);
				if (view == null)
					continue;
				ti._cfg = node;
				ti._img = new ImageView(_activity);
				ti._lay = new RelativeLayout(_activity);
				ti._txt = new TextView(_activity);
				TabClickListener tc = new TabClickListener(viewid);
				ti._lay.setClickable(true);
				ti._lay.setOnClickListener(tc);
				ti._clk = tc;
				_tabs.put(viewid, ti);

				view._activity = this;
				view.setConfig(node);
				_ctls.add(view);
				view.viewDidLoad();
				// A page counts as the map page when its layout is "map" or its controller is
				// TrackController or TrackGPSController. It goes into the dedicated _lmap
				// container and gets its map lifecycle started here with the saved bundle.
				if (_lmap != null
						&& (node.get("layout").equals("map")
								|| node.get("controller").equals("TrackController") || node.get(
								"controller").equals("TrackGPSController"))) {
					_used.add(_lmap);
					_maptype = UtilsField.getMapType();
					_mapctrl = view;
					_mapctrl.onCreate(_savedInstanceState);
					_mapctrl.onResume();
					_used.get(viewid).addView(view);
				} else {
					_used.add(_unused.get(0));
					_unused.remove(0);
					_used.get(viewid).removeAllViews();
					_used.get(viewid).addView(view);
				}
				_used.get(viewid).setLayoutParams(lp);
				// Page containers receive this activity only when the config's "slider" value is
				// 1.
				if (slider == 1)
					_used.get(viewid).setActivite(this);
				viewid++;
			} else if (type.equals("voice")) {
				ti._cfg = node;
				ti._img = new ImageView(_activity);
				ti._lay = new RelativeLayout(_activity);
				ti._txt = new TextView(_activity);
				ti._type = 1;
				_voice = true;
				// Press-to-talk. ACTION_DOWN returns true so the view keeps getting the release;
				// up finishes recognition and cancel aborts it. Each event swaps between the
				// selected and normal images.
				ti._lay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						final TabItem ti = _tabs.get(-1);
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								SpeechRecognizer.begin();
								if (!ti._cfg.get("image.selected").isEmpty()) {
									ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(
											_activity, ti._cfg.get("image.selected")));
								}
								if (!ti._cfg.get("image.background").isEmpty()) {
									ti._lay.setBackgroundDrawable(AssetsUtil
											.getImageDrawableFromAssetsFile(_activity,
													ti._cfg.get("image.background")));
								}
								return true;
							case MotionEvent.ACTION_UP:
								SpeechRecognizer.finish();
								if (!ti._cfg.get("image.selected").isEmpty()) {
									ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(
											_activity, ti._cfg.get("image.normal")));
								}
								if (!ti._cfg.get("image.background").isEmpty()) {
									ti._lay.setBackgroundResource(0);
								}
								break;
							case MotionEvent.ACTION_CANCEL:
								SpeechRecognizer.cancel();
								if (!ti._cfg.get("image.selected").isEmpty()) {
									ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(
											_activity, ti._cfg.get("image.normal")));
								}
								if (!ti._cfg.get("image.background").isEmpty()) {
									ti._lay.setBackgroundResource(0);
								}
								break;
							default:
								break;
						}
						return false;
					}
				});
				// The voice item and the button item share key -1, so only the last one built is
				// kept, and both touch handlers look up that entry.
				_tabs.put(-1, ti);
			} else if (type.equals("tabbtn")) {
				ti._cfg = node;
				ti._img = new ImageView(_activity);
				ti._lay = new RelativeLayout(_activity);
				ti._txt = new TextView(_activity);
				ti._type = 0;

				// Each "tabbtn" captures its own negative key, so a click runs the view action of
				// that entry's config.
				final int tbidx = btnid;
				ti._lay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TabItem tb = _tabs.get(tbidx);
						if (tb != null)
							CmdHelper.viewAction(0, tb._cfg, null, "");
					}
				});
				_tabs.put(btnid, ti);
				btnid--;
			} else if (type.equals("button")) {
				ti._cfg = node;
				ti._img = new ImageView(_activity);
				ti._lay = new RelativeLayout(_activity);
				ti._txt = new TextView(_activity);
				ti._type = 1;
				// Momentary button: it shows the pressed images on down and runs its view action
				// on release, but not on cancel.
				ti._lay.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						TabItem ti = _tabs.get(-1);
						if (ti == null)
							return false;
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								if (!ti._cfg.get("image.selected").isEmpty()) {
									ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(
											_activity, ti._cfg.get("image.selected")));
								}
								if (!ti._cfg.get("image.background").isEmpty()) {
									ti._lay.setBackgroundDrawable(AssetsUtil
											.getImageDrawableFromAssetsFile(_activity,
													ti._cfg.get("image.background")));
								}
								return true;
							case MotionEvent.ACTION_UP:
								if (!ti._cfg.get("image.selected").isEmpty()) {
									ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(
											_activity, ti._cfg.get("image.normal")));
								}
								if (!ti._cfg.get("image.background").isEmpty()) {
									ti._lay.setBackgroundResource(0);
								}
								CmdHelper.viewAction(0, ti._cfg, null, "");
								break;
							case MotionEvent.ACTION_CANCEL:
								if (!ti._cfg.get("image.selected").isEmpty()) {
									ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(
											_activity, ti._cfg.get("image.normal")));
								}
								if (!ti._cfg.get("image.background").isEmpty()) {
									ti._lay.setBackgroundResource(0);
								}
								break;
							default:
								break;
						}
						return false;
					}
				});
				_tabs.put(-1, ti);
			} else
				continue;
			// Only accepted items advance the slot counter, so skipped entries leave no gap in the
			// bar.
			idx++;
			ti._txt.setGravity(Gravity.CENTER);
			ti._txt.setText(Lang.get(node.get("label")));
			ti._txt.setTextColor(_clrNor);
			String sty = node.get("style.font");
			if (!sty.isEmpty()) {
				Typeface typeface = FontUtil.getFont(_activity, sty);
				if (typeface != null)
					ti._txt.setTypeface(typeface);
			}
			ti._img.setImageBitmap(AssetsUtil.getImageFromAssetsFile(_activity,
					node.get("image.normal")));
			_tab.addView(ti._lay);
			ti._lay.addView(ti._img);
			ti._lay.addView(ti._txt);
		}
		// With a "backrate" above 0.01 the background image goes on the separate _tabbg view;
		// otherwise it is drawn on the tab bar itself.
		if (_tcfg.getFloat("backrate") > 0.01) {
			RelativeLayout.LayoutParams layp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layp.leftMargin = 0;
			layp.width = _awidth;
			layp.height = (int) (_awidth * _tcfg.getFloat("backrate"));
			layp.topMargin = _aheight2 - layp.height;
			_tabbg.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity,
					_tcfg.get("background")));
		} else
			_tab.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_activity,
					_tcfg.get("background")));
		if (!_tabs.isEmpty()) {
			// After a rebuild the old selection is restored if it is still in range. _cursel is
			// reset to -1 first so setTabItem does not return early.
			if (_cursel != -1 && _cursel < _tabs.size()) {
				int sel = _cursel;
				_cursel = -1;
				_tabs.get(sel)._clk.onClick(null);
			} else {
				_cursel = -1;
				_tabs.get(0)._clk.onClick(null);
			}
		}
		onTabAdjustLayout();
	}

	/**
	 * Splits the bar width evenly across all entries in _tabs, and the last slot takes the
	 * remainder. For example, 1081 px over 4 items gives slots of 270 px, and the last one is 1081
	 * - 810 = 271 px.
	 */
	public void onTabAdjustLayout() {
		Iterator<Integer> it = _tabs.keySet().iterator();
		int max = _tabs.size();
		int height = _theight;
		int width = (max == 0) ? _twidth : _twidth / max;

		while (it.hasNext()) {
			TabItem ti = _tabs.get(it.next());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.leftMargin = ti._idx * width;
			lp.topMargin = 0;
			lp.width = width;
			lp.height = height;
			if (ti._idx == max - 1)
				lp.width = _twidth - lp.leftMargin;
			ti._lay.setLayoutParams(lp);
			onTabAdjustItem(ti, lp);
		}
	}

	protected void onTabAdjustItem(TabItem ti, RelativeLayout.LayoutParams lay) {
		TreeNode node = ti._cfg;
		ImageView img = ti._img;
		TextView txt = ti._txt;

		// Touch buttons get a square image 90% of the bar height, centred. A slot 270 wide and 150
		// high gives a left margin of (int)(135 - 67.5) = 67, a top of 7 and a size of 135.
		if (ti._type == 1) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.leftMargin = (int) (lay.width / 2 - lay.height * 0.45);
			lp.topMargin = (int) (_theight * 0.05);
			lp.width = (int) (_theight * 0.9);
			lp.height = (int) (_theight * 0.9);
			img.setLayoutParams(lp);
		} else if (txt.getText().length() > 0) {
			txt.setTextSize(_theight * 0.105f);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.leftMargin = (int) (lay.width / 2 - lay.height * 0.25);
			lp.topMargin = (int) (_theight * 0.1);
			lp.width = (int) (_theight * 0.5);
			lp.height = (int) (_theight * 0.5);
			RelativeLayout.LayoutParams lay2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lay2.leftMargin = 0;
			lay2.topMargin = (int) (_theight * 0.55);
			lay2.width = lay.width;
			lay2.height = (int) (_theight * 0.45);
			img.setLayoutParams(lp);
			txt.setLayoutParams(lay2);
			txt.setGravity(Gravity.CENTER);
			txt.setTextSize(DensityUtil.px2dip(_activity, lay2.height * 0.5f));
		} else {
			// Icon-only items use 80% of the height; "image.rate" sets the width-to-height ratio
			// (for example 1.5 over 120 px gives 180 px wide), and the icon is centred
			// horizontally.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.topMargin = (int) (_theight * 0.1);
			lp.height = (int) (_theight * 0.8);
			if (node.getFloat("image.rate") > 0)
				lp.width = (int) (lp.height * node.getFloat("image.rate"));
			else
				lp.width = lp.height;
			lp.leftMargin = lay.width / 2 - lp.width / 2;
			img.setLayoutParams(lp);
		}
	}

	@Override
	public void showMain() {
		UtilsDialog.hideWaiting();
		if (_login.getVisibility() == View.VISIBLE) {
			popController(true);
			_login.setVisibility(View.GONE);
		}
		setTabItem(0);
	}

	/**
	 * Fires when the system setting for a minimised navigation bar changes. The setting is read
	 * from the System table below Lollipop and from Global otherwise; in full-screen mode the bar
	 * height is refreshed and all views are resized.
	 */
	private ContentObserver mNavigationBarObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			int is_hide = 0;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				is_hide = Settings.System.getInt(getContentResolver(), "navigationbar_is_min", 0);
			} else {
				is_hide = Settings.Global.getInt(getContentResolver(), "navigationbar_is_min", 0);
			}
			Log.e("aaa", "onChange: " + is_hide);
			gsNavigationBarIsMin = is_hide;
			ScreenUtil.isNavigationBarShow(MainActivity.this);
			if (ScreenUtil.showFullScreen()) {
				gsNavbar = ScreenUtil.getNavigationBarHeightIfRoom(MainActivity.this);
				reinitSize(MainActivity.this);
				onResize();
			}
		}
	};

	private void registerNavigationBarObserver() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			getContentResolver().registerContentObserver(
					Settings.System.getUriFor("navigationbar_is_min"), true,
					mNavigationBarObserver);
		else
			getContentResolver().registerContentObserver(
					Settings.Global.getUriFor("navigationbar_is_min"), true,
					mNavigationBarObserver);
	}

	long lastresize = -1;
	int gsNavbar = 0;

	@Override
	protected synchronized void onNavigationBarStatusChanged() {
		// Only API 26 and above, and only outside full-screen mode, where the observer handles
		// changes instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (ScreenUtil.showFullScreen())
				return;
			final View contentView = findViewById(R.id.root);
			int heightDifference = contentView.getRootView().getHeight() - contentView.getHeight();
			heightDifference = contentView.getRootView().getHeight() - contentView.getHeight();
			heightDifference = _aheight2;

			if (contentView != null && _mainActivity != null) {
				int navbar = ScreenUtil.getNavigationBarHeightIfRoom(this);
				// Resize only when the navigation bar height has changed
				if (gsNavbar != navbar) {
					gsNavbar = navbar;
					reinitSize(this);
					onResize();
				}
			}
		}
	}

	/**
	 * Reapplies sizes to every container. Login, popup, pages and non-map controllers get the full
	 * area. The map controller is limited to _loadheight, the space above the tab bar. The tab bar
	 * is placed at _aheight2 minus _theight, with its height taken from mainTabHeight.
	 */
	public void onResize() {
		if (_ctls == null || _main == null)
			return;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp2.leftMargin = 0;
		lp2.topMargin = 0;
		lp2.width = _awidth;
		lp2.height = _heightfull;
		_loadwidth = _awidth;
		_loadheight = _aheight2 - _theight;
		_login.setLayoutParams(lp2);
		_pop.setLayoutParams(lp2);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp3.leftMargin = 0;
		lp3.topMargin = 0;
		lp3.width = _awidth;
		lp3.height = _heightfull;
		_main.setLayoutParams(lp3);
		if (_menuLeft != null)
			ViewHelper.onResize(_lvid);
		for (RelativeLayout v : _used)
			v.setLayoutParams(lp2);
		for (ConfigController view : _ctls) {
			if (_mapctrl == view) {
				lp.leftMargin = 0;
				lp.topMargin = 0;
				lp.width = _awidth;
				lp.height = _loadheight;
				view.setLayoutParams(lp);
				view.onResize();
			} else {
				view.setLayoutParams(lp2);
				view.onResize();
			}
		}
		lp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp2.leftMargin = 0;
		lp2.width = _awidth;
		lp2.height = _theight;
		lp2.topMargin = _aheight2 - lp2.height;
		lp2.height = (int) UtilsField.mainTabHeight(this);
		if (_tab != null)
			_tab.setLayoutParams(lp2);
	}

	/**
	 * 用于检测app是否在前台显示
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// MyApplication.gsActive follows window focus. The first time focus arrives, the loading
		// screen and delayed setup run once.
		super.onWindowFocusChanged(hasFocus);

		UtilsApp.checkWnd();
		MyApplication.gsActive = hasFocus;
		if (hasFocus && gsFirst) {
			ReInitMain();
			gsFirst = false;
		}
	}

	boolean gsFirst = true;

	/**
	 * Requests write access, shows the loading screen, and 700 ms later checks the TCP connection
	 * on the UI thread.
	 */
	protected void ReInitMain() {
		Utils.requestWrite();
		UtilsApp.checkWnd();
		preShow();
		_hp.postDelayed(new Runnable() {
			@Override
			public void run() {
				_activity.runOnUiThread(new Runnable() {
					@Override
					@SuppressLint("NewApi")
					public void run() {
						ConnTcpStatus.checkConn();
					}
				});
			}
		}, 700);
	}

	boolean initpush = false;

	protected void initPush() {
		if (initpush)
			return;
		initpush = true;
		_hp.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 5 s after startup: loads third-party components, plays the configured
				// greeting sound if one is set, and registers for push.
				MyApplication.getInstance().loadThird();
				if (!UtilsApp.gsAppCfg().get("application.sys.hellow").isEmpty())
					MediaUtil.onMP(UtilsApp.gsAppCfg().get("application.sys.hellow"),
							MainActivity.this, 1);
				PushUtils.regXgPush();
				XGPushManager.onActivityStarted(MainActivity.this);
			}
		}, 5000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("dbgMainActivity", "onResume" + _awidth + " : " + _aheight2);
		UtilsDialog.hideWaiting();
		if (ScreenUtil.showFullScreen()
				&& getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Role ids containing "R025" request the terminal status list; any other non-empty role
		// requests the install status list.
		if (!UtilsField.roleid().isEmpty()) {
			if (UtilsField.roleid().contains("R025"))
				SendAction.listtermst();
			else
				SendAction.listinstst();
		}
		// Device polling runs only while the activity is in the foreground; onPause stops it.
		setDevQuery(1);
		startDevQuery();

		// Resume work applies only once the main UI has been loaded at least once; before that the
		// loading path is still in charge.
		if (_loaded) {
			if (UtilsApp.checkWnd())
				reinitMain();
			if (_voice)
				SpeechRecognizer.init();
			if (_inited && _root != null) {
				initSize();
			}
			if (_inited && _root != null) {
				_resume = true;
				checkLogin(true);
				postCheck();
			}
		}
		if (_mapctrl != null) {
			_mapctrl.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the check timer and saves fields before the activity goes to the background.
		// _leavetime records when it left.
		stopCheck();
		if (_loaded) {
			UtilsField.save();
			if (_voice)
				SpeechRecognizer.destory();
		}
		if (_mapctrl != null) {
			_mapctrl.onPause();
		}
		_leavetime = System.currentTimeMillis();
		// Stops the device polling that onResume started.
		stopDevQuery();
	}

	/**
	 * Forwards the appear event to the map page, the selected page if _cursel is a valid index,
	 * and the drawer view.
	 */
	@Override
	public void viewDidAppear() {
		if (_mapctrl != null)
			_mapctrl.viewDidAppear();
		if (_ctls.size() > 0 && _cursel < _ctls.size() && _cursel >= 0)
			_ctls.get(_cursel).viewDidAppear();
		if (_lvid > 0)
			ViewHelper.viewDidAppear(_lvid);
	}

	@Override
	public void viewDidDisappear() {
		if (_mapctrl != null)
			_mapctrl.viewDidDisappear();
	}

	/**
	 * The back key first closes the drawer, then the popup, then the top pushed controller.
	 * Otherwise it needs two presses more than 20 ms and less than 2000 ms apart: a press at t
	 * then t+1500 logs out, saves and exits, while t+2500 only shows the toast again and restarts
	 * the window.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(slidingNav != null && slidingNav.isMenuOpened()){
				slidingNav.closeMenu(true);
				return true;
			}
			if (_pop != null && _pop.getVisibility() == View.VISIBLE) {
				removeWidget();
				return true;
			}
			if (_ctrls.size() > 0 && _ctrlpush != null) {
				if (!_ctrlpush.popController())
					popController(true);
				return true;
			}
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastBackTime < 2000 && currentTime - lastBackTime > 20) {
				UtilsField.setLogin(0);
				UtilsField.save();
				System.exit(0);
			} else {
				ToastUtil.makeText(this, Lang.get("lang.tooltip.exit"), Toast.LENGTH_SHORT,
						Color.WHITE);
				lastBackTime = currentTime;
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SpeechRecognizer.destory();
		if (_mapctrl != null)
			_mapctrl.onDestroy();
	}

	private long lastBackTime;
	public int _lvid = 0;
	public boolean _voice = false;
	Handler _hp = new Handler(Looper.getMainLooper());
	public boolean _inited = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The crop flow runs in three steps: a camera capture breaks out of the switch and crops
		// _avatarPath, a gallery pick crops the picked URI, and the crop result is uploaded by
		// SendAvatar.
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("dbgonActivityResult", "@Override");
		// File pick: super (ConfigActivity) has already delivered it to _fileCall; no avatar crop.
		if (requestCode == RESULT_FILE) {
			return;
		} else {
			switch (requestCode) {
				case REQUEST_CAPTURE:
					// 用户拍照后选择了照片，下方剪裁
					break;
				case REQUEST_PICK:
					// 用户选择相册
					if (resultCode == RESULT_OK) {
						// 剪裁图片
						gotoClipActivity(data.getData());
					}
					return;
				// REQUEST_CROP_PHOTO is the crop result that gotoClipActivity asks for.
				case REQUEST_CROP_PHOTO:
					if (resultCode == RESULT_OK) {
						Uri uri = data.getData();// 返回的uri
						if (uri == null) {
							return;
						}
						String path = FileUtil.getRealFilePathFromUri(getApplicationContext(), uri);
						SendAvatar(path);
					}
					return;
				default:
					return;
			}
		}
		if (resultCode == RESULT_OK) {
			// 剪裁图片
			gotoClipActivity(Uri.fromFile(_avatarPath));
		}
	}

	// 发送剪切后的图片
	public void SendAvatar(String filename) {
		// Reads the whole cropped image into memory, stores it Base64-encoded under "context" in
		// the swap tree, then runs the file action, which reads it from there; any failure is only
		// printed.
		try {
			File file = new File(filename);
			FileInputStream inputFile = new FileInputStream(file);
			// The buffer is sized from the file length cast to int, so the file must fit in an
			// int-sized array.
			byte[] buffer = new byte[(int) file.length()];
			inputFile.read(buffer);
			inputFile.close();
			String f64 = Base64Encoder.encode(buffer);
			UtilsApp.gsSwap().set("context", f64);
			CmdHelper.ctrlAction("actions.file.205201", -1, "");
			viewDidAppear();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 打开截图界面
	 * 
	 * @param uri
	 */
	public void gotoClipActivity(Uri uri) {
		// A null URI, for example when a pick returns no data, starts no crop.
		if (uri == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, ClipImageActivity.class);
		intent.putExtra("type", 1);// 设置标志
		intent.setData(uri);
		// The result returns to onActivityResult as REQUEST_CROP_PHOTO.
		startActivityForResult(intent, REQUEST_CROP_PHOTO);
	}

	@Override
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Results are passed to the base class only on API 21 and above; below that they are
		// dropped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
