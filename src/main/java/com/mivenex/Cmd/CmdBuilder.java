/*
 * Builds signed request strings for the HTTP and TCP channels and fixed byte frames for BLE. It
 * also parses delimited TCP responses into JSON, using field layouts from an XML command document.
 * Each request builder assembles a sys_head, app_head and body tree, serialises it with toJson,
 * and appends an uppercase HMAC-SHA1 trailer computed over that JSON. Parsing finds the item
 * element whose id matches the command code in the static _doc, takes its response child, and maps
 * each element of that child, in order, to one delimited field of the received text. _doc must be
 * assigned before parserString or cmdNode is called.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.HardwareUtils;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MacUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.NumberUtils;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsVar;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CmdBuilder {
    /**
     * Resend counter. resetRetry starts it at 1 and addRetry adds one, so after one reset and two
     * adds getRetry returns 3.
     */
    public static int _retry;
    /**
     * Root of the command definition XML. cmdNode searches every item element beneath it, and
     * parserString calls cmdNode before any length check, so this must be non-null whenever a
     * response is parsed.
     */
    public static Element _doc;
    public static TreeNode _tree;

    /**
     * Feeds the last four digits of the HTTP consumer_ssn. It is read modulo 10000 and is not
     * changed by this class.
     */
    public static int _sequence;
    private  static SpUtil _sp;

    /**
     * Stores the shared SpUtil instance in the static _sp, so every construction writes the same
     * static field.
     */
    public CmdBuilder(MyApplication gs) {
        _sp = SpUtil.getInstance();

    }

    public static String getHttp(String code, TreeNode node)
    {
        TreeNode data = new TreeNode();
        String date = DateTime.format("Ymd");
        String time = DateTime.format("his");

        // The serial is the uid, then the time string, then _sequence reduced to four places. A
        // _sequence of 123456 contributes 3456, so two values 10000 apart give the same suffix.
        String ssn = UtilsField.uid() + time + NumberUtils.format(_sequence % 10000,4);
        data.clear();

        TreeNode head = data.node("sys_head");
        TreeNode appHead = data.node("app_head");
        TreeNode body = data.node("body");
        head.set("ver", "1.0");
        head.set("code", code);
        head.set("consumer_ssn", ssn);
        head.set("trans_date", date);
        head.set("trans_time", time);
        head.set("chnl", "mobile");
        head.set("consumer_id", Distribute.getConsumerID());
        head.set("build_make", HardwareUtils.getBuildManufacturer());
        head.set("build_model", HardwareUtils.getBuildModel());
        head.set("build_release", HardwareUtils.getBuildRelease());
        head.set("distribute", Distribute.getDistribute());
        head.set("version", Distribute.getAppVersion());

        appHead.set("lang", Distribute.getLanguage());
        appHead.set("ssk", UtilsField.ssk());
        appHead.set("tid", UtilsField.tid());
        appHead.set("uid", UtilsField.uid());

        // A null argument leaves the body node empty; otherwise body.replace installs the caller's
        // tree under body.
        if (null != node)
            body.replace(node);

        String str = data.toJson();
        String key = UtilsField.txnkey();
        // The MAC covers exactly the JSON text that precedes the trailer. getHttp appends all 40
        // characters, while getTcp appends only the first 8.
        String macString = MacUtil.hmac_sha1(key, str);
        macString = macString.toUpperCase();

        // Any MAC length other than 40 is replaced by the literal FFFFFFFF, so the trailer is then
        // 8 characters instead of 40.
        if (macString.length() == 40)
            str += macString;
        else
            str += "FFFFFFFF";

        return str;
    }

    public static String getHttp2(String code, TreeNode node)
    {
        TreeNode data = new TreeNode();
        String date = DateTime.format("Ymd");
        String time = DateTime.format("his");

        // Same serial scheme as getHttp, including the four-digit _sequence suffix.
        String ssn = UtilsField.uid() + time + NumberUtils.format(_sequence % 10000,4);

        // Unlike getHttp, the header carries chnl android and no version, and app_head carries
        // only lang, with no ssk, tid or uid.
        TreeNode head = data.node("sys_head");
        TreeNode appHead = data.node("app_head");
        TreeNode body = data.node("body");
        head.set("ver", "1.0");
        head.set("code", code);
        head.set("chnl", "android");
        head.set("consumer_id", Distribute.getConsumerID());
        head.set("build_make", HardwareUtils.getBuildManufacturer());
        head.set("build_model", HardwareUtils.getBuildModel());
        head.set("build_release", HardwareUtils.getBuildRelease());
        head.set("distribute", Distribute.getDistribute());

        head.set("consumer_ssn", ssn);
        head.set("trans_date", date);
        head.set("trans_time", time);

        appHead.set("lang", Distribute.getLanguage());

        if (null != node)
            body.replace(node);

        String str = data.toJson();
        String key = UtilsField.txnkey();
        String macString = MacUtil.hmac_sha1(key, str);
        macString = macString.toUpperCase();

        // Same trailer rule as getHttp: the full 40-character MAC when it has that length,
        // otherwise the 8-character FFFFFFFF.
        if (macString.length() == 40)
            str += macString;
        else
            str += "FFFFFFFF";

        return str;
    }

    public static String getTcp(String code, TreeNode body)
    {
        TreeNode data = new TreeNode();
        TreeNode dev = UtilsField.curdev();
        String date = DateTime.format("Ymd");
        String time = DateTime.format("his");
        // The serial comes from UtilsField.ssn() here, not from uid and _sequence as in the HTTP
        // builders.
        String ssn = UtilsField.ssn();

        data.clear();

        TreeNode head = data.node("sys_head");
        TreeNode appHead = data.node("app_head");
        TreeNode node = data.node("body");

        head.set("ver", "1.0");
        head.set("code", code);
        head.set("consumer_ssn", ssn);
        head.set("trans_date", date);
        head.set("trans_time", time);
        head.set("chnl", "android");
        head.set("build_make", HardwareUtils.getBuildManufacturer());
        head.set("build_model", HardwareUtils.getBuildModel());
        head.set("build_release", HardwareUtils.getBuildRelease());
        head.set("distribute", Distribute.getDistribute());
        head.set("aver", Distribute.getAppVersion());
        head.set("cver", UtilsVar.cfgVer());
        head.set("skin", UtilsVar.cfgSkin());

        // Codes of at least six characters starting 10001, the exact code 100021, and codes
        // starting 1020 take this branch. For example, 100015 and 102033 land here while 303096
        // takes the else branch. code needs at least four characters, because substring(0, 4) is
        // evaluated for every code that fails the first two tests.
        if ((code.length() >= 6 && code.substring(0, 5).compareTo("10001") == 0) || code.equals("100021") || code.substring(0, 4).compareTo("1020") == 0) {
            appHead.set("lang", Distribute.getLanguage());
            appHead.set("ssk", UtilsField.ssk());
            appHead.set("tid", UtilsField.tid());
            appHead.set("uid", UtilsField.uid());
            appHead.set("timezone", "" + DateTime.timezone());
            // These later sets replace the ssk and uid written just above, so this branch sends
            // both as empty strings while lang, tid and timezone keep their values.
            appHead.set("ssk", "");
            appHead.set("uid", "");

            if (null != body)
                node.replace(body);
            String str = data.toJson();
            // This branch does not use UtilsField.txnkey() for the MAC. As in the other branch,
            // only the first 8 characters of a 40-character MAC are appended.
            String macString = MacUtil.hmac_sha1("", str);
            macString = macString.toUpperCase();
            if (macString.length() == 40)
                str += macString.substring(0, 8);
            else
                str += "FFFFFFFF";
            return str;
        }else {
            // When btOffline() is false and ssk() is empty, this starts SendAction.login() and
            // returns an empty string instead of a request, so callers must treat an empty result
            // as nothing to send.
            if (!UtilsField.btOffline() && UtilsField.ssk().isEmpty()) {
                SendAction.login();
                return "";
            }
            appHead.set("lang", Distribute.getLanguage());
            appHead.set("ssk", UtilsField.ssk());
            appHead.set("tid", UtilsField.tid());
            appHead.set("uid", UtilsField.uid());
            appHead.set("timezone", "" + DateTime.timezone());
            if (dev != null ) {
                // For codes of at least six characters starting 303, the device's authkey is sent
                // as ssk in place of the session key. This needs srvauth 1, an authkey longer than
                // 12 characters, non-empty domain and ip, and portcmd above zero. For example,
                // 303096 with a 16-character authkey and the other tests met takes the device key;
                // any failed test keeps the session key.
                if (code.length() >= 6 && code.substring(0, 3).equals("303") && dev.get("srvauth").equals("1") && dev.get("authkey").length() > 12 && !dev.get("domain").isEmpty() && !dev.get("ip").isEmpty() && dev.getInt("portcmd") > 0) {
                    appHead.set("ssk", dev.get("authkey"));
                }
                // devcfg is sent whenever a current device exists, whatever the code.
                appHead.set("devcfg", dev.get("cfgver"));
            }
            appHead.set("appcfg", UtilsApp.gsRuntime().get("config.appver"));
            appHead.set("skin", UtilsApp.gsRuntime().get("config.skin"));

            if (null != body)
                node.replace(body);
            String str = data.toJson();
            String key = UtilsField.txnkey();
            String macString = MacUtil.hmac_sha1(key, str);
            macString = macString.toUpperCase();

            // The trailer is 8 characters either way: the first 8 of a 40-character MAC, or
            // FFFFFFFF.
            if (macString.length() == 40)
                str += macString.substring(0, 8);
            else
                str += "FFFFFFFF";
            return str;
        }
    }

    public static String getSms(String code, TreeNode body)
    {
        return "";
    }

    // Fixed BLE frames for the supported command codes; null for any other code
    public static byte[] getBle(String code, TreeNode param)
    {
        byte[] data = null;
        // param must not be null, since mode is read before the code is checked. A null mode makes
        // 303096 and 303098 return null, while 303097 and 303093 ignore mode.
        String mode = param.get("mode");

        if (code.compareTo("303096") == 0 && mode != null ) {
            // mode 1 selects the first frame; any other non-null mode, such as 0 or 2, selects the
            // second.
            if (mode.compareTo("1") == 0)
                data = new byte[]{Hex.getByte(0xFF),0x55,0x07,0x05,0x01,0x05,Hex.getByte(0xB0),0x00,0x0C,Hex.getByte(0xCE),0x00};
            else
                data = new byte[]{Hex.getByte(0xFF),0x55,0x07,0x05,0x00,0x05,Hex.getByte(0xB0),0x00,0x0C,Hex.getByte(0xCD),0x00};
        } else if (code.compareTo("303097") == 0) {
            data = new byte[]{Hex.getByte(0xFF),0x55,0x07,0x11,0x00,0x00,0x00,0x00,0x04,Hex.getByte(0x1C),0x00};
        } else if (code.compareTo("303098") == 0 && mode != null) {
            if (mode.compareTo("1") == 0)
                data = new byte[]{Hex.getByte(0xFF),0x55,0x07,0x01,0x00,0x00,0x00,0x00,0x09,0x11,0x00};
            else
                data = new byte[]{Hex.getByte(0xFF),0x55,0x07,0x01,0x01,0x00,0x00,0x00,0x09,0x12,0x00};
        } else if (code.compareTo("303093") == 0) {
            data = new byte[]{Hex.getByte(0xFF),0x55,0x07,0x10,0x00,0x00,0x00,0x00,0x04,Hex.getByte(0x1B),0x00};
        }

        return data;
    }

    public static String btString(String code, TreeNode param)
    {
        return "";
    }

    public static boolean parserString(String code, JSONObject obj, String rcvString)
    {
        boolean ret = true;
        String value = rcvString;

        // The lookup runs before the length checks, so _doc must be set even for responses that
        // are too short.
        Node cmd = cmdNode(code);
        Node rsp = rspNode(cmd);
        // Responses shorter than the 27-character header fail. A header-only response succeeds
        // with nothing put into obj.
        if (rcvString.length() < 27)
            return false;
        else if (rcvString.length() == 27)
            return true;

        // Skip the 27-character header and drop the trailing character
        value = rcvString.substring(27, rcvString.length() - 1);
        // A 28-character response leaves an empty payload once the trailing character is dropped,
        // and counts as success.
        if (value.isEmpty())
            return true;

        // A code with no item, or an item with no response element, succeeds without mapping any
        // field.
        if (cmd == null || rsp == null)
            return true;

        NodeList nodeList = rsp.getChildNodes();
        int nodeList_length = nodeList.getLength();
        // Allows exactly one field beyond the end of the payload to be filled with an empty
        // string; a second such field makes the parse fail.
        boolean lastEmpty = false;

        // Fields are consumed left to right. With payload A,B|C and response elements a (no
        // split), b (split |) and c, the loop stores a=A, b=B, c=C. A fourth element would get an
        // empty string, and a fifth would return false.
        for(int iLoop1 = 0; iLoop1 < nodeList_length; iLoop1++)
        {
            Node childNode = nodeList.item(iLoop1);
            // Only element children count; text nodes between them are skipped.
            if( childNode.getNodeType() == Node.ELEMENT_NODE )
            {
                NamedNodeMap attr = childNode.getAttributes();
                Node attrSpl = null;
                Node attrID;
                String delim;
                String fieldValue = "";

                try {
                    attrSpl = attr.getNamedItem("split");
                    delim = null;
                    if( attrSpl != null )
                        delim = attrSpl.getNodeValue();
                    // A missing or empty split attribute means a comma.
                    if( delim == null || delim.length() == 0 )
                        delim = ",";

                    attrID = attr.getNamedItem("id");
                    // An element without an id stops parsing and fails, leaving the fields already
                    // stored in obj.
                    if( attrID ==null )
                    {
                        ret = false;
                        break;
                    }

                    if( value.length() > 0 )
                    {
                        int d = value.indexOf(delim);
                        if( d == -1)
                        {
                            // A custom delimiter that is not found falls back to the next comma,
                            // and failing that to the rest of the payload. For example, with split
                            // | and remaining text X,Y, the field becomes X and Y remains.
                            if( delim.compareTo(",") != 0 )
                            {
                                d = value.indexOf(",");
                                if( d == -1)
                                {
                                    d = value.length();
                                }
                            }
                            else
                                d = value.length();
                        }
                        fieldValue = value.substring(0, d);
                        obj.put(attrID.getNodeValue(), fieldValue);
                        // Exactly one character after the field is dropped as the delimiter.
                        if( value.length() > d )
                            value = value.substring( d + 1 );
                        else
                            value = "";
                    }
                    else
                    {
                        if (value.length() == 0 && !lastEmpty) {
                            obj.put(attrID.getNodeValue(), "");
                            lastEmpty = true;
                            continue;
                        }
                        ret = false;
                        break;
                    }
                }catch (JSONException e) {

                    // A JSON error from put stops the loop and fails the parse; earlier fields
                    // remain in obj.
                    ret = false;
                    e.printStackTrace();
                    break;
                }
            }
        }

        return ret;
    }

    public static void resetRetry()
    {
        _retry = 1;
    }

    public static int getRetry()
    {
        return _retry;
    }

    public static void addRetry()
    {
        ++_retry;
    }

    public static Node cmdNode(String code)
    {
        Node node = null;
        // getElementsByTagName matches item elements at any depth under _doc, in document order.
        // When ids repeat, the first matching item wins.
        NodeList iNodeList = _doc.getElementsByTagName("item");
        if( iNodeList == null )
            return null;
        int iLen = iNodeList.getLength();

        Node childNode = null;
        NamedNodeMap nodeMap = null;
        for(int iLoop=0;iLoop<iLen;iLoop++)
        {
            childNode = iNodeList.item(iLoop);

            nodeMap = childNode.getAttributes();
            // Every item must carry an id attribute, because getNamedItem yields null for a
            // missing one and getNodeValue is then called on that null.
            Node nodeValue = nodeMap.getNamedItem("id");
            if(nodeValue.getNodeValue().compareTo(code)==0)
            {
                node = childNode;
                break;
            }
        }
        return node;
    }

    public static Node reqNode(Node node)
    {
        Node rq = null;
        if (node == null)
            return null;
        // Only direct children are examined. The result is the first element named request, or
        // null when node is null or has no such child.
        NodeList nodeList = node.getChildNodes();
        int nodeList_length = nodeList.getLength();
        for(int iLoop1 = 0; iLoop1 < nodeList_length; iLoop1++)
        {
            Node childNode = nodeList.item(iLoop1);
            if( childNode.getNodeType() == Node.ELEMENT_NODE )
            {
                String name = childNode.getNodeName();
                if (name.compareTo("request") == 0) {
                    rq = childNode;
                    break;
                }
            }
        }
        return rq;
    }

    public static Node rspNode(Node node)
    {
        Node rsp = null;
        if (node == null)
            return null;
        // Same search as reqNode but for the response child, which parserString uses as the field
        // layout.
        NodeList nodeList = node.getChildNodes();
        int nodeList_length = nodeList.getLength();
        for(int iLoop1 = 0; iLoop1 < nodeList_length; iLoop1++)
        {
            Node childNode = nodeList.item(iLoop1);
            if( childNode.getNodeType() == Node.ELEMENT_NODE )
            {
                String name = childNode.getNodeName();
                if (name.compareTo("response") == 0)
                {
                    rsp = childNode;
                    break;
                }
            }
        }
        return rsp;
    }

}
