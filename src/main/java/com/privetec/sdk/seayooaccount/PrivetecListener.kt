/*
 * Login and link results are stored through setLastPrivetecAccount before they are posted, so the
 * stored account is already updated when subscribers receive the event. Cancel and logout are
 * posted without touching storage.
 */
package com.privetec.sdk.seayooaccount

import com.privetec.sdk.combo.model.LinkAccountMessage
import com.privetec.sdk.combo.model.LogoutSuccessMessage
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.combo.utils.loginCancel
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.seayooaccount.entity.AccountInfo
import com.privetec.sdk.seayooaccount.entity.LinkSuccessResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.setLastPrivetecAccount

/**
 * Turns the account's results into the Bus messages the IdP manager listens to. A login is kept as
 * the last credential of this IdP.
 */
internal class PrivetecListener : AccountNotifyListener {

    override fun onLoginSuccess(result: LoginSuccessResult) {
        val credential = result.user.toCredential()
        SharePreferenceUtils.setLastPrivetecAccount(credential)
        // The credential itself is the event, so subscribers match on its type.
        Bus.post(credential)
    }

    override fun onLoginCancel() {
        Bus.loginCancel()
    }

    override fun onLogoutSuccess() {
        Bus.post(LogoutSuccessMessage())
    }

    override fun onLinkAccountSuccess(result: LinkSuccessResult) {
        // Uses the account from the result, otherwise the cached current account; with neither,
        // nothing is stored or posted and the link goes unreported.
        val account = result.loginSuccessResult ?: AccountApi.instance.cacheCurAccount ?: return
        val credential = account.user.toCredential()
        SharePreferenceUtils.setLastPrivetecAccount(credential)
        // Carries both the Privetec credential and the credential of the identity that was linked.
        Bus.post(LinkAccountMessage(credential = credential, linkCredential = result.credential))
    }

    /**
     * A null mobile becomes an empty string, while userId and token are copied as they stand.
     */
    private fun AccountInfo.toCredential() = PrivetecCredential(userId = userId, token = token, mobile = mobile ?: "")
}
