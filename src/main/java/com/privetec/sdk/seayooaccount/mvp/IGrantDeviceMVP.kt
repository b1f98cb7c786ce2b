/*
 * Contract for the two-step device grant. The model first asks for a code for a ticket, then
 * trades the ticket and code for a grant, and can remember the resulting login. Each step answers
 * the view through its own success or failure method.
 */
package com.privetec.sdk.seayooaccount.mvp

import com.privetec.sdk.seayooaccount.entity.CreateDeviceGrantOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.GrantDeviceWithOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack

/**
 * Trusting this device for an account after a password login asked for it.
 */
interface IGrantDeviceMVP {
    interface View : IBaseView {
        /**
         * The result is nullable because the presenter passes an empty reply on as a success.
         */
        fun onCreateDeviceGrantOtpSuccess(result: CreateDeviceGrantOtpSuccessResult?)
        fun onCreateDeviceGrantOtpFailure(error: String, msg: String)
        fun onGrantDeviceSuccess(result: LoginSuccessResult)
        fun onGrantDeviceFailure(error: String, msg: String)
        /**
         * delayTime is the wait that the presenters pass before the loading shows, either
         * LOADING_DELAY or 0.
         */
        fun showLoginLoading(delayTime: Long)
        fun stopLoginLoading()
    }

    interface Model {
        suspend fun createDeviceGrantOtp(
            ticket: String,
            callback: IResponseResultCallBack<CreateDeviceGrantOtpSuccessResult>
        )

        suspend fun grantDeviceWithOtp(
            ticket: String,
            otp: String,
            callback: IResponseResultCallBack<GrantDeviceWithOtpSuccessResult>
        )

        /**
         * Takes a login result that the presenter builds from the grant reply.
         */
        suspend fun saveHistoryAccountData(result: LoginSuccessResult)
    }
}
