/*
 * Dispatches field formatting and parsing to formatter objects chosen by the "format.type" key of
 * a layout node. A static registry maps type names to IFormatter instances and is filled on first
 * use by init. format reads the raw value from the data node under the key held in the node's
 * "field" entry, while parser works on a value passed in. An empty or unregistered type gives the
 * value back unchanged.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.util.Map;
import java.util.TreeMap;

public class FormatterHelper {
    static Map<String,IFormatter> _fmts = new TreeMap<>();

    static void init() {
        // The emptiness check makes the registry fill only once, however often format and parser
        // call init.
        if (_fmts.isEmpty()) {
            _fmts.put("dict", new FormatterDict());
            _fmts.put("date", new FormatterDate());
            _fmts.put("datetime", new FormatterDate());
            _fmts.put("latlng", new FormatterLatLng());
            _fmts.put("phoneMask", new FormatterPhoneMask());

            _fmts.put("sub", new FormatterSub());
            _fmts.put("multiply", new FormatterMultiply());
            _fmts.put("expdate", new FormatterExpDate());
            _fmts.put("triptime", new FormatterTripTime());
            _fmts.put("bits", new FormatterBit());
        }
    }

    public static String format(TreeNode node, TreeNode data) {
        String field = node.get("field");
        String defval = node.get("defval");
        String value = data.get(field);

        String formatType = node.get("format.type");
        FormatterHelper.init();
        if (formatType.isEmpty()) {
            // defval applies only when no format type is set: a value of "" with defval "0"
            // returns "0". With a registered type, the formatter gets the raw value and handles
            // defaults itself.
            if (value.isEmpty() && !defval.isEmpty()) {
                return defval;
            }
            return value;
        } else {
            IFormatter ft = _fmts.get(formatType);
            if (ft == null) {
                return value;
            } else {
                return ft.format(node, data, value);
            }
        }
    }

    public static String parser(TreeNode node, TreeNode data, String value) {
        String formatType = node.get("format.type");
        FormatterHelper.init();
        if (formatType.isEmpty()) {
            return value;
        } else {
            IFormatter ft = _fmts.get(formatType);
            if (ft == null) {
                return value;
            } else {
                return ft.parser(node, data, value);
            }
        }
    }
}
