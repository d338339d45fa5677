/*
 * Dispatches named actions and tracks pending callbacks for the command layer. A lazily filled
 * registry maps action names to IAction classes, and getAction makes a fresh instance per lookup.
 * execute, ctrlAction and viewAction take a CmdIvoker from a reuse list and run it with a success
 * code, parameters or owner, and an id. Asynchronous requests register a delegate under an
 * increasing slot number with getSlot, optionally with a deadline. Results return through
 * sendMessage or sendEndMessage, and checkTimeout fails any slot past its deadline with EC0121.
 * The slot maps _calls and _timeout are shared static state guarded by _lock.
 */
package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CmdHelper {
    /**
     * Action name to implementing class. Several names share a class, such as devst and devstatus,
     * or obdclr and obdfaultdtl.
     */
    protected static TreeMap<String, Class> _inst = new TreeMap<>();

    /**
     * Slot number to the delegate awaiting a result. _timeout holds deadlines in epoch
     * milliseconds, and only for slots created with timing.
     */
    protected static TreeMap<Integer, IAction.Delegate> _calls = new TreeMap<>();
    protected static TreeMap<Integer, Long> _timeout = new TreeMap<>();
    /**
     * Invokers given back through delInvoker, handed out again front-first by newInvoker.
     */
    protected static ArrayList<CmdIvoker> _invoke = new ArrayList<>();
    /**
     * Next slot number to hand out.
     */
    protected static int _index = 0;
    private static Lock _lock = new ReentrantLock();
    protected static String _loadStep = "";


    protected static void init() {
        // The puts run only while the map is empty, so the registry is built once, by the first
        // call to init.
        if (_inst.isEmpty()) {
            _inst.put("transset", ActionTransSet.class);

            _inst.put("cmd", ActionCmd.class);
            _inst.put("cmdhttps", ActionCmdHttps.class);
            _inst.put("cmdmode", ActionCmdMode.class);
            _inst.put("cmdtcp", ActionCmdTcp.class);
            _inst.put("cmdtcpstatus", ActionCmdTcpStatus.class);
            _inst.put("cmdconfirm", ActionCmdConfirm.class);
            _inst.put("cmdbtcheck", ActionCmdBtCheck.class);
            _inst.put("cmdbt", ActionCmdBt.class);

            _inst.put("clsmenu", ActionMngCloseMenu.class);
            _inst.put("getfile", ActionMngGetFile.class);
            _inst.put("sendlog", ActionDialogSendLog.class);

            _inst.put("audio", ActionDeviceAudio.class);
            _inst.put("vibrate", ActionDeviceVibrate.class);
            _inst.put("btkey", ActionDeviceBtKey.class);
            _inst.put("gearbox", ActionDeviceGearbox.class);
            _inst.put("pushreg", ActionDevicePushReg.class);
            _inst.put("devinfo", ActionDeviceInfo.class);
            _inst.put("devstart", ActionDeviceStart.class);
            _inst.put("devst", ActionDeviceStatus.class);
            _inst.put("devstatus", ActionDeviceStatus.class);
            _inst.put("devexp", ActionDeviceExpire.class);
            _inst.put("devsetst", ActionDeviceSetStatus.class);
            _inst.put("amiflash", ActionMngAminatedFlashing.class);
            _inst.put("devlstterm", ActionDeviceListTerm.class);
            _inst.put("devlstinst", ActionDeviceListInst.class);

            _inst.put("toast", ActionDialogToast.class);
            _inst.put("alert", ActionDialogAlert.class);
            _inst.put("tips", ActionDialogTips.class);
            _inst.put("confirm", ActionDialogConfirm.class);
            _inst.put("confirm2", ActionDialogConfirm2.class);

            _inst.put("updchk", ActionMngCheckUpdate.class);
            _inst.put("finish", ActionMngFinish.class);

            _inst.put("login", ActionMngLogin.class);
            _inst.put("role", ActionMngRole.class);
            _inst.put("delay", ActionMngDelay.class);
            _inst.put("if", ActionMngIF.class); //逻辑判断

            _inst.put("showapp", ActionShowMain.class);
            _inst.put("controller", ActionControler.class);
            _inst.put("ctrlalpha", ActionAlphaControler.class);
            _inst.put("wndctrl", ActionWidgetControler.class);
            _inst.put("replacecontroller", ActionReplaceControler.class);
            _inst.put("fldcmp", ActionFieldCompare.class);
            _inst.put("fldchk", ActionFieldCheck.class);
            _inst.put("fldmake", ActionFieldMake.class);
            _inst.put("fldparse", ActionFieldParser.class);
            _inst.put("fldtouch", ActionFieldTouch.class);
            _inst.put("callphone", ActionMethodCallPhone.class);

            _inst.put("openurl", ActionMethodOpenUrl.class);
            _inst.put("updfld", ActionFieldUpdate.class);
            _inst.put("savebind", ActionSaveBind.class);
            _inst.put("chkphone", ActionMngChkPhone.class);

            _inst.put("payinv", ActionPayCall.class);
            _inst.put("paychk", ActionPayCheck.class);

            _inst.put("setpaswd", ActionMngSetPaswd.class);
            _inst.put("input", ActionMngInput.class);
            _inst.put("navi", ActionMapNavi.class);
            _inst.put("shareqq", ActionThirdQQ.class);
            _inst.put("sharewx", ActionThirdWexin.class);
            _inst.put("openmap", ActionMapOpen.class);
            _inst.put("scancode", ActionScanCode.class);
            _inst.put("sliding", ActionSliding.class);
            _inst.put("avatar", ActionAvatar.class);
            _inst.put("wzpay", ActionPayWz.class);
            _inst.put("obdclr", ActionOBDClearFault.class);
            _inst.put("obdfaultdtl", ActionOBDClearFault.class);
            _inst.put("getaddr", ActionMapAddr.class);
            _inst.put("tabidx", ActionTabItem.class);
            _inst.put("modchk", ActionModuleCheck.class);
        }
    }

    /**
     * success is passed to the invoker unchanged; the overload below passes -1 and attaches no
     * delegate.
     */
    public static int execute(TreeNode params, int success, IAction.Delegate call, boolean listen, String id) {
        CmdIvoker invoker = CmdHelper.newInvoker();
        if (invoker != null) {
            invoker.setTarget(call);
            return invoker.execute(success, params, id);
        }

        return -1;
    }

    public static int execute(TreeNode params, boolean listen, String id) {
        CmdIvoker invoker = CmdHelper.newInvoker();
        if (invoker != null) {
            return invoker.execute(-1, params, id);
        }

        return -1;
    }

    public static IAction getAction(String id) {
        init();

        // Unknown ids log an error and return null, so callers must check the result. A registered
        // class is instantiated anew on every call through its no-argument constructor, and a
        // reflection failure also yields null.
        Class fun = _inst.get(id);
        IAction act = null;
        if (fun != null) {
            try {
                act = (IAction)fun.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("devCmdHelper", "get action failed:" + id);
        }

        return act;
    }

    /**
     * Runs an invoker for an owner string instead of a parameter tree. The overload below also
     * attaches the delegate when one is given.
     */
    public static int ctrlAction(String owner, int success, String id) {

        CmdIvoker invoker = newInvoker();
        if (invoker != null) {
            return invoker.execute(owner, success, id);
        }

        return -1;
    }

    public static int ctrlAction(String owner, IAction.Delegate call, int success, String id) {
        CmdIvoker invoker = newInvoker();
        if (invoker != null) {
            if (call != null)
                invoker.setTarget(call);
            return invoker.execute(owner, success, id);
        }

        return -1;
    }

    public static int viewAction(int success, TreeNode node, IAction.Delegate call, String id) {
        CmdIvoker invoker = newInvoker();
        // Clears Command._trcd and marks the application foreground before the invoker runs.
        Command._trcd = "";
        MyApplication.setForeground();
        if (invoker != null) {
            if (call != null) {
                invoker.setTarget(call);
            }
            return invoker.execute(success, node, id);
        }

        return -1;
    }

    public static void restartCheck() {
        ConnTcpStatus.checkConn();
        MyApplication.getInstance().checkThread();
    }

    /**
     * Slot numbers only grow and are not reused. Untimed slots stay until delSlot, sendMessage
     * with last, or sendEndMessage.
     */
    public static int getSlot(IAction.Delegate call, boolean bTiming) {
        _lock.lock();
        // Post-increment, so the first slot is 0, the next 1, and so on.
        int posi = _index++;
        _calls.put(posi, call);
        if (bTiming) {
            // For example, if Server.getTimeout() returns 15000, the deadline lands 18000 ms after
            // now.
            long dwTime = System.currentTimeMillis() +  Server.getTimeout() + 3000L; //连接超时时间+3秒
            _timeout.put(posi, dwTime);
            Log.i("devgetSlot", posi + " tm:" + dwTime);
        }
        _lock.unlock();

        return posi;
    }

    public static boolean hasSlot(int nSlot) {
        boolean bHas = false;

        _lock.lock();
        // A slot registered with a null delegate reports false here, since only the stored value
        // is checked.
        if (_calls.get(nSlot) != null)
            bHas = true;
        _lock.unlock();

        return bHas;
    }

    public static int delSlot(int index) {
        Log.i("devdelSlot", index + "");
        _lock.lock();
        // Removes the slot without calling its delegate, and returns 0 even when the slot did not
        // exist.
        _timeout.remove(index);
        _calls.remove(index);
        _lock.unlock();

        return 0;
    }

    public static void checkTimeout() {
        _lock.lock();
        try {
            // _lock is held for the whole scan. Because it is reentrant, a delegate on this thread
            // can call slot methods without blocking. Removing from _timeout inside the callback
            // would raise the ConcurrentModificationException caught below, which ends the scan.
            Iterator<Integer> iterator = _timeout.keySet().iterator();
            long lCurms = System.currentTimeMillis();
            while (iterator.hasNext()) {
                int nSlot = iterator.next();
                long tm = _timeout.get(nSlot);
                // Only deadlines already passed are handled. Each one is removed from both maps
                // before its delegate gets finishExecute(-1, msg), so it fires once.
                if (tm < lCurms) {
                    IAction.Delegate dlg = _calls.get(nSlot);
                    // An expired deadline whose delegate is null stays in _timeout and is checked
                    // again on each later pass.
                    if (dlg != null) {
                        _calls.remove(nSlot);
                        // iterator.remove keeps the iteration valid; removing through _timeout
                        // directly would not.
                        iterator.remove();

                        TreeNode msg = new TreeNode();
                        UtilsField.setRetCode(msg, "EC0121");
                        msg.set("invoke_show_alert", "1");
                        dlg.finishExecute(-1, msg);
                        Log.i("devalert Slot", nSlot + " to" + tm + " cur" + lCurms);
                    }
                }
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        } catch (Exception ae) {
            ae.printStackTrace();
        } finally {

            _lock.unlock();
        }

    }
        /**
         * last true ends the slot: its deadline goes before the delegate is called, so no timeout
         * follows the message, and the slot after. false keeps it and its deadline for further
         * messages. Returns -1 when the slot is already gone, e.g. after a timeout.
         */
        public static int sendMessage(int nSlot, int err, TreeNode params, boolean last) {
        _lock.lock();
        IAction.Delegate dlg = _calls.get(nSlot);
        if (last) _timeout.remove(nSlot);
        _lock.unlock();
        // The delegate runs outside _lock. With last false the slot and its deadline stay, so
        // checkTimeout can still fire later if no final message arrives.
        if (dlg != null) {
            dlg.finishExecute(err, params);
            if (last) {
                _lock.lock();
                _calls.remove(nSlot);
                _timeout.remove(nSlot);
                Log.i("devsendMessage", "remove slot:" + nSlot);
                _lock.unlock();
            }
            return 0;
        }
        return -1;
    }

    /**
     * Non-final message: the slot and any deadline remain registered.
     */
    public static int sendMessage(int nSlot, int err, TreeNode params) {
        return sendMessage(nSlot, err, params, false);
    }

    /**
     * Final message: drops the deadline, calls endExecute, then always frees the slot.
     */
    public static int sendEndMessage(int nSlot, int err, TreeNode params) {
        _lock.lock();
        IAction.Delegate dlg = _calls.get(nSlot);
        _timeout.remove(nSlot);
        _lock.unlock();
        // A missing delegate means the slot was already freed by a timeout, delSlot or an earlier
        // final message. In that case endExecute is not called and -1 is returned.
        if (dlg != null) {
            dlg.endExecute(err, params);
            _lock.lock();
            _calls.remove(nSlot);
            _timeout.remove(nSlot);
            Log.i("devsendMessage", "remove slot:" + nSlot);
            _lock.unlock();
            return 0;
        }
        return -1;
    }

    public static void stopCheck() {
    }

    public static void stopUpdateState() {
    }

    public static CmdIvoker newInvoker() {
        CmdIvoker invoke = null;
        // Reuses the oldest invoker in the list, so invokers come back out in the order delInvoker
        // received them. An empty list yields a new invoker.
        if (_invoke.isEmpty()) {
            invoke = new CmdIvoker();
        } else {
            invoke = _invoke.get(0);
            _invoke.remove(0);
        }

        return invoke;
    }

    public static void delInvoker(CmdIvoker invoke) {
        // The list has no size limit; every invoker added here can be handed out again by
        // newInvoker.
        _invoke.add(invoke);
    }

    public static void runUpdateState() {
        // Nothing is sent while UtilsField.uid() is empty.
        if (!UtilsField.uid().isEmpty())
            runUpdateStateDo();
    }

    public static void runUpdateStateDo() {
        TreeNode params = new TreeNode();
        TreeNode devs = UtilsField.devices();
        if (devs == null)
            return;
        boolean hasTid = false;
        TreeNode sub = params.node("listen");
        // Each device with a non-empty tid gets an entry under listen set to 1; devices without a
        // tid are left out.
        for (String id : devs.enumerator(-1)) {
            TreeNode dev = devs.node(id);
            if (!dev.get("tid").isEmpty ()) {
                if (dev.get("lloc.sdt").isEmpty())
                    sub.set(dev.get("tid"), "1");
                else
                    sub.set(dev.get("tid"), "1");
                hasTid = true;
            }
        }

        IAction act;
        // The status request goes out only when at least one tid was found. It uses the
        // actions.device.devstpush config node with code set to 202110, and passes -1 for both
        // trailing execute arguments.
        if (hasTid) {
            act = CmdHelper.getAction("cmdtcpstatus");
            TreeNode rq = UtilsApp.gsAppCfg().node("actions.device.devstpush");
            rq.set("code", "202110");
            if (act != null)
                act.execute(rq, params, -1, -1);
        }
    }


    public static void setLoadStep(String load) {
        // Records the current loading stage; getLoadStep returns the last value set, which starts
        // as an empty string.
        _loadStep = load;
    }

    public static String getLoadStep() {
        return _loadStep;
    }
}
