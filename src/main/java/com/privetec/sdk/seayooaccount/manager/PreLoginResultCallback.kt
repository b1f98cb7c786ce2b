/*
 * Records whether one-tap pre-login succeeded and then runs the optional completion, so callers go
 * on either way. Failures are also reported to error tracking.
 */
package com.privetec.sdk.seayooaccount.manager

import com.rich.oauth.callback.PreLoginCallback
import com.privetec.sdk.core.utils.LogUtils

internal class PreLoginResultCallback(private val complete: (() -> Unit)?) :
    PreLoginCallback {
    override fun onPreLoginSuccess() {
        LogUtils.i(QuickLoginManager.TAG, "onPreLoginSuccess")
        QuickLoginManager.setPreLoginSuccess(true)
        complete?.invoke()
    }

    override fun onPreLoginFailure(errorMsg: String) {
        LogUtils.e(QuickLoginManager.TAG, "onPreLoginFailure errorMsg = $errorMsg")
        QuickLoginManager.setPreLoginSuccess(false)
        complete?.invoke()
        QuickLoginManager.trackingError("nvs onPreLoginFailure errorMsg:$errorMsg")
    }
}
