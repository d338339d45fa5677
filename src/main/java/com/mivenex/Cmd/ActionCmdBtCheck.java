package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ble.BluetoothControl;

/**
 * A command that goes to the car key over BLE while the key is connected and falls back to the
 * server's command link otherwise.
 */
public class ActionCmdBtCheck extends ActionCmd {
	@Override
	protected int send(String code, TreeNode body, int slot) {
		if (BluetoothControl.isConnected())
			return ActionCmdBt.sendBle(code, body, slot);
		return super.send(code, body, slot);
	}
}
