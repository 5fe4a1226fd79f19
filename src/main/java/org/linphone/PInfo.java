package org.linphone;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.linphone.oldmediastream.Log;

public class PInfo {
    private static String CHROME_NAME = "com.android.chrome";
    private static String DAVDROID_NAME = "at.bitfire.davdroid";

    public String appname = "";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;
    private void prettyPrint() {
        Log.i("appname: "+appname+"   \n" +
                "pname: "+pname+"   \n" +
                "versionName: "+versionName+"   \n" +
                "versionCode: "+versionCode);
    }

    /**
     * Example: with Chrome at version code 123 the loop returns 123; without Chrome, or if its
     * versionName is null so it was filtered out, the result is 0.
     */
    public static int getChromeVersionCode(Context context) {
        for (PInfo pInfo : getPackages(context)) {
            if (CHROME_NAME.equals(pInfo.pname)) {
                return pInfo.versionCode;
            }
        }
        return 0;
    }

    public static String getChromeVersionNumber(Context context) {
        for (PInfo pInfo : getPackages(context)) {
            if (CHROME_NAME.equals(pInfo.pname)) {
                return pInfo.versionName;
            }
        }
        return "0.0.0.0";
    }

    /**
     * On Android R and above this returns true without consulting the package manager.
     */
    public static boolean isChromeAvailable(Context context) {
        if (LinphoneUtils.isAndroidRAndAbove())
            return true;

        PackageManager pm = context.getPackageManager();
        if (pm == null) return false;
        try {
            ApplicationInfo ai = pm.getPackageInfo(CHROME_NAME, PackageManager.GET_ACTIVITIES).applicationInfo;
            // A Chrome package that is installed but disabled counts as unavailable.
            return ai != null && ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown when no installed package has that name.
            return false;
        }
    }

    public static int getBelribexDavVersionCode(Context context) {
        for (PInfo pInfo : getPackages(context)) {
            if (DAVDROID_NAME.equals(pInfo.pname)) {
                return pInfo.versionCode;
            }
        }
        return 0;
    }

    private static ArrayList<PInfo> getPackages(Context context) {
        ArrayList<PInfo> apps = getInstalledApps(context, false);
        return apps;
    }

    /**
     * With getSysPackages false, packages whose versionName is null are left out; getPackages
     * always passes false.
     */
    private static ArrayList<PInfo> getInstalledApps(Context context, boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            if ((!getSysPackages) && (p.versionName == null)) {
                continue;
            }
            PInfo newInfo = new PInfo();
            newInfo.appname = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
            newInfo.pname = p.packageName;
            newInfo.versionName = p.versionName;
            newInfo.versionCode = p.versionCode;
            newInfo.icon = p.applicationInfo.loadIcon(context.getPackageManager());
            res.add(newInfo);
        }
        return res;
    }

}
