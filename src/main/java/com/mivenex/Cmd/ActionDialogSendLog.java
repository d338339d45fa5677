package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Asks (lang "title", "msg"), then sends the app's recent log (the last 500 lines of its own
 * logcat) as field "log" with the node's "code" to the server.
 */
public class ActionDialogSendLog extends ActionCmdConfirm {
	@Override
	protected void prepare(TreeNode params) {
		StringBuilder log = new StringBuilder();
		try {
			Process p = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "500"});
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line; (line = in.readLine()) != null; )
				log.append(line).append('\n');
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		params.set("log", log.toString());
	}
}
