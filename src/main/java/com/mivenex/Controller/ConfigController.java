package com.mivenex.Controller;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.TitleBarView;
import com.mivenex.export.UtilsVar;

/**
 * Base of every page: a RelativeLayout built from config. The host calls setConfig, then
 * viewDidLoad (build), viewDidAppear / viewDidDisappear each time it is shown or hidden, and
 * onResize after resizing it; map pages also get onCreate / onResume / onPause / onDestroy.
 * Every hook is a no-op here, so subclasses that call super stay harmless.
 */
public class ConfigController extends RelativeLayout {
	public ConfigActivity _activity;
	public Context _context;
	public TreeNode _cfg;
	// The page's widget config; the pages build nothing while it is null.
	public TreeNode _vcfg;
	// The ViewHelper handle of the built widget tree; -1 while nothing is built.
	public int _vid = -1;
	public TitleBarView _titleView;
	// The trans path the page's actions and fields use; never null.
	public String _trans = "";
	public int _slot;
	// The name the page was requested under (ControllerHelper), used by ConfigActivity's routing.
	public String _title = "";
	// The app skin as last seen by this page, and the skin the page was built with.
	public String _skin = "";
	public String _loadskin = "";
	// 0 until the page has loaded its data once.
	public int _loaded = 0;
	// Device query mode of setDevQuery: 1 status, 2 map, anything else none.
	public int _updst = 0;

	public ConfigController(Context context) {
		super(context);
		_context = context;
		_skin = _loadskin = UtilsVar.cfgSkin();
	}

	public String getTitle() {
		return _title;
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * The page's config and its widget config are the same node, so keys such as txncode read the
	 * same from _cfg and _vcfg. Tab pages that name a separate "widget" node override this.
	 */
	public void setConfig(TreeNode node) {
		_cfg = node;
		_vcfg = node;
	}

	/**
	 * Refreshes _skin from the app and reports a skin change since the page was built, once: the
	 * caller rebuilds the page. Letter case alone is no change.
	 */
	public boolean skinChanged() {
		_skin = UtilsVar.cfgSkin();
		if (_skin.compareToIgnoreCase(_loadskin) == 0) return false;
		_loadskin = _skin;
		return true;
	}

	public void viewDidLoad() {
	}

	public void viewDidAppear() {
	}

	public void viewDidDisappear() {
	}

	public void onResize() {
	}

	/**
	 * The page's own back handling; false lets the host pop the page.
	 */
	public boolean popController() {
		return false;
	}

	/**
	 * Called through UtilsField.regUpdate while the page is registered.
	 */
	public void refreshData(int code, TreeNode data) {
	}

	/**
	 * Replies and pushes for pages registered with ControllerHelper.regNotify: the request node
	 * (with its code) and the whole reply.
	 */
	public void onNotify(TreeNode head, TreeNode root) {
	}

	public void setDevQuery(int mode) {
		_updst = mode;
		// The activity's 6 s poll queries in the mode of the page that set it last.
		if (_activity != null) _activity._updst = mode;
		devQuery();
	}

	/**
	 * The default device query, as ConfigActivity's: nothing without a user id.
	 */
	public synchronized void devQuery() {
		if (UtilsField.uid().isEmpty()) return;
		if (_updst == 1) {
			SendAction.queryDevSt();
		} else if (_updst == 2) {
			SendAction.queryDevMap();
		}
	}

	/**
	 * A swipe to the right on v (at least 80 dp, mostly horizontal) goes back: the page's own
	 * popController first, else the stack is popped. consume is what the listener returns, so a
	 * list passes false to keep its scrolling and item clicks.
	 */
	public void setTouchBack(View v, final boolean consume) {
		final float min = 80 * getResources().getDisplayMetrics().density;
		v.setOnTouchListener(new OnTouchListener() {
			float _x, _y;

			@Override
			public boolean onTouch(View view, MotionEvent ev) {
				if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
					_x = ev.getX();
					_y = ev.getY();
				} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					float dx = ev.getX() - _x;
					if (dx > min && dx > 2 * Math.abs(ev.getY() - _y)) {
						if (!popController()) ControllerHelper.popControler(true);
					}
				}
				return consume;
			}
		});
	}

	/**
	 * Asset images for the button's normal and pressed looks.
	 */
	public void setButtonBg(Button b, String normalImg, String selectedImg) {
		b.setBackgroundDrawable(TitleBarView.pressDrawable(getContext(), normalImg, selectedImg));
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
