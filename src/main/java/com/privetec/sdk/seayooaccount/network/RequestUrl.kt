/*
 * getURL joins the endpoint to the path at the given index. It reads the endpoint again on each
 * call and trims trailing slashes, so a parameter ending in "/" still gives one slash before the
 * path.
 */
package com.privetec.sdk.seayooaccount.network

import com.privetec.sdk.combo.parmeters.GlobalParameters

/**
 * Account API addresses: the endpoint from the game's parameters plus the path of each call.
 */
object RequestUrl {
    /**
     * Callers pass positions in this array, so inserting or reordering entries shifts every later
     * call.
     */
    private val paths = arrayOf(
        "/create-login-otp",        // 0
        "/login-with-otp",          // 1
        "/verify-login-token",      // 2
        "/real-name",               // 3
        "/login-with-password",     // 4
        "/create-device-grant-otp", // 5
        "/grant-device-with-otp",   // 6
        "/login-with-nvs",          // 7
        "/create-captcha",          // 8
    )

    private val endpoint: String
        get() = GlobalParameters.getStringValue("privetec_account_api_endpoint").trimEnd('/')

    fun getURL(index: Int): String {
        // An index outside 0..8 throws IllegalArgumentException with this message.
        require(index in paths.indices) { "unknown account API index $index" }
        return endpoint + paths[index]
    }
}
