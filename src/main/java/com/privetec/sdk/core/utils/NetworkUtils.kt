/*
 * Checks connectivity through the legacy activeNetworkInfo API.
 */
package com.privetec.sdk.core.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    /**
     * 网络是否可用 (needs ACCESS_NETWORK_STATE)
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // No active network, or one still connecting, gives false.
        return cm.activeNetworkInfo?.isConnected == true
    }
}
