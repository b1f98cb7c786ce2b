package com.privetec.sdk.core.utils

import android.os.SystemClock

object UIUtils {
    private var lastClickTime = 0L

    /**
     * 是否快速重复点击: true when the previous accepted click was less than intervalMs ago. Only
     * accepted clicks restart the interval.
     */
    fun isQuickDoubleClick(intervalMs: Long = 500L): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < intervalMs) {
            return true
        }
        lastClickTime = now
        return false
    }
}
