package com.mivenex.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.ArrayList;

import org.junit.Test;

/**
 * The rules the jobs rest on: dotted paths, missing keys, key order, copies, and the JSON text
 * the request MAC signs.
 */
public class TreeNodeTest {
	@Test
	public void pathsAndMissingKeys() {
		TreeNode t = new TreeNode();
		t.set("geo.circle.radius", "150.7");
		assertEquals("150.7", t.get("geo.circle.radius"));
		assertEquals("150.7", t.get(".geo..circle.radius."));
		assertEquals("150.7", t.node("geo").node("circle").get("radius"));
		assertEquals(150, t.getInt("geo.circle.radius"));
		assertEquals(150.7, t.getDouble("geo.circle.radius"), 1e-9);
		t.set("n", "-3");
		assertEquals(-3, t.getInt("n"));
		assertEquals(-3L, t.getLong("n"));

		assertEquals("", t.get("geo.none"));
		assertEquals("", t.get("geo.circle"));
		assertEquals(0, t.getInt("missing"));
		assertEquals(0L, t.getLong("missing"));
		assertEquals(0f, t.getFloat("geo"), 0f);
		t.set("bad", "x1");
		assertEquals(0, t.getInt("bad"));

		assertSame(t, t.node(""));
		assertEquals("", t.get(""));
		t.set("", "v");
		assertEquals("", t.get(""));

		// node() creates the path and returns the live child, but an empty node is not "had".
		TreeNode lbl = t.node("style.label");
		assertFalse(t.has("style.label"));
		lbl.set("color", "#fff");
		assertEquals("#fff", t.get("style.label.color"));
		assertTrue(t.has("style"));
		assertTrue(t.has("style.label"));
		assertTrue(t.has("style.label.color"));
		assertFalse(t.has("style.text"));
	}

	@Test
	public void enumeratorCopyReplaceErase() {
		TreeNode rows = new TreeNode();
		for (int i = 11; i >= 0; i--) rows.set(String.format("[%03X].v", i), "" + i);
		ArrayList<String> keys = new ArrayList<String>(rows.enumerator(-1));
		assertEquals(12, rows.size());
		assertEquals("[000]", keys.get(0));
		assertEquals("[009]", keys.get(9));
		assertEquals("[00A]", keys.get(10));
		// The result is a snapshot: erasing inside the loop is allowed.
		for (String k : rows.enumerator(-1))
			if (rows.getInt(k + ".v") % 2 == 1) rows.erase(k);
		assertEquals(6, rows.size());
		assertEquals("", rows.get("[001].v"));

		TreeNode dst = new TreeNode();
		dst.set("keep", "1");
		dst.set("[000].v", "old");
		dst.copy(rows);
		assertEquals("1", dst.get("keep"));
		assertEquals("0", dst.get("[000].v"));
		assertEquals(7, dst.size());
		rows.set("[000].v", "changed");
		assertEquals("0", dst.get("[000].v"));

		dst.replace(rows);
		assertEquals("", dst.get("keep"));
		assertEquals("changed", dst.get("[000].v"));
		dst.node("[002]").copy(dst);
		assertEquals("changed", dst.get("[002].[000].v"));

		dst.erase("[002].[000]");
		assertEquals("2", dst.get("[002].v"));
		assertFalse(dst.has("[002].[000]"));
		dst.erase("none.deeper");
		dst.clear();
		assertEquals(0, dst.size());
	}

	@Test
	public void toJsonAndParse() throws Exception {
		TreeNode data = new TreeNode();
		data.set("sys_head.ver", "1.0");
		data.set("sys_head.code", "100011");
		data.set("app_head.ssk", "");
		data.node("body");
		data.set("body.context", "a\"b\\c\n\u0001é/");
		String json = "{\"app_head\":{\"ssk\":\"\"},\"body\":{\"context\":\"a\\\"b\\\\c\\n\\u0001é/\"},"
				+ "\"sys_head\":{\"code\":\"100011\",\"ver\":\"1.0\"}}";
		assertEquals(json, data.toJson());
		assertEquals("{}", new TreeNode().toJson());

		// A value and children on one node: the value goes under "", and reads back.
		TreeNode both = new TreeNode();
		both.set("a", "1");
		both.set("a.b", "2");
		assertEquals("{\"a\":{\"\":\"1\",\"b\":\"2\"}}", both.toJson());

		TreeNode back = new TreeNode();
		TreeJson.parse(back, json);
		TreeJson.parse(back, both.toJson());
		TreeJson.parse(back, "");
		TreeNode expect = new TreeNode();
		expect.copy(data);
		expect.copy(both);
		assertEquals(expect.toJson(), back.toJson());
		assertEquals("1", back.get("a"));
		assertEquals(data.get("body.context"), back.get("body.context"));

		// Replies: arrays are keyed [000].., scalars become their text, parse merges.
		TreeNode r = new TreeNode();
		r.set("sys_head.keep", "k");
		TreeJson.parse(r, " {\"sys_head\":{\"ret_code\":0,\"ok\":true,\"x\":null},"
				+ "\"body\":{\"rows\":[{\"id\":\"a\"},{\"id\":\"b\"},-1.5e3,[]]}} ");
		assertEquals("k", r.get("sys_head.keep"));
		assertEquals("0", r.get("sys_head.ret_code"));
		assertEquals("true", r.get("sys_head.ok"));
		assertFalse(r.has("sys_head.x"));
		assertEquals(Arrays.asList("[000]", "[001]", "[002]", "[003]"),
				new ArrayList<String>(r.node("body.rows").enumerator(-1)));
		assertEquals("b", r.get("body.rows.[001].id"));
		assertEquals("-1.5e3", r.get("body.rows.[002]"));
	}
}
