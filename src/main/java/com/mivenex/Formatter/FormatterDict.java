package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * "dict": a stored code shown as its entry in the dictionary format.dict (e.g. "dict.onoff"):
 * the entry <dict>.<code> of the language strings (Lang.getDict, which falls back to
 * <dict>.default there), else of the app config, else <dict>.default of the app config. An entry
 * may be a lang key. A code without an entry shows as it is, an empty one defval when it has no
 * entry. parser looks the code up by its shown text (the value itself when none matches).
 */
public class FormatterDict implements IFormatter {

	private static String entry(String dict, String code) {
		if (dict.isEmpty()) return "";
		String v = Lang.getDict(dict, code);
		if (v.isEmpty()) v = UtilsApp.gsAppCfg().get(dict + "." + code);
		if (v.isEmpty()) v = UtilsApp.gsAppCfg().get(dict + ".default");
		return v.isEmpty() ? "" : Lang.get(v);
	}

	@Override
	public String format(TreeNode node, TreeNode data, String value) {
		String v = entry(node.get("format.dict"), value);
		if (!v.isEmpty()) return v;
		return value.isEmpty() ? node.get("defval") : value;
	}

	@Override
	public String parser(TreeNode node, TreeNode data, String value) {
		String dict = node.get("format.dict");
		String k = code(Lang.gsLang._lang, dict, value);
		if (k == null) k = code(UtilsApp.gsAppCfg(), dict, value);
		return k == null ? value : k;
	}

	// The code in root's dictionary whose entry shows as text, or null.
	private static String code(TreeNode root, String dict, String text) {
		if (dict.isEmpty() || !root.has(dict)) return null;
		TreeNode d = root.node(dict);
		for (String k : d.enumerator(-1)) {
			if (k.equals("default")) continue;
			String v = d.get(k);
			if (text.equals(v) || text.equals(Lang.get(v))) return k;
		}
		return null;
	}
}
