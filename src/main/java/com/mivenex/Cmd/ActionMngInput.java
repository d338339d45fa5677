package com.mivenex.Cmd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Asks for a text (lang "title", "msg"; it starts with the collected field "field"). OK puts it
 * into the swap store under "field", into the widget "id" of the calling view when set, and into
 * the reply body as "value"; the run ends with 0. Cancel ends it with 1.
 */
public class ActionMngInput implements IAction {
	@Override
	public int execute(final TreeNode cfg, final TreeNode params, final int vid, final int slot) {
		final Activity act = ConfigActivity.topActivity();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText text = new EditText(act);
				text.setText(params.get(cfg.get("field")));
				new AlertDialog.Builder(act)
						.setTitle(Lang.get(cfg.get("title")))
						.setMessage(Lang.get(cfg.get("msg")))
						.setView(text)
						.setCancelable(false)
						.setPositiveButton(Lang.get("lang.common.ok"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								String v = text.getText().toString();
								UtilsApp.gsSwap().set(cfg.get("field"), v);
								IViewCreator c = ViewHelper.getCreator(vid, cfg.get("id"));
								if (c != null)
									c.setField(v);
								TreeNode reply = new TreeNode();
								reply.set("body.value", v);
								CmdHelper.sendMessage(slot, 0, reply, true);
							}
						})
						.setNegativeButton(Lang.get("lang.common.cancel"), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface d, int which) {
								CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
							}
						})
						.show();
			}
		});
		return 0;
	}
}
