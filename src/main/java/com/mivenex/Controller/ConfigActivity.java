/*
 * Base activity that stacks full-screen controllers over a main view and manages the overlays
 * around them: a login or lock overlay, a popup widget and a timed tips banner. Controllers pushed
 * with pushController go on the static _ctrls stack, which every instance shares. popController
 * removes the top one, and checkLogin runs once the stack is empty. Lock and login screens go to
 * showLogin instead of the stack. topHeight and reinitSize turn the status bar, navigation bar,
 * tab and title sizes into static heights that are also saved with the instance state. A
 * main-looper handler polls device queries every six seconds while logged in, and
 * JavascriptInterface methods from _webview hand their work to the UI thread.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allure.thirdlogin.PlatformType;
import com.allure.thirdlogin.share_media.ShareWebMedia;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.ActionThirdWexin;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsLoding;
import com.mivenex.Utils.WebUtils;
import com.mivenex.View.TabRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.payment.PayUtils;
import com.mivenex.payment.WXPayUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a global-layout listener on the content view in onCreate, but forwards
 * layout changes to onNavigationBarStatusChanged only after the runnable posted there has set
 * mLayoutComplete.
 */
public class ConfigActivity extends FragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener {
	/**
	 * topActivity() returns _topActivity while it is non-null, and otherwise falls back to this
	 * main instance.
	 */
	public static MainActivity _mainActivity;
	public static ConfigActivity _topActivity;
	
	public ConfigActivity _activity;
	public Context _context;
	public Bundle _savedInstanceState;
	public int _loadwidth = 0;
	public int _loadheight = 0;
	
	public RelativeLayout _root;
	public RelativeLayout _login;
	public RelativeLayout _push;
	public RelativeLayout _main;
	public RelativeLayout _pop;
	
	public RelativeLayout _tab;
	public RelativeLayout _tabbg;
	public FrameLayout framelayout;
	
	public TabRelativeLayout _layout0;
	public TabRelativeLayout _layout1;
	public TabRelativeLayout _layout2;
	public TabRelativeLayout _layout3;
	public TabRelativeLayout _layout4;
	public TabRelativeLayout _layout5;
	
	public TabRelativeLayout _lmap;
	public View _map;
	public ConfigController _mapctrl;
    public WebView _webview;
	public long _leavetime = 0;
	
	public TextView _tips;
	/**
	 * Stack of pushed controllers shared by all instances; the last element is the visible one,
	 * and popController always removes from the end.
	 */
	protected static List<ConfigController> _ctrls = new ArrayList<ConfigController>();
	/**
	 * _ctrlpop is the controller currently shown in _pop. _ctrlpush is the foreground controller,
	 * either the stack top or the controller in the login overlay.
	 */
	protected ConfigController _ctrlpop;
	protected ConfigController _ctrlpush;
	public ConfigController _ctrl;
	/**
	 * _h runs tip timeouts on the main looper; _htips is the handler of the tip now shown, and _r
	 * is its pending timeout.
	 */
	static Handler _h = new Handler(Looper.getMainLooper());
	static Handler _htips = null;
	static Runnable _r;

    /**
     * Tabbar node of the app config, refreshed by reinitSize and read there for the tabheight key.
     */
    public static TreeNode _tcfg;
	
	public List<TabRelativeLayout> _used = new ArrayList<TabRelativeLayout>();
	public List<TabRelativeLayout> _unused = new ArrayList<TabRelativeLayout>();
	
	public int gsNavigationBarIsMin = 0;
	/**
	 * Intent extra name that onActivityResult looks for to pass scanned text to _callView.
	 */
	public final String DECODED_CONTENT_KEY = "codedContent";
	
	public void resetUI(){
		_used.clear();
		_unused.clear();
	}
	
	/**
	 * Screen sizes in pixels, filled by reinitSize: _heightfull is the real screen height,
	 * _aheight2 removes the navigation bar (and the status bar outside full-screen), _bheight2
	 * also removes the tab bar, and _height2 also removes the title.
	 */
	public static int _width;
	public static int _height2;
	public static int _aheight2;
	public static int _bheight2;
	public static int _heightfull;
	public static int _awidth;
	public static int _bwidth;
	public static int _twidth;
	public static int _theight;
	
	public static int _sttop,_barheight;
	
	public String _maptype = "";
	
