package com.mivenex.Cmd;

import android.net.Uri;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.FileSelectUtils;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lets the user pick a file of MIME type "mime" (any when unset). Its content goes Base64-encoded
 * into the swap store under "context" (as the avatar upload does) and its Uri under "file", and
 * the run ends with 0; a pick without a readable file ends it with 1.
 */
public class ActionMngGetFile implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, final int slot) {
		final ConfigActivity act = ConfigActivity.topActivity();
		String mime = cfg.get("mime");
		FileSelectUtils.select(act, mime.isEmpty() ? "*/*" : mime, new FileSelectUtils.Call() {
			@Override
			public void onFileSelect(Uri uri) {
				int code = 1;
				if (uri != null) {
					try {
						InputStream in = act.getContentResolver().openInputStream(uri);
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] b = new byte[4096];
						for (int n; (n = in.read(b)) > 0; )
							out.write(b, 0, n);
						in.close();
						UtilsApp.gsSwap().set("context", Base64Encoder.encode(out.toByteArray()));
						UtilsApp.gsSwap().set("file", uri.toString());
						code = 0;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				CmdHelper.sendMessage(slot, code, new TreeNode(), true);
			}
		});
		return 0;
	}
}
