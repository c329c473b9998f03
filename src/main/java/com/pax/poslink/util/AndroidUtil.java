/*
 * Searches the installed-package list from PackageManager by name: lookForApps matches a name
 * prefix, and lookForApp matches a whole name regardless of case.
 */
package com.pax.poslink.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class AndroidUtil {
    public static List<String> lookForApps(Context context, String lookAheadName) {
        List<String> pkgNameList = installedPackageNames(context);
        List<String> result = new ArrayList<String>();
        for (String pkgName: pkgNameList) {
            // Prefix match that drops any name ending in test; for prefix com.example.pos it keeps
            // com.example.pos.app but drops com.example.pos.test.
            if (pkgName.startsWith(lookAheadName) && !pkgName.endsWith("test")) {
                result.add(pkgName);
            }
        }
        return result;
    }

    public static boolean lookForApp(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        boolean result = false;
        for (int i = 0; i < packages.size(); i++) {
            // Stops at the first case-insensitive match; an empty package list gives false.
            if (packages.get(i).packageName.equalsIgnoreCase(appName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static List<String> installedPackageNames(Context context) {
        PackageManager manager = context.getPackageManager();
        // Flag 0 asks only for basic package info, which is enough for the names.
        List<PackageInfo> packages = manager.getInstalledPackages(0);
        List<String> result = new ArrayList<String>();
        for (PackageInfo packageInfo: packages) {
            result.add(packageInfo.packageName);
        }
        return result;
    }


    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
