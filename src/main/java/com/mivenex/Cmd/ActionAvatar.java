package com.mivenex.Cmd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;

import java.io.File;

/**
 * Takes a new avatar: "mode" camera takes a photo into ConfigActivity._avatarPath (through the
 * app's FileProvider, authority &lt;package&gt;.fileprovider), album picks an image, and when unset
 * the user chooses (lang.avatar.camera / lang.avatar.album). MainActivity then crops it (request
 * 202) and uploads it (SendAvatar, actions.file.205201). The run ends once the camera or the
 * album is open; 1 when the camera may not be used yet (its permission is asked for).
 */
public class ActionAvatar implements IAction {
	@Override
	public int execute(TreeNode cfg, TreeNode params, int vid, final int slot) {
		final MainActivity act = ConfigActivity._mainActivity;
		String mode = cfg.get("mode");
		if (!mode.isEmpty())
			return CmdHelper.sendMessage(slot, open(act, mode.equals("camera")), new TreeNode(), true);
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String[] items = {Lang.get("lang.avatar.camera"), Lang.get("lang.avatar.album")};
				new AlertDialog.Builder(act).setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						CmdHelper.sendMessage(slot, open(act, which == 0), new TreeNode(), true);
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						CmdHelper.sendMessage(slot, 1, new TreeNode(), true);
					}
				}).show();
			}
		});
		return 0;
	}

	// Starts the camera (request 200) or the album (request 201); 0 when started.
	static int open(MainActivity act, boolean camera) {
		if (!camera) {
			Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			pick.setType("image/*");
			act.startActivityForResult(pick, ConfigActivity.REQUEST_PICK);
			return 0;
		}
		if (!Utils.canCamera())
			return 1;
		ConfigActivity._avatarPath = new File(act.getCacheDir(), "avatar.jpg");
		Intent shot = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		shot.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider.getUriForFile(act, act.getPackageName() + ".fileprovider", ConfigActivity._avatarPath));
		shot.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		act.startActivityForResult(shot, ConfigActivity.REQUEST_CAPTURE);
		return 0;
	}
}
