/*
 * Reports whether the device runs Android 8.0 (API 26) or later.
 */
package com.privetec.sdk.core.utils

import android.os.Build

object PlatformUtils {
    fun is26OrHigher(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
}
