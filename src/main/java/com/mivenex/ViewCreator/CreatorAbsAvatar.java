/*
 * Places a circular avatar image at a position computed from its node's size and edge values,
 * shows a bundled default image, then fetches the current user's avatar over HTTP on a background
 * thread and hands the bitmap to the UI thread through the top activity. The fields _load and _uid
 * are shared by create, LoadImage, viewDidAppear, updateField and the click handler. _load holds 0
 * when a fetch has finished, 1 when the uid has changed, or otherwise a timestamp. updateField
 * starts a new fetch once _load is positive and more than three seconds old. A click runs the
 * node's configured action through CmdHelper and pushes the next retry back.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FileLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import evan.wang.view.CircleImageView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

public class CreatorAbsAvatar extends IViewCreator {

    TreeNode _node;
	TreeNode _act;
	int _idx;
	int _inited = 0;
	int _input;
    String _simg, _sbg;
    CircleImageView _view;
	String _uid;
    /**
     * _load starts as the construction time, so updateField does not refetch within the first
     * three seconds of the view's life.
     */
    long _load = System.currentTimeMillis();
    Handler handler = new Handler();

	public void onResize()
	{
        MyRelativeLayout lv_layout  = _parent;
        float width  = _node.getFloat("width");
        float height = _node.getFloat("height");

        // A width below 0.001 counts as absent and is derived from the edges; e.g. left 10 and
        // right 110 give width 100. Height follows the same rule with top and bottom.
        if (width < 0.001)
            width  = _node.getFloat("right") - _node.getFloat("left");
        if (height < 0.001)
            height = _node.getFloat("bottom") - _node.getFloat("top");

        // The layout converts node units to pixels, and getY and getH also receive the converted
        // width w.
        float x = lv_layout.getX(_node.getFloat("left"), width, height);
        float w = lv_layout.getW(width, width, height);
        float y = lv_layout.getY(_node.getFloat("top"), w, width, height);
        float h = lv_layout.getH(height, w, width, height);
        // A valign of center replaces the computed top and centres the view in the layout's
        // height; e.g. a layout height of 600 and h of 200 give y 200.
        if (_node.get("valign").equals("center"))
            y = (lv_layout._height - h) / 2;

        //--View resize
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)x;
        rp.topMargin  = (int)y;
        rp.width = (int)w;
        rp.height = (int)h;
        _view.setLayoutParams(rp);
	}


    public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect clips, float scale)
    {
        super.create(idx, layout, node, clips, scale);

		//--2.init widget
		_uid = UtilsField.uid();
        _node = node;
        _view = new CircleImageView(layout.getContext());
        if (_view == null)
            return -1;
		_idx = idx;
		_act = _node.node("actions");


        //--位置信息
        float width  = _node.getFloat("width");
        float height = _node.getFloat("height");

        if (width < 0.001)
            width  = node.getFloat("right") - node.getFloat("left");
        if (height < 0.001)
            height = node.getFloat("bottom") - _node.getFloat("top");

        float x = layout.getX(_node.getFloat("left"), width, height);
        float w = layout.getW(width, width, height);
        float y = layout.getY(_node.getFloat("top"), w, width, height);
        float h = layout.getH(height, w, width, height);

        //--vertical alignment
		String vv = _node.get("valign");
        float dy = y;
		if (vv.equals("center"))
		{
			float dh = layout._height - h;
			dy = dh / 2;
		}

        //--View resize
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.leftMargin = (int)x;
        rp.topMargin  = (int)dy;
        rp.width = (int)w;
        rp.height = (int)h;

		_simg = node.get("image.default");
		if (! node.get("visibile.default").equals("1"))
			_view.setVisibility(View.GONE);
		//--前景
		_sbg = node.get("image.flush");
		// The default image is shown and a download started only when FileLoader reports no
		// avatar.png; otherwise create sets no image.
		if (! FileLoader.check("avatar.png")) {
            //--显示默认图片
            _simg = node.get("image.default");
            if (! _simg.isEmpty())
                _view.setImageBitmap( AssetsUtil.getImageFromAssetsFile(layout.getContext(), _simg) );
            //--加载指定图片
            loadImg();
        }

		//--头像透明度
		if  (node.has("style.alpha")) {
            _view.setAlpha(node.getFloat("style.alpha"));
		}
		if  (node.getFloat("alpha") >= 0.1) {
            _view.setAlpha(node.getFloat("alpha"));
		}

		//--Click事件
        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                // Resetting _load to now holds off any refetch from updateField for three seconds
                // after a tap.
                _load = System.currentTimeMillis();
                CmdHelper.viewAction(_idx, _node, null, _trans);
            }
        });

        layout.addView(_view, rp);
		String hasspace = node.get("hasspace");
		// The pixel height is returned as space taken only when hasspace is "1"; otherwise 0.
		if (hasspace.equals("1"))
			return (int)h;

		return 0;
    }

    private void loadImg()
    {
        // The URL joins Distribute's base URL with the uid read now, and the same uid goes to the
        // thread so the result is tagged with the user it was fetched for.
        String url = Distribute.getUrl() + "/avatar/" + UtilsField.uid() + ".png";
        Thread t = new LoadImage(url, UtilsField.uid());
        t.start();
    }


	/**
	 * Fetches and decodes the image off the UI thread, then posts setImageBitmap to the top
	 * activity's UI thread, the only thread allowed to change the view.
	 */
	public class LoadImage extends Thread
	{
        private String httpUrl;
        private int mWhat;
        private Handler handler;
        public static final int SUCCESS = 200;
        public static final int ERROR = 404;
        private String result = "";
        private String uid;

        public LoadImage(String httpUrl, String id)
        {
            uid = id;
            this.httpUrl=httpUrl;
        }

        public  void run()
        {
            try {
                URL url = new URL(httpUrl);
                InputStream in = url.openStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();

                // Marking the load as done and recording the uid stops updateField from refetching
                // until the uid changes.
                _load = 0;
                _uid = uid;

                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    public void run()
                    {
                        _view.setImageBitmap(bmp);
                    }
                });
           }
            catch (FileNotFoundException e)
            {
                // A missing file on the server also counts as finished, so updateField does not
                // keep retrying for that uid.
                _load = 0;
                _uid = uid;
            }
            catch (Exception e)
            {
                // Other failures leave _load and _uid unchanged, so a later updateField retries
                // once _load is 1 or a timestamp over three seconds old.
                e.printStackTrace();
            }

        }
	}

    public void viewDidAppear() {
        // Refetches 1.5 seconds after the view appears, whatever the value of _load.
        handler.postDelayed(new Runnable() {
            public void run() {
                loadImg();
            }
        }, 1500);
    }


    public boolean setField(TreeNode node) {
		return true;
	}


    public boolean updateField(TreeNode node)
    {
		TreeNode vi = _node.node("visibile");
        final String field = _node.get("field");
        // When the current uid differs from the one loaded, the default image is shown and _load
        // is set to 1; because now minus 1 is far above 3000, the check below fetches the new
        // avatar in the same call.
        if (! UtilsField.uid().equals(_uid))
        {
            _load = 1;
            _view.setImageBitmap( AssetsUtil.getImageFromAssetsFile(_view.getContext(), _simg) );
        }
        long du = System.currentTimeMillis() - _load;
        // A _load of 0 means done. A timestamp less than 3000 ms old, from construction or the
        // last tap, holds off the fetch.
        if (du > 3000 && _load > 0)
        {
            loadImg();
        }
		return true;
    }

    public String getLabel()
    {
		return null;
    }
    public boolean verify()
	{
		return false;
	}
}
