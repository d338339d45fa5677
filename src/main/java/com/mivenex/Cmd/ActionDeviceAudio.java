package com.mivenex.Cmd;

import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;

/**
 * Plays the raw sound "sound" "count" times (once when unset).
 */
public class ActionDeviceAudio implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, int slot) {
		int count = cfg.getInt("count");
		MediaUtil.onMP(cfg.get("sound"), MyApplication.getInstance(), count > 0 ? count : 1);
		return CmdHelper.sendMessage(slot, 0, new TreeNode(), true);
	}
}
