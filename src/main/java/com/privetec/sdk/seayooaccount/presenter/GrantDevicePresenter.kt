/*
 * Drives the device-grant page. doCreateDeviceGrantOtp asks the server to send a code for the
 * ticket. doGrantDevice checks the code's length and trades the ticket and code for a grant. It
 * then builds a login result from the grant and the cached pending account, saves it and hands it
 * to the view. Both methods run in the presenter's main-thread scope and show the login loading
 * first. The finally block stops that loading on success, on failure and on cancellation.
 */
package com.privetec.sdk.seayooaccount.presenter

import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.CreateDeviceGrantOtpSuccessResult
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.model.GrantDeviceModel
import com.privetec.sdk.seayooaccount.mvp.IGrantDeviceMVP
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import com.privetec.sdk.seayooaccount.support.AccountApi
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Trusts this device for the account of a password login that asked for it, with a code sent to
 * the account's phone.
 */
internal class GrantDevicePresenter(private val view: IGrantDeviceMVP.View) : BasePresenter() {
    private val model: IGrantDeviceMVP.Model = GrantDeviceModel()

    fun doCreateDeviceGrantOtp(ticket: String) {
        scope.launch {
            view.showLoginLoading(LOADING_DELAY)
            try {
                // The reply carries nothing the page needs, so an empty one is a success too.
                model.createDeviceGrantOtp(ticket, object : IResponseResultCallBack<CreateDeviceGrantOtpSuccessResult> {
                    override suspend fun onSuccess(result: CreateDeviceGrantOtpSuccessResult?) {
                        // isActive is the launched coroutine's, so a reply that arrives after
                        // cancel() reaches no view method.
                        if (isActive) view.onCreateDeviceGrantOtpSuccess(result)
                    }

                    override suspend fun onError(error: ErrorResponseResult) {
                        if (isActive) view.onCreateDeviceGrantOtpFailure(error.error, error.message)
                    }
                })
            } finally {
                view.stopLoginLoading()
            }
        }
    }

    fun doGrantDevice(ticket: String, otp: String) {
        // The code must be exactly LoginPresenter.OTP_LENGTH (6) characters. A 5-character code
        // shows a toast and sends nothing. The characters are not checked to be digits.
        if (otp.length != LoginPresenter.OTP_LENGTH) {
            view.showToast(getStringById(R.string.privetec_account_otp_invalid_toast))
            return
        }
        scope.launch {
            view.showLoginLoading(LOADING_DELAY)
            try {
                model.grantDeviceWithOtp(ticket, otp, reply({ granted ->
                    // The account of the password login, now with this device trusted.
                    val pending = AccountApi.instance.cacheCurAccount
                    // The grant reply's user wins. Without one, the user of the cached account
                    // from the password login fills in. With neither, the grant counts as a server
                    // error.
                    val user = granted.user ?: pending?.user
                    if (user == null) {
                        view.onGrantDeviceFailure(SERVICE_UNAVAILABLE, getStringById(R.string.combo_server_error))
                    } else {
                        // realNameRequired falls back the same way, then to false. For example, a
                        // null value in the grant and true in the cache give true.
                        val result = LoginSuccessResult(
                            user = user,
                            realNameRequired = granted.realNameRequired ?: pending?.realNameRequired ?: false,
                        )
                        // Saved before the view is told, with no check of the deleting status.
                        model.saveHistoryAccountData(result)
                        view.onGrantDeviceSuccess(result)
                    }
                }, view::onGrantDeviceFailure))
            } finally {
                // Runs on success, failure and cancellation alike.
                view.stopLoginLoading()
            }
        }
    }
}
