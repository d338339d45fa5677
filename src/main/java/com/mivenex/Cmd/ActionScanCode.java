package com.mivenex.Cmd;

import android.content.Intent;

import com.karics.library.zxing.android.CaptureActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Scans a code with the camera. The text read (ConfigActivity hands "codedContent" to the call
 * view) goes into the widget "id" of the calling view when set, into the swap store under "field"
 * when set, and into the reply body as "code"; the run then ends with 0. A cancelled scan
 * delivers nothing.
 */
public class ActionScanCode implements IAction {
	@Override
	public int execute(final TreeNode cfg, TreeNode params, final int vid, final int slot) {
		ConfigActivity act = ConfigActivity.topActivity();
		act.setCallView(new IViewCreator() {
			@Override
			public void setField(String code) {
				IViewCreator c = ViewHelper.getCreator(vid, cfg.get("id"));
				if (c != null)
					c.setField(code);
				UtilsApp.gsSwap().set(cfg.get("field"), code);
				TreeNode reply = new TreeNode();
				reply.set("body.code", code);
				CmdHelper.sendMessage(slot, 0, reply, true);
			}
		});
		act.startActivityForResult(new Intent(act, CaptureActivity.class), 0);
		return 0;
	}
}
