package com.mivenex.Cmd;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.TreeNode;

/**
 * Pushes the page as "controller" does, fading it in instead of sliding it.
 */
public class ActionAlphaControler extends ActionControler {
	@Override
	protected ConfigController show(String name, TreeNode page, String trans) {
		ConfigController c = super.show(name, page, trans);
		if (c != null)
			c.startAnimation(ConfigActivity.getShowAlphaAnimation());
		return c;
	}
}
