/*
 * Parses by recursive descent over one shared cursor p, and parse() throws if anything follows the
 * first value. Unlike standard JSON, any bare word up to a delimiter is kept as text, and an
 * unknown escape gives its own letter.
 */
package com.mivenex.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vehicle backend: the little JSON it needs. Objects are LinkedHashMaps, arrays
 * ArrayLists, every scalar its text (a String); null reads as "". write() quotes every scalar.
 */
final class Json {
	private final String s;
	private int p;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object o = j.value();
		if (j.skip() >= 0)
			throw new IllegalArgumentException("bad JSON at " + j.p);
		return o;
	}

	private int skip() {
		while (p < s.length() && Character.isWhitespace(s.charAt(p)))
			p++;
		return p < s.length() ? s.charAt(p) : -1;
	}

	private boolean eat(char c) {
		if (skip() != c)
			return false;
		p++;
		return true;
	}

	private Object value() {
		int c = skip();
		if (eat('{')) {
			Map<String, Object> m = new LinkedHashMap<>();
			if (eat('}'))
				return m;
			do {
				skip();
				String k = string();
				if (!eat(':'))
					throw new IllegalArgumentException("':' expected at " + p);
				m.put(k, value());
			} while (eat(','));
			if (!eat('}'))
				throw new IllegalArgumentException("'}' expected at " + p);
			return m;
		}
		if (eat('[')) {
			List<Object> l = new ArrayList<>();
			if (eat(']'))
				return l;
			do
				l.add(value());
			while (eat(','));
			if (!eat(']'))
				throw new IllegalArgumentException("']' expected at " + p);
			return l;
		}
		if (c == '"')
			return string();
		int b = p;
		while (p < s.length() && ",:]} \t\r\n".indexOf(s.charAt(p)) < 0)
			p++;
		String w = s.substring(b, p);
		if (w.isEmpty())
			throw new IllegalArgumentException("value expected at " + p);
		return w.equals("null") ? "" : w;
	}

	private String string() {
		if (s.charAt(p++) != '"')
			throw new IllegalArgumentException("string expected at " + p);
		StringBuilder sb = new StringBuilder();
		for (char c; (c = s.charAt(p++)) != '"'; ) {
			if (c == '\\') {
				c = s.charAt(p++);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(p, p + 4), 16);
					p += 4;
				} else if ("bfnrt".indexOf(c) >= 0)
					c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
			}
			sb.append(c);
		}
		return sb.toString();
	}

	static String write(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				sb.append(sep);
				quote(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof List) {
			sb.append('[');
			String sep = "";
			for (Object v : (List<?>) o) {
				sb.append(sep);
				write(sb, v);
				sep = ",";
			}
			sb.append(']');
		} else
			quote(sb, String.valueOf(o));
	}

	private static void quote(StringBuilder sb, String v) {
		sb.append('"');
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
