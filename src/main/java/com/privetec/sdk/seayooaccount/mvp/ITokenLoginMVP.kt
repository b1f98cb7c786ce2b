/*
 * Contract for logging a remembered account in with its stored token. autoLogin answers through
 * the callback, getHistoryAccounts returns the remembered accounts, and saveHistoryAccountData
 * records a successful login.
 */
package com.privetec.sdk.seayooaccount.mvp

import com.privetec.sdk.seayooaccount.entity.HistoryAccount
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack

interface ITokenLoginMVP {
    interface View : IBaseView {
        fun onLoginSuccess(result: LoginSuccessResult)
        fun onLoginFailure(error: String, msg: String)
        /**
         * The view has two loading indicators; the token-login presenter shown uses only the login
         * one.
         */
        fun showProcessLoading()
        fun stopProcessLoading()
        fun showLoginLoading(delayTime: Long)
        fun stopLoginLoading()
    }

    interface Model {
        suspend fun autoLogin(
            userId: String,
            token: String,
            callback: IResponseResultCallBack<LoginSuccessResult>
        )

        suspend fun getHistoryAccounts(): List<HistoryAccount>
        suspend fun saveHistoryAccountData(result: LoginSuccessResult)
    }
}
