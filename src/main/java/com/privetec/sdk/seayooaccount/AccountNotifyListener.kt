package com.privetec.sdk.seayooaccount

import com.privetec.sdk.seayooaccount.entity.LinkSuccessResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult

/**
 * Where the account pages report how a login, logout or link ended.
 */
internal interface AccountNotifyListener {
    fun onLoginSuccess(result: LoginSuccessResult)
    fun onLoginCancel()
    fun onLogoutSuccess()
    fun onLinkAccountSuccess(result: LinkSuccessResult)
}