	/**
	 * _resume is consumed by checkLogin, which runs PayUtils.checkExpire once and clears it;
	 * checkShowLogin does nothing until _loaded is true.
	 */
	public boolean _resume = false;
	public boolean _loaded  = false;
    /**
     * True between onResume and onPause; the home-key receiver also clears it.
     */
    public boolean _foreground = false;
	public boolean isForeground(){
		return _foreground;
	}
    public static int getAheight(){
       	return _aheight2;
    }
    public static int getheight(){
     	return _height2;
    }
    public static int getBheight(){
     	return _bheight2;
    }

    /**
     * Returns the same value as getAheight.
     */
    public static int get_aheight2(){
    	return _aheight2;
    }
    /**
     * Fades from 20% to full opacity over 500 ms; fill before and after keep the view at the start
     * alpha before the run and at the end alpha afterwards.
     */
    public static Animation getShowAlphaAnimation(){
        AlphaAnimation animation = new AlphaAnimation(0.2f, 1.0f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        animation.setRepeatCount(0);
    	return animation;
    }
    public static Animation getHideAlphaAnimation(){
        AlphaAnimation animation = new AlphaAnimation(1.0f, 0.2f);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setFillBefore(true);
        animation.setRepeatCount(0);
    	return animation;
    }
    /**
     * Slides in from one own width to the right (X 1 to 0) over 500 ms; getShowMainAnimation
     * performs the same motion.
     */
    public static Animation getShowAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
    	return animation;
    }
    /**
     * Slides out to the right by one own width; getLeftHideMainAnimation performs the same motion.
     */
    public static Animation getHideAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
    	return animation;
    }
    /**
     * Slides out to the left by one own width (X 0 to -1).
     */
    public static Animation getHideMainAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
    	return animation;
    }
    public static Animation getShowMainAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
    	return animation;
    }

    public static Animation getLeftHideMainAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
    	return animation;
    }

    /**
     * Slides in from one own width to the left (X -1 to 0).
     */
    public static Animation getLeftShowMainAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
    	return animation;
    }

    /**
     * Drops into place from one own height above (Y -1 to 0) over 390 ms; showTips plays it on
     * _pop.
     */
    public static Animation getPopDownAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(390);
    	return animation;
    }

    /**
     * Rises into place from one own height below (Y 1 to 0) over 390 ms; hideTips plays it after
     * hiding _tips.
     */
    public static Animation getPopUpAnimation(){
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(390);
    	return animation;
    }
 
    public static ConfigActivity topActivity(){
    	if (_topActivity != null) return _topActivity;
    	return _mainActivity;
    }
    
    public View getMapView() {
    	return _map;
    }
	
    /**
     * Computes the status bar height once; a positive stored top skips the work. The fallbacks are
     * tried in this order: full-screen top, the content view's top, the status_bar_height dimen
     * resource, then reflection. reinitSize calls back into this method, and that inner call
     * returns at once only when a positive top is stored, so reinitSize is called only then.
     */
    public void topHeight(Activity act) {
    	if (UtilsVar.getTop() > 0) return;

    	// The bottom bar height is only logged here; reinitSize reads its own value.
    	int bmh = DensityUtil.getBottomStatusHeight(act);
    	int top = 0;
		if(ScreenUtil.showFullScreen()){
			top = ScreenUtil.getFullActivityTopHeight(act);
		}
		// Outside full-screen, or when the full-screen lookup gave 0, three other measures are
		// collected and the first positive one wins.
		if(top==0){
			//android获取statusbar高度
			DisplayMetrics metric = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(metric);
			WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);

			Class<?> c = null;
			int reflectHeight = 0;

			// Top of the content view, which is 0 until the window has been laid out.
			int contentTop = act.getWindow().findViewById(android.R.id.content).getTop();//状态栏加标题栏高度
			//获取状态栏高度
			int dimenId = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
			int dimenHeight = -1;
			if(dimenId > 0){
				dimenHeight = act.getResources().getDimensionPixelSize(dimenId);
			}
			//另外一种实现
			try {
				c = Class.forName("com.android.internal.R$dimen");
				Object obj = c.newInstance();
				Field field = c.getField("status_bar_height");
				int x = Integer.parseInt(field.get(obj).toString());
				reflectHeight = act.getResources().getDimensionPixelSize(x);
			} catch (Exception e) {
				e.printStackTrace();
				reflectHeight = -1;
			}

			if(contentTop > 0){
				top = contentTop;
			}else{
				if(dimenHeight > 0){
					top = dimenHeight;
				}else{
					if(reflectHeight > 0){
						top = reflectHeight;
					}
				}
			}
		}
    	
     	Log.e("lzhtop height", top+" "+bmh);
    	
    	// A zero is stored as well, and because the guard above checks for a positive top, the
    	// next call measures again.
    	UtilsVar.setTop(top);
    	
    	if (top > 0) reinitSize(act);
    }
    public void reinitSize(Activity act) {
        topHeight(act);
    	// Without a positive status-bar height nothing is recomputed, and the static sizes keep
    	// their earlier values.
    	if (UtilsVar.getTop()<= 0) return;
    	
    	int bmh = ScreenUtil.getNavigationBarHeightIfRoom(this); //底部bonmbar
    	int top;
		// _sttop gets the stored top in both full-screen and non-full-screen mode.
		_sttop = 0;
		if(ScreenUtil.showFullScreen()){
			top = UtilsVar.getTop();
			_sttop = top;
		}else{
			top = UtilsVar.getTop();
			_sttop = top;
		}
        _tcfg = UtilsApp.gsAppCfg().node("widget.root.tabbar");
        
        // Needs _mainActivity and its R.id.root view to exist, since the width comes from that
        // view's root.
        View rootView = _mainActivity.findViewById(R.id.root);
    	int rw0 = rootView.getRootView().getWidth();
    	// When the real screen height is 0 on Android O or later, the root view height is used
    	// instead; display metrics then cover any size that is still not positive.
    	int rh0 = ScreenUtil.getScreenRealHeight(this);
    	if(rh0 == 0 &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			rh0 = rootView.getHeight();
		}
    	if (rh0 <= 0 || rw0 <= 0) {
            DisplayMetrics dm = new DisplayMetrics();
            act.getWindowManager().getDefaultDisplay().getMetrics(dm);
    		rw0 = dm.widthPixels;
    		rh0 = dm.heightPixels;
    	}

    	// Example: a real height of 2340 with a 126 px navigation bar and a 72 px status bar
    	// outside full-screen gives _aheight2 = 2340 - 126 - 72 = 2142.
    	_heightfull = rh0;
    	_aheight2 = rh0 - bmh;//屏幕高度  - 底部bonmbar
    	_bwidth = rw0;
    	_awidth = rw0;
    	_width = rw0;
    	
    	if (!ScreenUtil.showFullScreen()) {
        	_aheight2 -= top;
        }
    	Log.i("lzhstausbar",top+" width:"+_width + "height:" + _aheight2);
    	UtilsVar.setWidth(_width);
    	UtilsVar.setHeight(_aheight2);
    	// Width and height are persisted through UtilsVar, and the status bar height is stored
    	// there as well.
    	UtilsVar.save();
    	
    	// The tab and title are subtracted unless tabheight is set to exactly 0. Example: 2142
    	// with a 150 px tab and a 120 px title gives _bheight2 1992 and _height2 1872; the float
    	// dimension is truncated by the int cast.
    	if (_tcfg.get("tabheight").isEmpty() || (_tcfg.getInt("tabheight") != 0)) {
        	_bheight2 = (int) (_aheight2 - UtilsField.mainTabHeight(this)); //扣除底部的tab
        	_height2 = (int) (_bheight2 - act.getResources().getDimension(R.dimen.fragment_title_head)); //扣除顶部的title
    	}else{
    		_bheight2 = _aheight2;
    		_height2 = _bheight2;
    	}
    	
    	// The main activity's load sizes get the full width and the height before the tab and
    	// title are subtracted.
    	_mainActivity._loadwidth = _awidth;
    	_mainActivity._loadheight = _aheight2;
    	Log.i("lzhreinitSize width"," width="+_width+"  height="+_height2);
    }
    
	/**
	 * A tap on the popup container closes the widget it holds.
	 */
	public void initView() {
		if (_pop != null) {
			_pop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					removeWidget();
				}});
		}
	}
	
	private void initMain()
	{
	}
	
	/**
	 * Clears the spinner and the widget, then pops the top controller with animation.
	 */
	public void showMain() {
		hideWaiting();
		removeWidget();
		popController(true);
	}
	
	public void reshowMain() {
	}
	
	/**
	 * Each of the loading helpers creates the shared UtilsLoding on first use, so any of them may
	 * be called first.
	 */
	public void showWaiting() {
		if (_loading == null) {
			_loading = new UtilsLoding(this);
		}
		_loading.showWaiting();
	}
	public void hideWaiting() {
		if (_loading != null) {
			_loading.hideWaiting();
		}
	}
	
	public void addText(final String msg){
		if (_loading == null) {
			_loading = new UtilsLoding(this);
		}
		_loading.addText(msg);
	}
	
	public void initLoadView() {
		if (_loading == null) {
			_loading = new UtilsLoding(this);
		}
		_loading.initLoadView();
	}
	public void initFlag() {
		if (_loading == null) {
			_loading = new UtilsLoding(this);
		}
		_loading.initFlag();
	}
	/**
	 * Work runs on the top activity's UI thread, so the method may be called from any thread.
	 */
	public void popController(final boolean animation) {
		topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	if (_activity == null || _login == null) return;
				// The menu is unlocked when at most one controller remains, matching the lock
				// taken by the first push.
				if(_ctrls.size() <= 1){
					_mainActivity.lockMenu(false);
				}
				boolean isver = false;
				// With the login overlay visible and no login, the pop goes ahead only when the
				// foreground controller is titled FormController, and the login action is then
				// sent afterwards.
				if (_login.getVisibility() == View.VISIBLE) {
					if (UtilsField.login() <= 0) {
						// The empty statement after the if means: return unless the foreground
						// controller is titled FormController.
						if (_ctrlpush != null && _ctrlpush._title.equals("FormController")); else
							return;
						isver = true;
					}
					if (animation) {
						_login.startAnimation(getHideAnimation());
						_login.setVisibility(View.GONE);
					} else {
						_login.setVisibility(View.GONE);
					}
				}
				// The foreground reference is dropped before the stack top is removed; it is set
				// again below when a controller remains.
				if (_ctrlpush != null)
					_ctrlpush = null;
				int count = _ctrls.size();
				int index = count - 1;

				if (index < 0) return;
				if(_mainActivity == null)return;
				
				ConfigController ctrl = _ctrls.get(index);
				ctrl.getTitle();
				if (animation) {
					ctrl.startAnimation(getHideAnimation());
				}
				// The order matters: the controller is told it is disappearing before it is
				// detached from _push and removed from the shared stack.
				ctrl.viewDidDisappear();
				_push.removeView(ctrl);
				_ctrls.remove(index);
				ctrl.setVisibility(View.GONE);
				// With the stack empty the main view shows again and checkLogin decides whether a
				// lock screen is needed; the isver login action is only sent on the path where a
				// controller remains.
				if (_ctrls.size() == 0) {
					_main.setVisibility(View.VISIBLE);
					viewDidAppear();
					checkLogin(false);//检查是否登录
					return;
				}
				index = _ctrls.size() - 1;
				_ctrlpush = _ctrls.get(index);
				_ctrlpush.viewDidAppear();
				
	    		// The soft keyboard is hidden against the main activity's window, so input from
	    		// the popped controller does not stay open.
	    		View view = _mainActivity.getWindow().peekDecorView();
	    		if (view != null) {
	    		    InputMethodManager inputmanger = (InputMethodManager) _mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);  
	    		    inputmanger.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    		}
	    		if (isver) {
	    			SendAction.login();
	    		}
			}});
	}
	
	/**
	 * Login and lock screens are routed by title to showLogin on the top activity and never enter
	 * the stack; all other controllers slide in on _push.
	 */
	public void pushController(ConfigController ctrl, boolean animation) {
		if (_push == null) return;
		_mainActivity.closeMenu();
		_mainActivity.closeMenu();
		if(_mainActivity == null)return;
		String title = ctrl.getTitle();
		if (title.equals("LoginController") || title.equals("RegisgerController")
				 || title.equals("UnLockController")
				 || title.equals("DrawLock")
				 || title.equals("NumberLock")
				 || title.equals("ResetPaswdController")
				 || title.equals("UnLockNumberController")
				 ) {
			topActivity().showLogin(ctrl, animation);
		} else {
			ctrl._activity = this;
			_push.addView(ctrl);
			ctrl.startAnimation(getShowAnimation());
			ctrl.viewDidAppear();
			ctrl.setClickable(true);
			_ctrlpush = ctrl;
			_ctrls.add(ctrl);
			int count = _ctrls.size();
			// The first pushed controller hides the main view state and locks the menu;
			// popController unlocks it when at most one is left.
			if (count == 1) {
				_mainActivity.viewDidDisappear();
				_mainActivity.closeMenu();
				_mainActivity.lockMenu(true);
			}
		}
	}
	
	/**
	 * Replaces the login overlay content. While the current pushed controller is
	 * ResetPaswdController or RegisgerController it takes only the login page (their way back).
	 * The login controller becomes _ctrlpush but is not put on the stack.
	 */
	public void showLogin(ConfigController ctrl, boolean anim) {
		if (_activity == null) return;
		removeWidget();
		ctrl._activity = this;
		if (_ctrlpush != null) {
			String title = _ctrlpush.getTitle();
			if (title.equals("LoginController") || title.equals("RegisgerController")
					 || title.equals("UnLockController")
					 || title.equals("DrawLock")
					 || title.equals("NumberLock")
					 || title.equals("ResetPaswdController")
					 || title.equals("UnLockNumberController")
					 ) {
				// Example: with RegisgerController in front, a DrawLock request returns here,
				// while a LoginController request passes.
				if ((title.equals("ResetPaswdController") || title.equals("RegisgerController"))
						&& !ctrl.getTitle().equals("LoginController")) return;
			}
		}
		if (_login == null) return;
		ctrl.viewDidAppear();
		_ctrlpush = ctrl;
		// The overlay holds one controller at a time, so the previous login screen is dropped.
		_login.removeAllViews();
		_login.addView(ctrl);
		_login.setVisibility(View.VISIBLE);
		if (_mainActivity != null)
			_mainActivity.lockMenu(true);
	}
	
	/**
	 * Tapping the tip reports 0 to its handler and clears _htips, so neither its timeout nor a
	 * later tip reports to that handler again.
	 */
	public View.OnClickListener tipsClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (_htips != null) {
				_htips.sendEmptyMessage(0);
				_htips = null;
			}
			hideTips(true);
		}
	};
	
	/**
	 * Messages to h: 0 when tapped, -1 when replaced by another tip, 1 when intval milliseconds
	 * pass. An intval of 0 or less leaves the tip until it is tapped or replaced.
	 */
	public void showTips(final String tips, final Handler h, final int intval) {
		if (_tips == null) return;
		topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_tips.setVisibility(View.GONE);
				_tips.setText(tips);
				_tips.setVisibility(View.VISIBLE);
				_pop.startAnimation(getPopDownAnimation());
				// The previous tip's handler learns that it was replaced before h takes its place.
				if (_htips != null) {
					_htips.sendEmptyMessage(-1);
				}
				_htips = h;
				// Only one timeout is pending at a time; the previous one is cancelled here.
				if (_r != null)
					_h.removeCallbacks(_r);
				_r = new Runnable() {
					@Override
					public void run() {
						// A tip that was tapped (which clears _htips) or replaced must not be
						// hidden by its own timeout. A timeout clears _htips too, so a later tip
						// does not also report -1 to this handler.
						if (h != _htips) return;
						_htips = null;
			        	hideTips(true);
			        	if (h != null) {
			        		h.sendEmptyMessage(1);
			        	}
					}};
				if (intval > 0) 
					_h.postDelayed(_r, intval);
			}
		});
	}
	
	/**
	 * Expects _tips to be set; nothing happens when it is already GONE.
	 */
	public void hideTips(boolean anim) {
		if (_tips.getVisibility() != View.GONE) {
			_tips.setVisibility(View.GONE);
	        if (anim) _tips.startAnimation(getPopUpAnimation());
		}
	}
	
	public void addWidget(ConfigController ctrl, boolean anim) {
		// Adding a widget whose title matches the shown one toggles it off. Example: opening the
		// same menu twice closes it on the second call.
		if (_ctrlpop != null && ctrl.getTitle().equals(_ctrlpop.getTitle())) {
			_ctrlpop.viewDidDisappear();
			_ctrlpop = null;
			_pop.setVisibility(View.GONE);
			return;
		}
		// A different widget is closed before the new one replaces it.
		if (_ctrlpop != null) {
			_ctrlpop.viewDidDisappear();
			_ctrlpop = null;
			_pop.setVisibility(View.GONE);
		}
		_pop.removeAllViews();
		_pop.addView(ctrl);
		ctrl.viewDidAppear();
		_pop.setVisibility(View.VISIBLE);
        if (anim){
            Animation popAnim = AnimationUtils.loadAnimation(
                                  topActivity(),R.anim.popup_alpha_out);
            _pop.startAnimation(popAnim);
        }
		_ctrlpop = ctrl;
	}
	
	/**
	 * The fade is played on _pop even when no widget was shown.
	 */
	public void removeWidget() {
		if (_ctrlpop != null) {
			_ctrlpop.viewDidDisappear();
			_ctrlpop.removeAllViews();
			_ctrlpop = null;
		}
		if (_pop != null) {
			_pop.setVisibility(View.GONE);
	        Animation popAnim = AnimationUtils.loadAnimation(
	                                topActivity(),R.anim.popup_alpha_in);
	        _pop.startAnimation(popAnim);
		}
	}
	
	/**
	 * No-op here; popController calls it when the last controller is popped.
	 */
	public void viewDidAppear() {
		
	}
	public void viewDidDisappear() {
		
	}
	
	public void openMenu() {
	}
	
	public void closeMenu() {
	}
	public void switchMenu() {
	}
	
	public void onUpdateStatus() {
	}
	
	/**
	 * Also serves as the share thumbnail in actionFromJsWecharShare through _mainActivity.
	 */
	public int getIcon() {
		return R.drawable.loading;
	}
	
	/**
	 * True only while _activity is set and the login overlay is visible; checkLogin then reports
	 * logged in without further checks.
	 */
	public boolean lockView() {
		int count = _used.size();
		if (_activity == null) return false;
		return (_login != null) && ((_login.getVisibility() == View.VISIBLE));
	}
	public boolean isLocked() {
		return (_login != null) && ((_login.getVisibility() == View.VISIBLE));
	}

	public void lockMenu(boolean b) {
		
	}
	
	public Class getMainClass() {
		return MainActivity.class;
	}
	
	/**
	 * Returns whether the user counts as logged in, and may show a login or lock screen on the
	 * way. query turns false when the full login page is shown, which skips the expiry checks.
	 */
	public boolean checkLogin(boolean main) {
		if (lockView()) return true;
		boolean query = true;
		boolean payjmp = false;
        int jump = UtilsVar.payJump();
        // A pending payment jump is cleared first, marks the user logged in and reports the
        // payment response; the expiry query below depends on it.
        if (jump > 0 ) {
        	UtilsVar.setPayJump("0");
        	UtilsField.setLogin(1);
        	WXPayUtil.payRsp();
        	payjmp = true;
        }
        
        boolean login;
        // With lockapp set to 0: no uid shows the login page, a stored pattern shows DrawLock, and
        // otherwise the user is logged in automatically.
        if (UtilsApp.gsAppCfg().get("application.sys.lockapp").equals("0")) {
        	login = UtilsField.login() > 0;
        	if (!login) {
        		String uid = UtilsField.uid();
        		if (uid.isEmpty()) {
	    			ControllerHelper.showLogin("LoginController");
	    			query = false;
	    			login = false;
        		} else if (!UtilsField.pattern().isEmpty()) {
	    			ControllerHelper.showLogin("DrawLock");
	    			login = false;
	    		} else {
	    			UtilsField.setLogin(1);
	    			login = true;
	    		}
        	}
        } else {

	        // Otherwise a visible login overlay counts as logged in, and a lock screen is chosen
	        // by locCheckMode: 1 with a pattern shows DrawLock, 2 with a lock number shows
	        // NumberLock, and anything else shows the login page.
	        if (UtilsField.login() > 0) {
	        	login = true;
	        } else if ((_login != null) && _login.getVisibility() == View.VISIBLE) {
    	    	login = true;
        	} else {
        		int md = UtilsField.locCheckMode(); // 根据设置的方式弹出锁屏
        		if (md == 1 && !UtilsField.pattern().isEmpty()) {
        			ControllerHelper.showLogin("DrawLock");
        		} else if (md == 2 && !UtilsField.locknumber().isEmpty()) {
        			ControllerHelper.showLogin("NumberLock");
        		} else {
        			ControllerHelper.showLogin("LoginController");
        			query = false;
        		}
        		login = false;
        	}
        }
        
        // 客户端处于登录状态下，确认登录用户的账号过期控制标志
      	if (query) {
      		long t = System.currentTimeMillis(); 
            long exp = UtilsVar.getLong("device.expquery");
            if(payjmp){
            	SendAction.devExpireQry(null);
            }
      		// _resume makes the expiry check run once per set; it is cleared before the check
      		// runs.
      		if (_resume) {
      			_resume = false;
      			PayUtils.checkExpire();
      		}
      	}
        return login;
	}
	
	/**
	 * Only acts when not logged in and after _loaded is set, and shows the licence dialog when the
	 * app config has a licence entry.
	 */
	public void checkShowLogin() {
		if (UtilsField.login() > 0) return;
		if (_loaded) {
			checkLogin(false);
			
			if (UtilsApp.gsAppCfg().has("application.user.license")) {
				UtilsDialog.showLience();
			}
		}
	}
	
	@Override
    public void onGlobalLayout() {
		if (!mLayoutComplete ) return;
		onNavigationBarStatusChanged();
    }
	protected void onNavigationBarStatusChanged() {
	}
	private boolean mLayoutComplete = false;
	
	/**
	 * The receiver for closed system dialogs is unregistered in onDestroy. The posted runnable
	 * sets mLayoutComplete, so layout callbacks that arrive before it runs are ignored.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_context = this;
		_activity = this;
		_savedInstanceState = savedInstanceState;
        registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		FrameLayout content = this.findViewById(android.R.id.content);
    	content.post(new Runnable() {
			@Override
			public void run() {
				mLayoutComplete = true;
				Log.e("lzhonGlobalLayout", "content 布局完成");
			}});
    	content.getViewTreeObserver().addOnGlobalLayoutListener(this);
	};
	
	/**
	 * 1 queries device state, 2 queries the device map, and any other value queries neither.
	 */
	public int _updst = 0;
	public void setDevQuery(final int v) {
		_updst = v;
		devQuery();
	}
	Handler _hp2 = null;
	Runnable _hpr = null;
	
	/**
	 * Starts polling once: the first run is 10 s out, and each run schedules the next 6 s out
	 * before its checks, so polling continues while logged out or in the background but sends
	 * nothing then.
	 */
	public void poststCheck() {
		if (_hp2 == null) {
			_hp2 = new Handler(Looper.getMainLooper());
			_hpr = new Runnable() {
				@Override
				public void run() {
					_activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_hp2.postDelayed(_hpr, 6000);
							if (UtilsField.login()<= 0) return;
							if (UtilsField.background()) return;
							devQuery();
						}});
				}};
			_hp2.postDelayed(_hpr, 10000);
		}
	}
	
	/**
	 * Without a uid nothing is sent; the app settings are also saved while appSave is 1.
	 */
	public synchronized void devQuery() {
		if (UtilsField.uid().isEmpty())  return;
		if (_updst == 1) {
    		SendAction.queryDevSt();
		} else if (_updst == 2) {
    		SendAction.queryDevMap();
		}
		if(UtilsVar.appSave().equals("1")){
			SendAction.appSetSave();
		}
	}
	
	public synchronized void startDevQuery() {
		poststCheck();
	}
	
	/**
	 * Clearing the handler lets poststCheck build a new one; onPause calls this, and onResume here
	 * does not restart polling.
	 */
	public synchronized void stopDevQuery() {
		if (_hp2 != null && _hpr != null) {
			_hp2.removeCallbacks(_hpr);
			_hp2 = null;
			_hpr = null;
		}
	}
	
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		UtilsApp.checkWnd();
		// Window focus is mirrored into MyApplication.gsActive.
		MyApplication.gsActive = hasFocus;
	}
	
	protected void onResume() {
		super.onResume();
        _foreground = true;
	}
	protected void onPause() {
		super.onPause();
        _foreground = false;
		stopDevQuery();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, and that case is ignored.
		try {
			unregisterReceiver(mHomeKeyEventReceiver);
		} catch (IllegalArgumentException e) {
		}
		UtilsDialog.hideWaiting();
		if (_mapctrl != null) {
			_mapctrl.onDestroy();
		}
	}
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	private UtilsLoding _loading = null;

	/**
	 * The static sizes are saved so that a recreated process can restore them without measuring
	 * again.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.i("lzhrestore", "onSaveInstanceState");
		MyApplication.getInstance().onSaveInstanceState(outState);
		if (_mapctrl != null) _mapctrl.onSaveInstanceState(outState);
		outState.putInt("_width", _width);
		outState.putInt("_bheight2", _bheight2);
		outState.putInt("_aheight2", _aheight2);
		outState.putInt("_height2", _height2);
		outState.putInt("_twidth", _twidth);
		outState.putInt("_theight", _theight);
	}

	/**
	 * Bundle.getInt returns 0 for any key that was not saved.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.i("lzhrestore", "onRestoreInstanceState");
		MyApplication.getInstance().onRestoreInstanceState(savedInstanceState);
		_width = savedInstanceState.getInt("_width");
		_bheight2 = savedInstanceState.getInt("_bheight2");
		_aheight2 = savedInstanceState.getInt("_aheight2");
		_height2 = savedInstanceState.getInt("_height2");
		_twidth = savedInstanceState.getInt("_twidth");
		_theight = savedInstanceState.getInt("_theight");
	}

	// 在TRIM_MEMORY_MODERATE或TRIM_MEMORY_COMPLETE的时候，销毁自己
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		if (level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE) {
			finish();
		}
    }
	
	/**
	 * "homekey" logs out and clears _foreground. "recentapps" logs out but leaves _foreground
	 * set. Both record the leave time, so checkLogin shows a lock or login screen on return.
	 */
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";
        String SYSTEM_HOME_KEY_LONG = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null reason matches neither branch, because TextUtils.equals accepts null.
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra(SYSTEM_REASON);
                if (TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
                	_foreground = false;
        			_leavetime = System.currentTimeMillis();
        			UtilsField.setLogin(0);
                } else if (TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
                	_leavetime = System.currentTimeMillis();
                	UtilsField.setLogin(0);
                }
            }
        }
    };
    
    /**
     * One-shot target for a scanned value: invCallView delivers it and clears the target, so a
     * later result cannot reach the old view.
     */
    public IViewCreator _callView;
    public void setCallView(IViewCreator c) {
    	_callView = c;
    }
    public void invCallView(String v) {
    	if (_callView != null) {
	    	_callView.setField(v);
	    	_callView = null;
    	}
    }
    /**
     * RESULT_FILE is compared with the request code in onActivityResult.
     */
    public static final int READ_EXTERNAL_STORAGE_REQUEST_CODE = 203;
    public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 204;
    public static final int REQUEST_CAPTURE = 200;
    public static final int REQUEST_PICK = 201;
    public static final int REQUEST_CROP_PHOTO = 202;
    public static final int RESULT_FILE = 256;
	public static final int RESULT_OTHER = 272;
    public static final int RESULT_LOAC = 705;
    public static File _avatarPath;
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("lzhonActivityResult", "@Override");
		// A completed file pick passes its Uri to _fileCall, or null when the result carries none.
		if (requestCode == RESULT_FILE && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null ){
				if (_fileCall != null) {
					_fileCall.onFileSelect(uri);
				}
			} else if (_fileCall != null) {
				_fileCall.onFileSelect(null);
			}
		}
		// A scan (CaptureActivity) hands its text to the view set with setCallView.
		if (resultCode == RESULT_OK && data != null && data.hasExtra(DECODED_CONTENT_KEY))
			invCallView(data.getStringExtra(DECODED_CONTENT_KEY));
	}
	
	public FileSelectUtils.Call _fileCall = null;
	
	/**
	 * The WebView calls JavascriptInterface methods on a background thread, so each one hands its
	 * work to the UI thread.
	 */
	@JavascriptInterface
	public void actionFromJsScanCode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}} );
	}
	
	@JavascriptInterface
	public void actionFromJsSaveImage(final String saveUrl) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebUtils.url2bitmap(saveUrl);
			}} );
	}
	
	@JavascriptInterface
	public void actionFromJsShowLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showWaiting();
			}} );
	}
	
	@JavascriptInterface
	public void actionFromJsHideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideWaiting();
			}} );
	}
	
	@JavascriptInterface
	public void actionFromJsCloseWnd() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				popController(true);
			}} );
	}
	
	/**
	 * Shares a web page to WeChat through the social API, with the main activity's icon as the
	 * thumbnail.
	 */
	@JavascriptInterface
	public void actionFromJsWecharShare(final String title, final String content, final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareWebMedia web = new ShareWebMedia();
				web.setTitle(title);//标题
				web.setDescription(content);
				web.setWebPageUrl(url);
				web.setThumb(Utils.readBitMap(MyApplication.getInstance(), _mainActivity.getIcon()));  //缩略图
				MyApplication.getInstance().getSocialApi().doShare(ConfigActivity.topActivity(), PlatformType.WEIXIN, web,
						new ActionThirdWexin.MyShareListener());
			}} );
	}
	
	/**
	 * Any message pops the top controller; the alert in actionFromJsCloseWnd(title, content)
	 * receives it.
	 */
	Handler hClose = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			popController(true);
		}
	};
	
	/**
	 * Shows an alert with an OK button and hands it hClose, so a message sent from the alert
	 * closes the top controller.
	 */
	@JavascriptInterface
	public void actionFromJsCloseWnd(final String title, final String content) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UtilsDialog.showAlert(title, content, Lang.get("lang.common.ok"), hClose);
			}} );
	}
	
	// Escapes a value for use inside a single-quoted javascript string literal
	private static String escapeJs(String s) {
		// Example: a'b becomes a\'b. A null is returned as is, and string concatenation then
		// writes the word null into the script.
		if (s == null) return null;
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Answers the page by calling its setSwap(id, value): llat and llng come from the runtime
	 * location values, and any other id is looked up in the swap store. Nothing happens while
	 * _webview is null.
	 */
	@JavascriptInterface
	public void actionFromJsGetSwap(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(_webview != null){
					if(id.equals("llat")){
						_webview.loadUrl("javascript:setSwap('"+escapeJs(id)+"','"+escapeJs(UtilsApp.gsRuntime().get("location.phlat"))+"')");
					}else if(id.equals("llng")){
						_webview.loadUrl("javascript:setSwap('"+escapeJs(id)+"','"+escapeJs(UtilsApp.gsRuntime().get("location.phlng"))+"')");
					}else{
						_webview.loadUrl("javascript:setSwap('"+escapeJs(id)+"','"+escapeJs(UtilsApp.gsSwap().get(id))+"')");
					}
				}
			}} );
	}
}
