/*
 * Builds an image button that can be dragged sideways up to a configured offset, and fires the
 * node's action once per drag when that offset is reached. create computes the geometry, scales
 * the offset with the parent's getX and keeps the resting left margin in _il. The touch listener
 * moves the shared layout params pp and snaps back on any other event. updateField shows or hides
 * the button from a visibility table keyed by the field value. onResize rebuilds pp and _il, and
 * the listener then works with the new values.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImSlide extends IViewCreator {
	ImageButton _view;
	TreeNode _node;
	/**
	 * Drag limit in pixels once create has scaled it; positive drags right, negative drags left,
	 * and 0 disables moving.
	 */
	int _off = 0;
	/**
	 * Resting left margin that the button returns to when the touch ends.
	 */
	int _il = 0;
	int _idx;
	String _imgNor;
	String _imgSel;

	/**
	 * Raw screen x at touch down; every move is measured from it.
	 */
	private float pos_x = 0;
	/**
	 * Shared by onResize and the touch listener, which edits its leftMargin in place.
	 */
	RelativeLayout.LayoutParams pp;

	@Override
	public void onResize() {
		MyRelativeLayout p = _parent;
		TreeNode n = _node;

		float w_c = n.getFloat("width");
		float h_c = n.getFloat("height");

		// Any size under 0.001 comes from the edges: top 20 and bottom 60 give a height of 40.
		if (w_c < 0.001) {
			w_c = n.getFloat("right") - n.getFloat("left");
		}
		if (h_c < 0.001) {
			h_c = n.getFloat("bottom") - n.getFloat("top");
		}

		float x = p.getX(n.getFloat("left"), w_c, h_c);
		float w = p.getW(w_c, w_c, h_c);
		float y = p.getY(n.getFloat("top"), w, w_c, h_c);
		float h = p.getH(h_c, w, w_c, h_c);

		pp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pp.leftMargin = (int) x;
		pp.topMargin = (int) y;
		pp.width = (int) w;
		pp.height = (int) h;

		// _il follows the new margin so drags and the snap-back use the resized position.
		_il = pp.leftMargin;

		_view.setLayoutParams(pp);
	}

	/**
	 * Becomes 1 once the action has fired in the current drag; it is reset at touch down, so each
	 * drag fires at most once.
	 */
	int _send = 0;

	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rc, float scale) {
		super.create(idx, parent, node, rc, scale);
		_idx = idx;
		_node = node;
		_view = new ImageButton(parent.getContext());
		_gv = _view;

		_off = _node.getInt("offset");

		float w_c = _node.getFloat("width");
		float h_c = _node.getFloat("height");

		if (w_c < 0.001) {
			w_c = node.getFloat("right") - node.getFloat("left");
		}
		if (h_c < 0.001) {
			h_c = node.getFloat("bottom") - _node.getFloat("top");
		}

		float x = parent.getX(_node.getFloat("left"), w_c, h_c);
		float w = parent.getW(w_c, w_c, h_c);
		// Scaled by the same getX as left, so the offset is in the same units as the margin.
		_off = (int) parent.getX(_off, w_c, h_c);
		float y = parent.getY(_node.getFloat("top"), w, w_c, h_c);
		float h = parent.getH(h_c, w, w_c, h_c);

		pp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pp.leftMargin = (int) x;
		pp.topMargin = (int) y;
		pp.width = (int) w;
		pp.height = (int) h;

		_il = pp.leftMargin;

		_imgNor = _node.get("status.normal");
		_imgSel = _node.get("status.selected");
		float alpha = _node.getFloat("status.alpha");

		// The button starts hidden unless visibile.default is 1.
		if (!node.get("visibile.default").equals("1")) {
			_view.setVisibility(View.GONE);
		}
		_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));

		// Names starting with @ are loaded as a resource and get no drag listener.
		if (!_imgNor.isEmpty() && _imgNor.charAt(0) == '@') {
			_view.setBackgroundResource(ResUtil.getDraw(_imgNor));
		} else {
			_view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent et) {
					if (et.getAction() == MotionEvent.ACTION_DOWN
							|| et.getAction() == MotionEvent.ACTION_BUTTON_PRESS
							|| et.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
						_send = 0;
						pos_x = et.getRawX();
						if (!_imgSel.isEmpty()) {
							_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgSel));
						}
					} else if (et.getAction() == MotionEvent.ACTION_MOVE) {
						// With _off 80 and the finger 120 px to the right, x is clamped to 80, the
						// margin becomes _il + 80 and the action fires once.
						float x = et.getRawX() - pos_x;
						if (_off > 0) {
							if (x > _off) {
								x = _off;
								if (_send == 0) {
									_send = 1;
									if (_node.has("action")) {
										CmdHelper.viewAction(_idx, _node, null, _trans);
									}
								}
							}
							pp.leftMargin = (int) (_il + x);
							_view.setLayoutParams(pp);
						} else if (_off < 0) {
							if (x < _off) {
								x = _off;
								if (_send == 0) {
									_send = 1;
									if (_node.has("action")) {
										CmdHelper.viewAction(_idx, _node, null, _trans);
									}
								}
							}
							pp.leftMargin = (int) (_il + x);
							_view.setLayoutParams(pp);
						}
					} else {
						// Any other action, such as up or cancel, returns the button to _il and
						// shows the normal image.
						pp.leftMargin = _il;
						_view.setLayoutParams(pp);
						_view.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_view.getContext(), _imgNor));
					}
					// Returning false passes the event on to the button's own touch handling.
					return false;
				}
			});
		}

		_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Only an alpha above 0.0001 is applied, so 0 keeps the default opacity.
		if (alpha > 0.0001) {
			_view.setAlpha(alpha);
		}
		parent.addView(_view, pp);
		return 0;
	}

	@Override
	public boolean updateField(TreeNode uv) {
		TreeNode node = _node.node("visibile");
		String field = _node.get("field");
		if (!field.isEmpty()) {
			String vi;
			// An empty value looks up visibile.empty when that entry is set, otherwise default; a
			// value with an empty entry also falls back to default. Only 1 or true, in any case,
			// shows the button.
			String v = uv.get(field);
			if (v.isEmpty()) {
				if (!node.get("empty").isEmpty()) {
					vi = "empty";
				} else {
					vi = "default";
				}
			} else {
				vi = v;
			}
			v = node.get(vi);
			if (v.isEmpty()) {
				v = node.get("default");
			}
			if (v.equals("1") || v.equalsIgnoreCase("true")) {
				if (_view.getVisibility() != View.VISIBLE) {
					_view.setVisibility(View.VISIBLE);
				}
			} else {
				if (_view.getVisibility() != View.GONE) {
					_view.setVisibility(View.GONE);
				}
			}
		}
		return true;
	}

	@Override
	public boolean setField(TreeNode uv) {
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}

}
