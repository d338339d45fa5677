/*
 * Builds per-distribution names, paths and URLs from the distribution name that MyApplication
 * supplies. It also reads the app label, version and language code from the Android package and
 * locale. Config files live in a folder named after the distribution, and the language part of a
 * name comes from Lang.langCode, which falls back to getLangCode when no code is loaded.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

public class Distribute {
    public static String getDistribute() {
        // Falls back to the "app_distribute" manifest metadata when the application gives no name.
        // distribute() has no fallback, so the path builders that use it get a leading "/" when
        // the name is empty.
        String dist = MyApplication.getInstance().distribute();
        if (dist.isEmpty())
            return Utils.getMetaValue(MyApplication.getInstance(), "app_distribute");
        else
            return dist;
    }

    public static String distribute() {
        return MyApplication.getInstance().distribute();
    }

    public static String getLoadingFile() {
        return getDistribute()+"/loading.png";
    }

    public static String getDownloadUrl() {
        return "https://downloads.example/app/"+getDistribute()+"/android/"+getDistribute()+".apk";
    }

    public static String getImageUrl() {
        return "http://" + Server.getDomain() + "/app";
    }

    public static String getUrl() {
        return "https://" + Server.getDomain();
    }

    public static String getUpdateUrl() {
        // The update base from Server is joined with no separator, so it must already end in "/"
        // to form a valid path.
        return Server.getUpdate() + "update/"+getDistribute()+"/android/master.json";
    }

    public static String getConsumerID() {
        return distribute();
    }

    public static String getAppName() {
        return getAppName(MyApplication.getInstance());
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // Reads the label resource id from the package's ApplicationInfo. Only
            // NameNotFoundException is caught, and it gives "".
            int labelRes = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getLangCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Chinese locales map to region codes: zh-TW gives "tw", zh-HK gives "hk", and any other
        // country gives "cn". Other languages return their ISO code, e.g. "en".
        if (language.endsWith("zh")) {
            if (null != country) {
                switch (country) {
                    case "TW":
                        return "tw";
                    case "HK":
                        return "hk";
                    default:
                        return "cn";
                }
            }
            return "cn";
        }
        return language;
    }

    public static String getLanguage() {
        return Lang.langCode();
    }

    public static String getAppVersion() {
        String versionName = "";
        try {
            PackageManager manager = MyApplication.getInstance().getPackageManager();
            PackageInfo info = manager.getPackageInfo(MyApplication.getInstance().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAppCfg() {
        String lang = getLanguage();
        TreeNode ac = UtilsApp.gsAppCfg();
        // When an application.widget section exists, the entry for the current language (e.g.
        // application.widget.en) wins, then application.widget.default. Otherwise the default is
        // <dist>/widget_<lang>.xml.
        if (ac.has("application.widget")) {
            if (!ac.get("application.widget."+lang).isEmpty()) return ac.get("application.widget." + lang);
            else return ac.get("application.widget.default");
        }

        return distribute()+"/widget_"+ lang+".xml";
    }

    public static String getAppAction() {
        return distribute()+"/actions.xml";
    }

    public static String getAppApplication() {
        return distribute()+"/application.xml";
    }

    public static String getDict() {
        return distribute()+"/dict_" + getLanguage() + ".xml";
    }

    public static String getAppCfgDef() {
        // The English widget file serves as the fallback config.
        return distribute()+"/widget_en.xml";
    }

    public static String getLangCfg() {
        return "lang/string_" + getLanguage() + ".xml";
    }

    public static String getLogoFile() {
        return "images/logo.png";
    }
}
