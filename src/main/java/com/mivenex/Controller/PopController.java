/*
 * Shows a pop-up overlay: an inflated pop layout fills the screen, and the form widgets are built
 * into its inner layout below the status bar. A tap on the overlay root removes the widget from
 * the top activity. viewDidLoad runs findView then checkView; checkView builds widgets only while
 * _vid is -1, and release resets it. Each appear rebuilds when the skin has changed, registers for
 * field updates and pushes current device data into the widgets.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

public class PopController extends ConfigController {
    protected View          	_baseView;
    protected MyRelativeLayout _layout;
    protected RelativeLayout	_root;
    protected ScrollView    	_scroll;
    protected MyApplication 	_app;
    protected boolean           _setbg					= false;
    protected Context                 _context;
    protected int				_showView				= 0;

    public PopController(Context context) {
        super(context);
        _context = context;

    }

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Children are cleared before the inflated view is added, so a rebuild does not stack
     * overlays.
     */
    protected void findView() {
        _baseView		= ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.fragment_form_pop, null);
        _root			= _baseView.findViewById( R.id.root );
        _layout			= _baseView.findViewById(R.id.layout);
        RelativeLayout.LayoutParams lp		= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        lp.leftMargin 			= 0;
        lp.topMargin 			= 0;
        lp.width 				= ConfigActivity._bwidth;
        lp.height 				= ConfigActivity.getAheight();
        // The controller itself becomes the root and is made clickable, so the dismiss listener
        // set in checkView receives taps.
        _root							= this;
        _root.setClickable(true);
        this.removeAllViews();
        this.addView(_baseView, lp);
    }

    /**
     * Only records a pending flag when no widgets exist yet. Otherwise it runs the didAppear
     * action taken from _cfg rather than _vcfg.
     */
    protected void showView() {
        if ( _vid == -1 ) {
            _showView = 1;
            return;
        }
        if ( _cfg != null ) {
            String action			= _cfg.get("didAppear");
            if ( !action.isEmpty() ) {
                CmdHelper.ctrlAction(action, _vid, _trans);
            }
        }
    }

    /**
     * Returns early without a context or config, or once widgets exist (_vid != -1).
     */
    protected void checkView() {
        getResources().getDimension(R.dimen.fragment_title_head);
        Rect	rect			= new Rect();
        if ( _context == null ) {
            Log.i("lzhTrackFragment", "null");
            return;
        }
        if ( _vcfg == null )  {
            return;
        }
        if ( _vid != -1 )	{
            return;
        }
        // A tap on the root dismisses the pop-up through removeWidget on the top activity.
        _root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigActivity.topActivity().removeWidget();
            }
        });
        _vid							= ViewHelper.getViewId();
        RelativeLayout.LayoutParams lp		= new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        lp.leftMargin 			= 0;
        // The form area starts below the status bar: available height 1800 with _sttop 60 gives a
        // rect 1740 tall.
        lp.topMargin 			= ConfigActivity._sttop;
        lp.width 				= ConfigActivity._awidth;
        lp.height 				= ConfigActivity.getAheight() - ConfigActivity._sttop;
        rect.set( 0, 0, ConfigActivity._awidth, lp.height );

        _layout._width					= ConfigActivity._awidth;
        _layout._height					= ConfigActivity.getAheight();
        _layout._w						= _vcfg.getInt("width");
        _layout._h						= _vcfg.getInt("height");

        // Widgets are built into the inflated inner layout, and the returned id replaces the one
        // from getViewId.
        _vid							= ViewHelper.create(_vcfg, _layout, rect);
        ViewHelper.setTrans(_vid, _trans);
    }

    /**
     * Frees the widgets and resets _vid to -1 so checkView can build again.
     */
    protected void release() {
        if ( _vid == -1 )	{
            return;
        }
        _layout.removeAllViews();
        ViewHelper.release( _vid );
        _vid			= -1;
    }

    @Override
    public void viewDidLoad() {
        findView();
        checkView();
    }

    @Override
    public void viewDidAppear() {
        // A changed skin triggers the full load again before updates resume.
        if ( skinChanged() ) {
            viewDidLoad();
        }
        UtilsField.regUpdate(this);
        refreshData(0, null);
    }

    @Override
    public void viewDidDisappear() {
        UtilsField.unregUpdate(this);
    }

    /**
     * Pushes current device fields only when the config binds to "dev" and a device exists; both
     * arguments are ignored.
     */
    @Override
    public void refreshData(int ref, TreeNode node) {
        if ( _vcfg.get("bind").equals("dev")){
            if(UtilsField.curdev() == null){
                return;
            } else {
                // The update runs only when _title is set, and is posted to the UI thread, because
                // Android views may only be changed there.
                if ( _title != null ) {
                    ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TreeNode	dev = UtilsField.curdev();
                            ViewHelper.updateField(_vid, dev);
                        }
                    });
                }
            }
        }
    }
}
