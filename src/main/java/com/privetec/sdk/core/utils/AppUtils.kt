/*
 * Reads this app's version through PackageManager and the device's maker, model and OS release
 * from Build. It also checks whether the package WEIXIN_PACKAGE names is installed.
 */
package com.privetec.sdk.core.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppUtils {
    private const val WEIXIN_PACKAGE = "com.tencent.mm"

    fun getVersionName(context: Context): String = getAppVersionName(context)

    fun getAppVersionName(context: Context): String {
        // versionName is null when the manifest sets none, which gives an empty string.
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }

    @Suppress("DEPRECATION")
    fun getAppVersionCode(context: Context): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 and also carries the major part; older systems only
        // have the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    fun getDeviceName(): String = Build.MANUFACTURER

    fun getDeviceModel(): String = Build.MODEL

    fun getOsVersion(): String = Build.VERSION.RELEASE

    fun isWeiXinInstalled(context: Context): Boolean {
        return try {
            // Only whether this lookup throws matters; from Android 11, package visibility rules
            // can also make an undeclared package look absent.
            context.packageManager.getPackageInfo(WEIXIN_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
