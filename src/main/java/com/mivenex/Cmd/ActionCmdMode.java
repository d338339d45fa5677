package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * A command whose transport follows the app mode: BLE to the car key in offline BT mode
 * (UtilsField.btOffline), otherwise the server's command link.
 */
public class ActionCmdMode extends ActionCmd {
	@Override
	protected int send(String code, TreeNode body, int slot) {
		if (UtilsField.btOffline())
			return ActionCmdBt.sendBle(code, body, slot);
		return super.send(code, body, slot);
	}
}
