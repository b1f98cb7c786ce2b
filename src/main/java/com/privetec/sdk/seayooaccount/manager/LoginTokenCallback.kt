/*
 * Handles the result of a one-tap login token request. On success it sends the token and carrier
 * to the presenter's NVS login. On failure it clears the pre-login flag, opens the regular login,
 * closes the one-tap page and shows a toast chosen from the error code.
 */
package com.privetec.sdk.seayooaccount.manager

import android.app.Activity
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.rich.oauth.callback.TokenCallback
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.TencentCloudCredential
import com.privetec.sdk.seayooaccount.entity.TencentCloudError
import com.privetec.sdk.seayooaccount.view.PrivetecAccountActivity

/**
 * Keeps the activity and hideBack from QuickLoginManager.login, so a failure can reopen the
 * regular login with the same back-button setting.
 */
internal class LoginTokenCallback(
    private val activity: Activity, private val hideBack: Boolean
) : TokenCallback {
    override fun onTokenSuccessResult(token: String, carrier: String) {
        LogUtils.i(QuickLoginManager.TAG, "onTokenSuccessResult carrier = $carrier")
        QuickLoginManager.presenter.loginWithNvs(
            QuickLoginManager.nvsProvider,
            TencentCloudCredential(token, carrier)
        )
    }

    override fun onTokenFailureResult(errorMsg: String) {
        LogUtils.e(QuickLoginManager.TAG, "onTokenFailureResult errorMsg = $errorMsg")
        QuickLoginManager.trackingError("nvs onTokenFailureResult errorMsg:$errorMsg")
        QuickLoginManager.setPreLoginSuccess(false)
        //nvs 检测环境失败走普通登录
        PrivetecAccountActivity.login(activity, hideBack)
        QuickLoginManager.closeQuickLoginPage()
        var error: TencentCloudError? = null
        // errorMsg may not be JSON; a parse failure is only printed and leaves error null, which
        // falls to the network-error text.
        try {
            error = Gson().fromJson(errorMsg, TencentCloudError::class.java)
        } catch (e: JsonParseException) {
            printStackTrace { e.printStackTrace() }
        } catch (e: Exception) {
            printStackTrace { e.printStackTrace() }
        }
        // Example: a payload with code 103211 gives the credential-expired text, while an unlisted
        // code shows the payload's own msg.
        val msg = when {
            error == null || error.code == 200022 -> getStringById(R.string.combo_network_error)
            error.code == 103211 -> getStringById(R.string.combo_credential_expired_error)
            else -> error.msg
        }
        ToastUtils.showLong(msg)
    }
}
