/*
 * Contract for carrier one-tap login. The model trades a provider name and credential for a login
 * result through the callback and can remember that account. The view gets a success or an error
 * code and message.
 */
package com.privetec.sdk.seayooaccount.mvp

import com.privetec.sdk.seayooaccount.entity.Credential
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack

interface IQuickLoginMVP {
    interface View : IBaseView {
        fun onQuickLoginSuccess(result: LoginSuccessResult)
        fun onQuickLoginFailure(error: String, msg: String)
        fun showLoginLoading(delayTime: Long)
        fun stopLoginLoading()
    }

    interface Model {
        suspend fun loginWithNvs(
            provider: String,
            credential: Credential,
            callback: IResponseResultCallBack<LoginSuccessResult>
        )

        suspend fun saveHistoryAccountData(result: LoginSuccessResult)
    }
}
