/*
 * Reports whether the package named in WEIXIN_PACKAGE_NAME is installed: a normal return from
 * getPackageInfo counts as installed, and NameNotFoundException counts as not installed.
 */
package com.privetec.sdk.seayoostore.utils

import android.content.Context
import android.content.pm.PackageManager

object AppInstallUtils {
    private const val WEIXIN_PACKAGE_NAME = "com.tencent.mm"

    fun isWeixinInstall(context: Context): Boolean {
        return try {
            context.packageManager.getPackageInfo(WEIXIN_PACKAGE_NAME, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
