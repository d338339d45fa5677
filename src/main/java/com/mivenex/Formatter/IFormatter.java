package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * A display format chosen by a widget's "format.type" (FormatterHelper). node is the widget
 * config (field, defval, format.*), data the record, value data's value of the field. Both
 * methods never return null; implementations are stateless.
 */
public interface IFormatter {
	/** The stored value as shown. */
	String format(TreeNode node, TreeNode data, String value);

	/** The reverse: a shown or entered value back to the stored one. */
	String parser(TreeNode node, TreeNode data, String value);
}
