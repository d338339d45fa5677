/*
 * Loads XML configuration into TreeNode trees, from APK assets or from absolute paths. Which files
 * to load comes from file lists in the app config. A config version of "0.0.0" means only built-in
 * assets are used. For any other version, list entries prefixed with "@" are read from that
 * version's folder given by UtilsFile.getPath. loadChild maps the element tree onto the node. The
 * class can also store and restore raw config strings in DbUtil under "sys_cfg." keys.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.mivenex.export.UtilsVar;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadXml {
    public void saveFile(String fname, String content) {
        try {
            TreeNode state = UtilsApp.gsRuntime().node("state");
            String json = state.toJson();
            // The content is stored under "sys_cfg." + fname. Exceptions are only printed.
            DbUtil.getInstance().setString("sys_cfg."+fname, content);
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean loadFile(String fname, TreeNode root) {
        try {
            // Parses the stored string as JSON into root. Failures are only printed, so the result
            // is true either way.
            String content = DbUtil.getInstance().getString("sys_cfg."+fname);
            TreeJson.parse(root, content);
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Returns 1 on success and 0 on failure.
     */
    public int loadEx(String file, TreeNode node) {
        if (load(MyApplication.getInstance(), file, node))
            return 1;
        else
            return 0;
    }

    /**
     * Unlike loadEx, this returns 0 on success and 1 on failure.
     */
    public int load(String file, TreeNode node) {
        if (!load(MyApplication.getInstance(), file, node))
            return 1;
        else
            return 0;
    }

    /**
     * The file path is relative to the APK assets, or absolute for a downloaded (versioned)
     * config file. Parse and IO failures return false.
     */
    public boolean load(Context context, String file, TreeNode node) {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // try-with-resources closes the file or asset stream on every path, including the parse
        // errors caught below.
        try (InputStream inStream = file.startsWith("/") ? new FileInputStream(file)
                    : context.getAssets().open(file, AssetManager.ACCESS_BUFFER)) {
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inStream);
            Element docEle = doc.getDocumentElement();
            // The root element itself is not mapped; only its children are walked into node.
            loadChild(docEle, node);
            Log.i("dbgLoadXml", file);
            return true;
        }
        catch (ParserConfigurationException e){
            e.printStackTrace();
            return false;
        }
        catch (SAXException e){
            e.printStackTrace();
            return false;
        }
        catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }

    void loadChild(Element root, TreeNode node) {
        // Array counters are local to this call, so numbering starts at zero again inside each
        // parent element.
        Map<String, Integer> array = new TreeMap<String, Integer>();

        NodeList nList = root.getChildNodes();
        for (int i=0; i<nList.getLength(); i++) {
            Node n = nList.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element ele = (Element)n;
                String sreplace = ele.getAttribute("replace");
                if ("item".equals(ele.getNodeName())) {
                    String skey = ele.getAttribute("key");
                    String sval = ele.getAttribute("value");
                    // Items with an empty key or value are skipped, so an item cannot set an empty
                    // value.
                    if (!skey.isEmpty() && !sval.isEmpty())
                        node.set(skey, sval);
                } else if ("node".equals(ele.getNodeName())) {
                    String subf = ele.getAttribute("subfix");
                    if (!subf.isEmpty()) {
                        // With replace="1" the existing subtree is erased first, so the file
                        // replaces it. Without it, the children merge into whatever is already
                        // there.
                        if (sreplace.equals("1"))
                            node.erase(subf);
                        loadChild(ele, node.node(subf));
                    }
                } else if ("array".equals(ele.getNodeName())) {
                    String subf = ele.getAttribute("subfix");
                    if (!subf.isEmpty()) {
                        if (array.get(subf) == null) {
                            array.put(subf, 0);
                        }
                        // The index is written as three uppercase hex digits, so the first "row"
                        // array gives "row.[000]" and the eleventh gives "row.[00A]". The counter
                        // then moves on for the next sibling with the same subfix.
                        loadChild(ele, node.node(String.format("%s.[%03X]", subf, array.get(subf))));
                        array.put(subf, array.get(subf) + 1);
                    }
                } else {
                    // Any other element is treated as a wrapper, and its children go into the
                    // current node.
                    loadChild(ele, node);
                }
            }
        }
    }

    public int loadflst(String file, TreeNode node) {
        // For version "0.0.0" the given asset file is loaded. For any other version the file
        // argument is ignored and filelist.xml is read from the version folder.
        if (UtilsVar.cfgVer().equals("0.0.0")) {
            return load(file, node);
        }
        return loadEx(UtilsFile.getPath(UtilsVar.cfgVer())+"filelist.xml", node);
    }

    public int loadfload(String file, TreeNode node) {
        if (UtilsVar.cfgVer().equals("0.0.0")) {
            return load(file, node);
        }
        return loadEx(UtilsFile.getPath(UtilsVar.cfgVer())+"fileload.xml", node);
    }

    public int loadact(String file, TreeNode node) {
        // The file argument is ignored here; the list under "filelist.action" in the app config
        // decides what is loaded.
        return loadFiles(UtilsApp.gsAppCfg().node("filelist.action"), node);
    }

    public int loadapp(String file, TreeNode node) {
        return loadFiles(UtilsApp.gsAppCfg().node("filelist.app"), node);
    }

    public int loaddict(String file, TreeNode node) {
        return loadLangFiles(UtilsApp.gsAppCfg().node("filelist.dict"), node);
    }

    public int loadwnd(String file, TreeNode node) {
        return loadLangFiles(UtilsApp.gsAppCfg().node("filelist.widget"), node);
    }

    public int loadlang(String file, TreeNode node) {
        return loadLangFiles(UtilsApp.gsAppCfg().node("filelist.language"), node);
    }

    /**
     * These give base names for the current language, e.g. "widget_en" and "dict_en".
     */
    public static String wndname() { return "widget_" + Distribute.getLanguage(); }
    public static String dictname() { return "dict_" + Distribute.getLanguage(); }
    public static String lngname() { return "string_" + Distribute.getLanguage(); }
    public static String actname() { return "actions"; }
    public static String appname() { return "application"; }

    private int loadFiles(TreeNode files, TreeNode root) {
        String s;
        if (UtilsVar.cfgVer().equals("0.0.0")) {
            // Each non-empty entry is loaded into the same root, one after another. Results are
            // not checked, and the method returns 0.
            for (String k : files.enumerator(-1)) {
                s = files.get(k);
                if(!s.isEmpty())
                    load(s, root);
            }
        } else {
            for (String k : files.enumerator(-1)) {
                s = files.get(k);
                if(!s.isEmpty())
                    if (s.charAt(0) == '@')
                        loadEx(UtilsFile.getPath(UtilsVar.cfgVer()) + s.substring(1), root);
                    else
                        load(s, root);
            }
        }
        return 0;
    }

    private int loadLangFiles(TreeNode files, TreeNode root) {
        String s;
        // The file is picked by the device locale code (e.g. "tw"), not by Lang.langCode. Each
        // item uses its entry for that code, then "def", then "default".
        String pattern = Distribute.getLangCode(MyApplication.getInstance());
        if (UtilsVar.cfgVer().equals("0.0.0")) {
            for (String k : files.enumerator(-1)) {
                TreeNode item = files.node(k);
                if (item.has(pattern))
                    s = item.get(pattern);
                else if (item.has("def"))
                    s = item.get("def");
                else
                    s = item.get("default");
                if(!s.isEmpty())
                    load(s, root);
            }
        } else {
            for (String k : files.enumerator(-1)) {
                TreeNode item = files.node(k);
                if (item.has(pattern))
                    s = item.get(pattern);
                else if (item.has("def"))
                    s = item.get("def");
                else
                    s = item.get("default");
                // An item with none of the three entries gives "" and is skipped. The "@" prefix
                // works as in loadFiles.
                if(!s.isEmpty())
                    if (s.charAt(0) == '@')
                        loadEx(UtilsFile.getPath(UtilsVar.cfgVer())+s.substring(1), root);
                    else
                        load(s, root);
            }
        }
        return 0;
    }
}
