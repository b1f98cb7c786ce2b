package com.xingin.xhssharesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.xingin.xhssharesdk.core.XhsShareSdk;
import com.xingin.xhssharesdk.model.other.VersionCheckResult;

/**
 * Stand-in for the Xiaohongshu share SDK's XhsShareSdkTools: asks the PackageManager whether the
 * Xiaohongshu app is installed (-1 if not) and whether the installed version has an activity that
 * takes a note share (-2 if not).
 */
public class XhsShareSdkTools {
    public static VersionCheckResult isSupportShareNote(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(XhsShareSdk.PACKAGE_XHS, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new VersionCheckResult(-1, "Xiaohongshu is not installed");
        }
        Intent intent = new Intent(XhsShareSdk.ACTION_SHARE_NOTE).setPackage(XhsShareSdk.PACKAGE_XHS);
        if (pm.resolveActivity(intent, 0) == null) {
            return new VersionCheckResult(-2, "this Xiaohongshu version cannot share notes");
        }
        return new VersionCheckResult(0, "");
    }
}
