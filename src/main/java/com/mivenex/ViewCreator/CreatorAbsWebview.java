/*
 * Builds a WebView for one config node, places it inside a MyRelativeLayout, and loads a page. The
 * address comes from the node, or, when the node's url is "swap", from a one-shot value in the
 * swap store. create must run first: it stores the node and the WebView that onResize, updateField
 * and getView later use, and it hands the WebView to the top ConfigActivity. Certificate errors
 * are answered by a dialog, and updateField shows or hides the view from the node's "visibile"
 * map.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.http.SslError;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsWebview extends IViewCreator {
	int _idx;
	/**
	 * Kept from create so onResize and updateField can reread layout keys and the visibility map
	 * later.
	 */
	TreeNode _node;
	protected WebView _webview;
	Rect _rect;

	@Override
	public void onResize() {
		MyRelativeLayout parent = _parent;

		// Recomputes the same box as create from the node alone; a top margin that create replaced
		// with rect.top under hasspace is not kept here.
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
	    // A width near zero is derived from the edges, e.g. left 10 and right 110 give w = 100;
	    // height is derived the same way from top and bottom.
	    if (w < 0.001) w = _node.getFloat("right") - _node.getFloat("left");
	    if (h < 0.001) h = _node.getFloat("bottom") - _node.getFloat("top");

	    float x = parent.getX(_node.getFloat("left"), w, h);
	    float rw = parent.getW(w, w, h);
	    // The y and height conversions take the converted width rw, so the x and width pair must
	    // be computed first.
	    float y = parent.getY(_node.getFloat("top"), rw, w, h);
	    float rh = parent.getH(h, rw, w, h);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int)x;
	    lp.topMargin = (int)y;
	    lp.width = (int)rw;
	    lp.height = (int)rh;
	    _webview.setLayoutParams(lp);
	}

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float rate) {
		super.create(idx, parent, node, rect, rate);
		
		_rect = new Rect();
		
		_idx = idx;
		_node = node;

		_webview = new MyWebView(ConfigActivity.topActivity());
		
		float w = _node.getFloat("width");
		float h = _node.getFloat("height");
	    if (w < 0.001) w = node.getFloat("right") - node.getFloat("left");
	    if (h < 0.001) h = node.getFloat("bottom") - _node.getFloat("top");
	    
	    float x = parent.getX(_node.getFloat("left"), w, h);
	    float rw = parent.getW(w, w, h);
	    float y = parent.getY(_node.getFloat("top"), rw, w, h);
	    float rh = parent.getH(h, rw, w, h);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = (int)x;
	    lp.topMargin = (int)y;
	    lp.width = (int)rw;
	    lp.height = (int)rh;
	    
	    ConfigActivity act = ConfigActivity.topActivity();
	    // The top activity keeps a reference to this WebView, so it stays reachable from there
	    // after create returns.
	    act._webview = _webview;
	    _webview.setWebViewClient(new WebViewClient() {
	    	@Override
	    	public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

		        AlertDialog.Builder builder = new AlertDialog.Builder(ConfigActivity.topActivity());
		        String message = "A generic error occurred";
		        // Any primary error not listed keeps the generic text; the closing question is
		        // appended in every case.
		        switch (error.getPrimaryError()) {
					case SslError.SSL_UNTRUSTED:
						message = "The certificate authority is not trusted.";
						break;
					case SslError.SSL_EXPIRED:
						message = "The certificate has expired.";
						break;
					case SslError.SSL_IDMISMATCH:
						message = "The certificate Hostname mismatch.";
						break;
					case SslError.SSL_NOTYETVALID:
						message = "The certificate is not yet valid.";
						break;
					case SslError.SSL_DATE_INVALID:
						message = "The date of the certificate is invalid";
						break;
				}
				message += " Do you want to continue anyway?";
		        builder.setTitle("SSL Certificate Error");
		        builder.setMessage(message);
		        builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	// The handler waits for one of the two buttons: continue proceeds with the
		            	// load, cancel stops it.
		            	handler.proceed();
		            }
		        });
		        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	handler.cancel();
		            }
		        });
		        final AlertDialog dialog = builder.create();
		        dialog.show();
	    	}
	    });

	    final WebSettings webSettings = _webview.getSettings();
	    webSettings.setJavaScriptEnabled(true);
	    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);  
	    webSettings.setDomStorageEnabled(true);
	    webSettings.setDefaultTextEncodingName("utf-8");
	    webSettings.setLoadsImagesAutomatically(true);
	    webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

	    String url = "";
	    boolean is_swap = _node.get("url").equals("swap");
	    if (is_swap) {
		    // The stored address is used once: it is cleared right after reading so the next swap
		    // page does not load it again.
		    if (!UtilsApp.gsSwap().get("web.loadurl").isEmpty()) {
		    	url = UtilsApp.gsSwap().get("web.loadurl");
		    	UtilsApp.gsSwap().set("web.loadurl", "");
		    	UtilsApp.gsSwap().get("web.title");
		    	if (url.length() > 4 && !url.substring(0, 4).equals("http")) url = "https://" + url;
		    } else {
		    	// With no stored address the controller is popped and url stays empty, yet the
		    	// load below still runs with just the query string.
		    	ControllerHelper.popControler(true);	    	
		    }
	    }
	    else {
	    	url = _node.get("url");
	    }

    	// Four identity values are appended after a literal "?" whatever the url holds, including
    	// the empty swap case.
    	_webview.loadUrl(
        		url + 
        		"?uid=" + UtilsField.uid() + 
        		"&rid=" + UtilsApp.gsRuntime().get("runtime.rid") + 
        		"&iid=" + UtilsApp.gsRuntime().get("runtime.iid") + 
        		"&ssk=" + UtilsField.ssk());

	    // The activity is exposed to page scripts as "wx" whenever the url does not start with
	    // "http:", which includes https addresses and the empty swap case.
	    if (!url.startsWith("http:")) _webview.addJavascriptInterface(ConfigActivity.topActivity(), "wx");
    	
	    // With hasspace 1 the view is pinned to rect.top and its height is returned so the caller
	    // can move down by it; otherwise 0 is returned and the node's own top is kept.
	    if (_node.get("hasspace").equals("1")) {
			lp.topMargin = rect.top;
		    parent.addView(_webview, lp);
			return lp.height;
		}
		parent.addView(_webview, lp);

		return 0;
	}
	
	public class MyWebView extends WebView {
		public MyWebView(Context context) {
			super(context);
			// The Safe Browsing setting is only called on API 26 and above, hence the version
			// check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				getSettings().setSafeBrowsingEnabled(false);
			}
		}
	}
	
	// 更新field：update command
	@Override
	public boolean updateField(TreeNode pnode) {
		// Before create runs there is no view to change, so the update reports success without
		// doing anything.
		if (_webview == null) return true;

		TreeNode node = _node.node("visibile");
		String field = _node.get("field");
		String mapv = null;
		// The value comes from the named field of pnode, or from the node's binding when no field
		// is set; with neither, visibility is left as it is.
		if (!field.isEmpty()) { 
			mapv = pnode.get(field);
		}
		else if (ViewHelper.hasBind(_node)) {
			mapv = ViewHelper.getBind(_node);
		}
		
		if (mapv != null) {
			if (mapv.isEmpty()) {
				// An empty value maps to the "empty" key only when the map defines one, else to
				// "default"; e.g. {empty:"0", default:"1"} with value "" hides the view.
				mapv = node.get("empty").isEmpty() ? "default" : "empty";
			}

			String cfg = node.get(mapv);
			if (cfg.isEmpty()) cfg = node.get("default");
			// Only "1" or "true" in any case shows the view; any other setting, including a
			// missing default, sets it GONE, and the checks avoid redundant visibility calls.
			if (cfg.equals("1") || cfg.equalsIgnoreCase("true")) {
				if (_webview.getVisibility() != View.VISIBLE) _webview.setVisibility(View.VISIBLE);
			} else {
				if (_webview.getVisibility() != View.GONE) _webview.setVisibility(View.GONE);
			}
			
		}
		return true;
	}

	@Override
	public View getView() {
		return _webview;
	}

	@Override
	public String getLabel() {
		return "";
	}

	@Override
	public boolean setField(TreeNode node) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

}
