/*
 * Builds one image view from a config node and animates it through numbered asset images, cycling
 * frames on a java.util.Timer whose task posts each frame change to the UI thread of
 * ConfigActivity.topActivity(). create reads the geometry, delay and image lists, then starts the
 * timer. updateField decides from the incoming values whether the view is shown, whether the cycle
 * runs (_run) and, in lohi mode, whether the hi list is used. flashing sets a tick count in _loop
 * and restarts the timer. When that count is spent and nothing runs, the task restores the earlier
 * visibility and cancels itself.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CreatorAbsImLstAmi extends IViewCreator {
	/**
	 * Set by startTimer and cleared by stopTimer; startTimer does nothing while it is set, so a
	 * restart needs stopTimer first, as flashing does.
	 */
	Timer timer;

	ImageView _image;
	/**
	 * Frame index stepped by frameHandler; the timer task keeps its own index in _ppos.
	 */
	int _pos;
	TreeNode _node;
	TreeNode _imgs;
	int _delay;
	String _hidden_field;
	/**
	 * Remaining timer ticks, decremented on the timer thread: flashing sets it to n, a running
	 * state to 999999999 and a stopped state to 0.
	 */
	int _loop;
	String _simg;
	ArrayList<String> _imglst;
	/**
	 * Frames used when mode is 1, filled only in lohi mode.
	 */
	ArrayList<String> _imgHi;
	boolean _run = false;
	/**
	 * 1 selects _imgHi and 0 selects _imglst; only updateField in lohi mode changes it.
	 */
	int mode = 0;
	/**
	 * Visibility before flashing, so the last tick can put it back.
	 */
	boolean wasVisible;
	Rect _rc;

	Handler frameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Each message advances one frame and wraps at the end: with 3 images _pos goes 1, 2,
			// 0. The size check keeps get from failing on an empty list.
			_pos += 1;
			if (_pos >= _imglst.size()) {
				_pos = 0;
			}
			if (_imglst.size() > 0) {
				_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_pos)));
			}
		}
	};

	@Override
	public void onResize() {
		MyRelativeLayout p = _parent;
		TreeNode n = _node;

		float w_c = n.getFloat("width");
		float h_c = n.getFloat("height");

		// A size under 0.001 counts as unset and is taken from the edges. For example, left 10 and
		// right 50 give a width of 40. -1 takes the size from the rc given to create, as there.
		if (w_c != -1 && w_c < 0.001) {
			w_c = n.getFloat("right") - n.getFloat("left");
		}
		if (h_c != -1 && h_c < 0.001) {
			h_c = n.getFloat("bottom") - n.getFloat("top");
		}

		float x = p.getX(n.getFloat("left"), w_c, h_c);
		float w = (w_c == -1) ? (_rc.width()) : (p.getW(w_c, w_c, h_c));
		// y and h take the resolved width w, so w has to be computed first.
		float y = p.getY(n.getFloat("top"), w, w_c, h_c);
		float h = (h_c == -1) ? (_rc.height()) : (p.getH(h_c, w, w_c, h_c));

		RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pp.leftMargin = (int) x;
		pp.topMargin = (int) y;
		pp.width = (int) w;
		pp.height = (int) h;

		_image.setLayoutParams(pp);
	}


	@Override
	public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rc, float scale) {
		super.create(idx, parent, node, rc, scale);

		_parent = parent;
		_node = node;
		// A copy is kept because onResize needs the rc size again for a -1 width or height.
		_rc = new Rect(rc);
		_image = new ImageView(parent.getContext());

		float w_c = _node.getFloat("width");
		float h_c = _node.getFloat("height");

		if (w_c != -1) {
			if (w_c < 0.001) {
				w_c = node.getFloat("right") - node.getFloat("left");
			}
		}
		if (h_c != -1) {
			if (h_c < 0.001) {
				h_c = node.getFloat("bottom") - _node.getFloat("top");
			}
		}

		float x = parent.getX(_node.getFloat("left"), w_c, h_c);
		float w = (w_c == -1) ? (rc.width()) : (parent.getW(w_c, w_c, h_c));
		float y = parent.getY(_node.getFloat("top"), w, w_c, h_c);
		float h = (h_c == -1) ? (rc.height()) : (parent.getH(h_c, w, w_c, h_c));

		RelativeLayout.LayoutParams pp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pp.leftMargin = (int) x;
		pp.topMargin = (int) y;
		pp.width = (int) w;
		pp.height = (int) h;

		_delay = node.getInt("delay");
		_simg = node.get("image");
		_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(parent.getContext(), _simg));

		_image.setVisibility(View.GONE);
		// Visibility is driven by visibile.field, or by field when that key is empty; with both
		// empty, updateField skips the visibility part.
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty()) {
			_hidden_field = node.get("field");
		}
		// A delay under 100 ms is raised to 100, so 0 becomes 100 and the timer never ticks faster
		// than that.
		if (_delay < 100) {
			_delay = 100;
		}
		_imglst = new ArrayList<String>();
		_imgHi = new ArrayList<String>();
		// Names are read from keys numbered from 1 up to the first empty one: image1, image2 and
		// an empty image3 give two frames, and a gap ends the list early.
		if (_node.get("mode").equals("lohi")) {
			for (int i = 0; true; i++) {
				String n = "lo.image" + (i + 1);
				String p = _node.get(n);
				if (p.isEmpty()) {
					break;
				}
				_imglst.add(p);
			}
			for (int i = 0; true; i++) {
				String n = "hi.image" + (i + 1);
				String p = _node.get(n);
				if (p.isEmpty()) {
					break;
				}
				_imgHi.add(p);
			}
		} else {
			for (int i = 0; true; i++) {
				String n = "image" + (i + 1);
				String p = _node.get(n);
				if (p.isEmpty()) {
					break;
				}
				_imglst.add(p);
			}
		}

		_image.setVisibility(View.GONE);

		// With _loop 0 and _run false at this point, the first tick cancels the task and, unless
		// visibile.default is 1, keeps the view hidden.
		startTimer();
		parent.addView(_image, pp);

		return 0;
	}

	@Override
	public boolean updateField(TreeNode uv) {
		TreeNode node = _node.node("visibile");
		String field = _node.get("field");
		// The value of _hidden_field picks an entry under visibile; an empty value or entry falls
		// back to default, and only 1 or true shows the view.
		if (!_hidden_field.isEmpty()) {
			String f = uv.get(_hidden_field);
			if (f.isEmpty()) {
				f = "default";
			}
			String vi = node.get(f);
			if (vi.isEmpty()) {
				vi = node.get("default");
			}
			if (vi.equals("1") || vi.equals("true")) {
				TreeNode run = _node.node("run");
				// The run key comes from field; an empty or 0 value falls back to field2, then to
				// default. For example field 0 and field2 2 look up run.2, then run.default if
				// that entry is empty.
				String rv = uv.get(field);
				if (rv.isEmpty() || rv.equals("0")) {
					if (!_node.get("field2").isEmpty()) {
						rv = uv.get(_node.get("field2"));
						if (rv.isEmpty()) {
							rv = "default";
						}
					} else {
						rv = "default";
					}
				}
				String r = run.get(rv);
				if (r.isEmpty()) {
					r = run.get("default");
				}
				if (r.equals("1") || r.equals("true")) {
					if (_image.getVisibility() == View.GONE) {
						_image.setVisibility(View.VISIBLE);
					}
					// A large count keeps the timer task in its drawing branch while running.
					_loop = 999999999;
					// The first frame is set only on the switch into running; later calls keep the
					// current position.
					if (!_run) {
						_run = true;
						_pos = 0;
						if (_imglst.size() > 0) {
							_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(0)));
						}
					}
					_parent.start(frameHandler, _delay);
				} else {
					if (_image.getVisibility() == View.GONE) {
						_image.setVisibility(View.VISIBLE);
					}
					// Stopping shows the still image _simg and zeroes _loop, so the timer task
					// cancels itself on its next tick.
					_parent.stop();
					_run = false;
					_loop = 0;
					_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _simg));
				}
			} else {
				if (_image.getVisibility() == View.VISIBLE) {
					_image.setVisibility(View.GONE);
				}
				_run = false;
			}
		}
		// The field value picks the list: below level gives mode 0, at or above gives mode 1. With
		// level 50, 49.9 gives 0 and 50 gives 1.
		if (_node.get("mode").equals("lohi")) {
			float lvl = _node.getFloat("level");
			float fv = uv.getFloat(field);
			if (fv < lvl) {
				mode = 0;
			} else {
				mode = 1;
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

	@Override
	public void flashing(int n, int d) {
		if (_image.getVisibility() == View.VISIBLE) {
			wasVisible = true;
		} else {
			_image.setVisibility(View.VISIBLE);
			wasVisible = false;
		}
		_loop = n;
		_delay = d;
		stopTimer();
		startTimer();
	}

	@Override
	public void viewDidAppear() {
		startTimer();
	}

	@Override
	public void viewDidDisappear() {
		stopTimer();
	}

	Handler hCall = new Handler(Looper.getMainLooper());
	int _ppos = 0;
	String _sbg = "";

	/**
	 * Synchronized so the null check and creation of timer cannot interleave with stopTimer. The
	 * task runs every _delay ms, the first time after _delay ms, until the flash count is spent;
	 * nothing happens while a timer already exists.
	 */
	public synchronized void startTimer() {
		if (timer == null && _delay > 0) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					int oldPos = _ppos;
					_loop--;
					_ppos += 1;
					// With the count spent and no animation running, this run restores the
					// visibility and is the last.
					if (_loop <= 0 && !_run)
						cancel();
					// _ppos wraps against the list of the current mode; an empty list ends the
					// tick before anything is posted.
					if (mode == 1) {
						if (_ppos >= _imgHi.size()) {
							_ppos = 0;
						}
						if (_imgHi.isEmpty()) {
							return;
						}
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again on the UI thread because _loop, _run and mode can
								// change between posting and running. When both are spent, a view
								// visible before is shown, otherwise hidden unless
								// visibile.default is 1.
								if (_loop > 0 || _run) {
									if (mode == 1) {
										_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imgHi.get(_ppos)));
									} else {
										_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_ppos)));
									}
								} else {
									if (wasVisible) {
										_image.setVisibility(View.VISIBLE);
									} else {
										if (_node.get("visibile.default").equals("1") == false) {
											_image.setVisibility(View.GONE);
										}
									}
								}
							}
						});
					} else {
						if (_ppos >= _imglst.size()) {
							_ppos = 0;
						}
						if (_imglst.isEmpty()) {
							return;
						}
						ConfigActivity.topActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (_loop > 0 || _run) {
									if (mode == 1) {
										_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imgHi.get(_ppos)));
									} else {
										_image.setBackgroundDrawable(AssetsUtil.getImageDrawableFromAssetsFile(_parent.getContext(), _imglst.get(_ppos)));
									}
								} else {
									if (wasVisible) {
										_image.setVisibility(View.VISIBLE);
									} else {
										if (_node.get("visibile.default").equals("1") == false) {
											_image.setVisibility(View.GONE);
										}
									}
								}
							}
						});
					}
				}
			}, _delay, _delay);
		}
	}

	/**
	 * Synchronized with startTimer so a timer is never created and dropped at the same time.
	 */
	public synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
