package com.mivenex.Utils;

/**
 * Reads JSON text into a TreeNode, the inverse of TreeNode.toJson. Objects become child nodes
 * (a key is a path, so "" is the node itself), array items become children [000], [001], ...
 * (the three-digit upper-case hex index LoadXml uses, so key order is array order), strings,
 * numbers and booleans become String values in their text form, and null sets nothing.
 * Values are merged into root as they are read, so a syntax error (IllegalArgumentException)
 * leaves root partly filled. Empty text changes nothing.
 */
public class TreeJson {
	private final String _s;
	private int _pos;

	private TreeJson(String s) {
		_s = s;
	}

	public static void parse(TreeNode root, String json) {
		TreeJson p = new TreeJson(json);
		if (p.skip() < 0) return;
		p.read(root);
		if (p.skip() >= 0) throw p.error();
	}

	// Skips whitespace and returns the next character, or -1 at the end.
	private int skip() {
		while (_pos < _s.length() && Character.isWhitespace(_s.charAt(_pos))) _pos++;
		return _pos < _s.length() ? _s.charAt(_pos) : -1;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + _pos);
	}

	private void expect(char c) {
		if (skip() != c) throw error();
		_pos++;
	}

	private void read(TreeNode node) {
		int c = skip();
		if (c == '{') {
			_pos++;
			if (skip() == '}') { _pos++; return; }
			do {
				if (skip() != '"') throw error();
				String key = string();
				expect(':');
				read(node.node(key));
			} while (next(','));
			expect('}');
		} else if (c == '[') {
			_pos++;
			if (skip() == ']') { _pos++; return; }
			int i = 0;
			do {
				read(node.node(String.format("[%03X]", i++)));
			} while (next(','));
			expect(']');
		} else if (c == '"') {
			node.value(string());
		} else {
			int start = _pos;
			while (_pos < _s.length() && "{}[],:\"".indexOf(_s.charAt(_pos)) < 0
					&& !Character.isWhitespace(_s.charAt(_pos))) _pos++;
			String word = _s.substring(start, _pos);
			if (word.equals("null")) return;
			if (!word.equals("true") && !word.equals("false") && !word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?"))
				throw error();
			node.value(word);
		}
	}

	private boolean next(char c) {
		if (skip() != c) return false;
		_pos++;
		return true;
	}

	private String string() {
		StringBuilder sb = new StringBuilder();
		_pos++;
		while (true) {
			if (_pos >= _s.length()) throw error();
			char c = _s.charAt(_pos++);
			if (c == '"') return sb.toString();
			if (c != '\\') { sb.append(c); continue; }
			if (_pos >= _s.length()) throw error();
			c = _s.charAt(_pos++);
			switch (c) {
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'u':
					if (_pos + 4 > _s.length()) throw error();
					try {
						sb.append((char) Integer.parseInt(_s.substring(_pos, _pos + 4), 16));
					} catch (NumberFormatException e) {
						throw error();
					}
					_pos += 4;
					break;
				default: sb.append(c);
			}
		}
	}
}
