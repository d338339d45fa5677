package com.mivenex.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * dp/px conversion, colour text and background layers.
 *
 * A layer node: "color" the fill (RRGGBB or AARRGGBB), "color_end" a top-to-bottom gradient end,
 * "radius" the corner radius in dp, "border.width" (dp) and "border.color" the outline, and
 * "press.color" the pressed fill (default: the fill darkened).
 */
public class DensityUtil {
	public static int dip2px(Context ctx, float dp) {
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static float px2dip(Context ctx, float px) {
		return px / ctx.getResources().getDisplayMetrics().density;
	}

	// The value of 6 or 8 hex digits ('#' allowed), or -1 for anything else.
	private static long hex(String color) {
		if (color == null)
			return -1;
		if (color.startsWith("#"))
			color = color.substring(1);
		if (color.length() != 6 && color.length() != 8)
			return -1;
		try {
			return Long.parseLong(color, 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * An opaque colour from "RRGGBB"; black for text that is not a colour.
	 */
	public static int getRgb(String color) {
		long v = hex(color);
		return v < 0 ? Color.BLACK : (int) (0xFF000000L | (v & 0xFFFFFFL));
	}

	/**
	 * A colour from "AARRGGBB" or, opaque, "RRGGBB"; transparent for text that is not a colour.
	 */
	public static int getArgb(String color) {
		long v = hex(color);
		if (v < 0)
			return Color.TRANSPARENT;
		return color.replace("#", "").length() == 6 ? (int) (0xFF000000L | v) : (int) v;
	}

	private static Drawable shape(TreeNode layer, int fill) {
		GradientDrawable d;
		if (layer.get("color_end").isEmpty()) {
			d = new GradientDrawable();
			d.setColor(fill);
		} else {
			d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[]{fill, getArgb(layer.get("color_end"))});
		}
		Context ctx = MyApplication.getInstance();
		d.setCornerRadius(dip2px(ctx, layer.getFloat("radius")));
		if (layer.getFloat("border.width") > 0)
			d.setStroke(dip2px(ctx, layer.getFloat("border.width")), getArgb(layer.get("border.color")));
		return d;
	}

	/**
	 * The normal look of a layer: a plain or gradient shape.
	 */
	public static Drawable getLayer(TreeNode layer) {
		return shape(layer, getArgb(layer.get("color")));
	}

	/**
	 * The pressed look: press.color, or the fill darkened by a fifth.
	 */
	public static Drawable getLayerPress(TreeNode layer) {
		if (!layer.get("press.color").isEmpty())
			return shape(layer, getArgb(layer.get("press.color")));
		int c = getArgb(layer.get("color"));
		return shape(layer, Color.argb(Color.alpha(c), Color.red(c) * 4 / 5, Color.green(c) * 4 / 5, Color.blue(c) * 4 / 5));
	}

	/**
	 * The normal look that shows the pressed look while pressed.
	 */
	public static Drawable getLayerStatus(TreeNode layer) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_pressed}, getLayerPress(layer));
		d.addState(new int[0], getLayer(layer));
		return d;
	}

	/**
	 * The navigation bar height in px, 0 when it takes no room.
	 */
	public static int getBottomStatusHeight(Activity act) {
		return ScreenUtil.getNavigationBarHeightIfRoom(act);
	}
}
