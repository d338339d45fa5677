/*
 * Holds localized strings in a TreeNode that belongs to the most recently constructed Lang. Every
 * static method reaches that node through gsLang, so a Lang must be constructed before any static
 * call. Keys are dotted paths, and list and array entries are stored under indexed names such as
 * name[index].key.
 */
package com.mivenex.Utils;

public class Lang {
    public static Lang gsLang;
    protected static String _strLang = "cn";

    public TreeNode     _lang = new TreeNode();

    public Lang() {
        gsLang = this;
    }

    public static void set(String sname, String value){
        gsLang._lang.set(sname, value);
    }

    public static void addList(String s, int i, String k, String t) {
        // addList("menu", 2, "title", "Home") stores "Home" under "menu[2].title"; addArray uses
        // the key "val".
        String sn = String.format("%s[%d].%s", s, i, k);
        gsLang._lang.set(sn, t);
    }
    public static void addArray(String s, int i, String t) {
        String sn = String.format("%s[%d].val", s, i);
        gsLang._lang.set(sn, t);
    }

    public static String get(String sname) {
        String v = gsLang._lang.get(sname);
        // For a missing string, keys starting with "lang." or "sysrun" give "" and "dict." keys
        // are looked up in the app config. Any other key returns the key itself, so untranslated
        // text shows its key.
        if(v.isEmpty()) {
            if(sname.length() > 5
                    && sname.substring(0,5).compareTo("lang.") == 0) {
                return v;
            } else if(sname.length() > 5
                    && sname.substring(0,5).compareTo("dict.") == 0) {
                return UtilsApp.gsAppCfg().get(sname);
            } else if(sname.length() > 5
                    && sname.substring(0,6).compareTo("sysrun") == 0) {
                return v;
            }

            return sname;
        }

        return v;
    }
    public static String getDict(String scate, String sname) {
        String v = gsLang._lang.get(scate + "." + sname);
        if(v.isEmpty()) {
            // A missing entry falls back to "<scate>.default".
            return gsLang._lang.get(scate+".default");
        }

        return v;
    }
    public static String getList(String s, int i, String k) {
        String sn = String.format("%s[%d].%s", s, i, k);
        return gsLang._lang.get(sn);
    }
    public static String getArray(String s, int i) {
        String sn = String.format("%s[%d].val", s, i);
        return gsLang._lang.get(sn);
    }
    public static TreeNode node(String sname) {
        return gsLang._lang.node(sname);
    }
    public static String get(TreeNode node, String sname){
        // The node's value is used as the key to translate, so the lookup goes through the node
        // first.
        return get(node.get(sname));
    }
    public static String getMsg(String sname){
        return gsLang._lang.get("lang.code." + sname);
    }
    public static String langCode(){
        String langCode = gsLang._lang.get("lang.language.code");
        // An empty "lang.language.code" falls back to the device locale code.
        return langCode.isEmpty() ? Distribute.getLangCode(MyApplication.getInstance()) : langCode;
    }

}
