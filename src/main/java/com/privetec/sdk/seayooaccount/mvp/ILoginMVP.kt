/*
 * Contract between the login page and its presenter. getAction asks for an SMS code and yields an
 * action, which login then sends with the code. loginWithPassword stands alone. Model calls
 * suspend and answer through callbacks, and the view gets a success or an error code and message.
 */
package com.privetec.sdk.seayooaccount.mvp

import com.privetec.sdk.seayooaccount.entity.CreateLoginOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack

/**
 * SMS-code and password login.
 */
interface ILoginMVP {
    interface View : IBaseView {
        fun onActionSuccess(action: String)
        fun onActionFailure(error: String, msg: String)
        fun onLoginWithOtpSuccess(result: LoginSuccessResult)
        fun onLoginFailure(error: String, msg: String)
        fun onLoginWithPasswordSuccess(result: LoginSuccessResult)
        /**
         * The presenter calls this straight after it hands the TapTap login to IdPManager.
         */
        fun onTapTapLoginFinish()
        /**
         * True stops an SMS-code login before any request, and the presenter shows no message of
         * its own.
         */
        fun isUnCheckProtocol(): Boolean
        fun showLoginLoading(delayTime: Long)
        fun stopLoginLoading()
        fun showProcessLoading()
        fun stopProcessLoading()
    }

    interface Model {
        /**
         * captchaResult may be null here, as it may in loginWithPassword.
         */
        suspend fun getAction(
            mobile: String,
            captchaId: String,
            captchaResult: String?,
            callback: IResponseResultCallBack<CreateLoginOtpSuccessResult>
        )

        suspend fun login(
            mobile: String,
            otp: String,
            action: String,
            callback: IResponseResultCallBack<LoginSuccessResult>
        )

        suspend fun loginWithPassword(
            username: String,
            password: String,
            encrypted: Boolean,
            captchaId: String,
            captchaResult: String?,
            callback: IResponseResultCallBack<LoginSuccessResult>
        )

        suspend fun saveHistoryAccountData(result: LoginSuccessResult)
    }
}
