package com.mivenex.Utils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A tree of String values addressed by dotted paths: "sys_head.code" is child "code" of child
 * "sys_head". Empty segments are ignored, so ".a..b" is "a.b" and "" is this node. Children are
 * kept sorted by key, which is the order enumerator and toJson give. A missing path reads as ""
 * (0 for the numeric getters), and node() creates the path and returns the live child.
 * All trees share one lock, because the same trees are used from the UI, timer and network
 * threads, and copy() reads one tree while writing another.
 */
public class TreeNode {
	private static final Object LOCK = new Object();

	// null while no value was set; "" is a value (toJson writes it as "").
	String _value;
	final TreeMap<String, TreeNode> _children = new TreeMap<String, TreeNode>();

	public TreeNode() {
	}

	private static String[] split(String path) {
		return path.split("\\.");
	}

	// The node at path, or null when missing; creates the missing nodes when create is true.
	private TreeNode find(String path, boolean create) {
		TreeNode n = this;
		for (String seg : split(path)) {
			if (seg.isEmpty()) continue;
			TreeNode c = n._children.get(seg);
			if (c == null) {
				if (!create) return null;
				c = new TreeNode();
				n._children.put(seg, c);
			}
			n = c;
		}
		return n;
	}

	public TreeNode node(String path) {
		synchronized (LOCK) {
			return find(path, true);
		}
	}

	/** The value at path, "" when missing, when it has none, or for the empty path. */
	public String get(String path) {
		synchronized (LOCK) {
			TreeNode n = find(path, false);
			if (n == null || n == this || n._value == null) return "";
			return n._value;
		}
	}

	/** Creates the path and sets its value; the empty path sets nothing. */
	public void set(String path, String value) {
		synchronized (LOCK) {
			TreeNode n = find(path, true);
			if (n != this) n._value = value;
		}
	}

	// The node's own value, for TreeJson (set("", v) sets nothing).
	void value(String v) {
		synchronized (LOCK) {
			_value = v;
		}
	}

	/** True only for a node that has a value or children, so an empty node() does not count. */
	public boolean has(String path) {
		synchronized (LOCK) {
			TreeNode n = find(path, false);
			return n != null && (n._value != null || !n._children.isEmpty());
		}
	}

	// Numbers are parsed from the text, fractional text truncates; empty or bad text gives 0.
	private double number(String path) {
		try {
			return Double.parseDouble(get(path).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getInt(String path) {
		return (int) getLong(path);
	}

	public long getLong(String path) {
		String s = get(path).trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return (long) number(path);
		}
	}

	public float getFloat(String path) {
		return (float) number(path);
	}

	public double getDouble(String path) {
		return number(path);
	}

	/**
	 * A snapshot of the direct child keys in key order, safe to iterate while the tree changes.
	 * Every caller passes a negative n, meaning all children.
	 */
	public Set<String> enumerator(int n) {
		synchronized (LOCK) {
			return new TreeSet<String>(_children.keySet());
		}
	}

	/** The number of direct children. */
	public int size() {
		synchronized (LOCK) {
			return _children.size();
		}
	}

	/** Removes the value and all children. */
	public void clear() {
		synchronized (LOCK) {
			_value = null;
			_children.clear();
		}
	}

	/** Removes the subtree at path; the empty path removes nothing. */
	public void erase(String path) {
		synchronized (LOCK) {
			TreeNode parent = this;
			String last = null;
			for (String seg : split(path)) {
				if (seg.isEmpty()) continue;
				if (last != null) {
					parent = parent._children.get(last);
					if (parent == null) return;
				}
				last = seg;
			}
			if (last != null) parent._children.remove(last);
		}
	}

	/**
	 * Deep-merges src into this node: its value (if any) and all its children, overwriting values
	 * that exist on both sides. Nothing is shared with src afterwards.
	 */
	public void copy(TreeNode src) {
		synchronized (LOCK) {
			merge(this, src.cloneTree());
		}
	}

	/** This node's content becomes a copy of src's: clear() then copy(src). */
	public void replace(TreeNode src) {
		synchronized (LOCK) {
			TreeNode c = src.cloneTree();
			clear();
			merge(this, c);
		}
	}

	// Cloning first keeps copy() safe when src is this node or one of its ancestors.
	private TreeNode cloneTree() {
		TreeNode c = new TreeNode();
		c._value = _value;
		for (Map.Entry<String, TreeNode> e : _children.entrySet())
			c._children.put(e.getKey(), e.getValue().cloneTree());
		return c;
	}

	private static void merge(TreeNode dst, TreeNode src) {
		if (src._value != null) dst._value = src._value;
		for (Map.Entry<String, TreeNode> e : src._children.entrySet()) {
			TreeNode d = dst._children.get(e.getKey());
			if (d == null) dst._children.put(e.getKey(), e.getValue());
			else merge(d, e.getValue());
		}
	}

	/**
	 * The JSON text of this subtree, byte for byte the same for the same tree (the request MAC
	 * signs it): no whitespace, keys in sorted order, one nested object per path segment, every
	 * value a JSON string. A node with children is an object; a node with only a value is its
	 * string; a node with neither is {}. A node with BOTH a value and children is an object whose
	 * own value is written under the key "" (first, as "" sorts first): "" is the path of the node
	 * itself, so TreeJson.parse reads it back into the same node.
	 */
	public String toJson() {
		StringBuilder sb = new StringBuilder();
		synchronized (LOCK) {
			write(sb, this);
		}
		return sb.toString();
	}

	private static void write(StringBuilder sb, TreeNode n) {
		if (n._children.isEmpty() && n._value != null) {
			quote(sb, n._value);
			return;
		}
		sb.append('{');
		boolean first = true;
		if (n._value != null) {
			quote(sb, "");
			sb.append(':');
			quote(sb, n._value);
			first = false;
		}
		for (Map.Entry<String, TreeNode> e : n._children.entrySet()) {
			if (!first) sb.append(',');
			first = false;
			quote(sb, e.getKey());
			sb.append(':');
			write(sb, e.getValue());
		}
		sb.append('}');
	}

	private static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
			}
		}
		sb.append('"');
	}
}
