/*
 * Serves the login page's three ways in: TapTap through IdPManager, SMS code and password. An SMS
 * login takes two calls in order. doAction checks the number, asks for a code and gives the view
 * an action, and doLogin later sends that action with the code. Each request runs in the
 * presenter's scope, shows a loading indicator and stops it in finally. A successful login is
 * remembered unless the account is being deleted or, for a password login, still needs a device
 * grant.
 */
package com.privetec.sdk.seayooaccount.presenter

import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.model.account.IdP
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.model.LoginModel
import com.privetec.sdk.seayooaccount.mvp.ILoginMVP
import kotlinx.coroutines.launch

/**
 * SMS-code and password login of the login page.
 */
internal class LoginPresenter(private val view: ILoginMVP.View) : BasePresenter() {
    private val model: ILoginMVP.Model = LoginModel()

    /**
     * TapTap is offered only when its IdP is available and not disabled for login.
     */
    fun supportTapLogin(): Boolean =
        IdPManager.isIdpAvailable(IdP.TAPTAP) && !IdPManager.disableLogin(IdP.TAPTAP)

    fun doTaptapLogin() {
        IdPManager.login(IdP.TAPTAP)
        view.onTapTapLoginFinish()
    }

    /**
     * Asks the server to send a login code to the phone number.
     */
    fun doAction(mobile: String, captchaId: String, captchaResult: String?) {
        // Checked before any loading shows. A bad number goes to onActionFailure with the client
        // code INVALID_MOBILE rather than a toast, the same path that server errors take.
        if (!isMobile(mobile)) {
            view.onActionFailure(INVALID_MOBILE, getStringById(R.string.privetec_account_mobile_invalid_toast))
            return
        }
        scope.launch {
            view.showProcessLoading()
            try {
                // The number gets AREA_CODE in front, e.g. 12345678901 becomes +8612345678901.
                model.getAction(
                    withAreaCode(mobile), captchaId, captchaResult,
                    reply({ view.onActionSuccess(it.action) }, view::onActionFailure)
                )
            } finally {
                view.stopProcessLoading()
            }
        }
    }

    /**
     * Logs in with the code sent for action.
     */
    fun doLogin(clickGetSmsStatus: Boolean, mobile: String, smsCode: String, action: String) {
        // When this returns true, the login stops with no request and no message from the
        // presenter.
        if (view.isUnCheckProtocol()) return
        // clickGetSmsStatus is the page's record of having asked for a code; without it no request
        // is sent.
        if (!clickGetSmsStatus) {
            view.showToast(getStringById(R.string.privetec_account_get_otp_first_toast))
            return
        }
        if (smsCode.length != OTP_LENGTH) {
            view.showToast(getStringById(R.string.privetec_account_otp_invalid_toast))
            return
        }
        scope.launch {
            view.showLoginLoading(LOADING_DELAY)
            try {
                // The action from doAction's reply goes back to the server with the code.
                model.login(withAreaCode(mobile), smsCode, action, reply({ result ->
                    if (result.user.status != DELETING) model.saveHistoryAccountData(result)
                    view.onLoginWithOtpSuccess(result)
                }, view::onLoginFailure))
            } finally {
                view.stopLoginLoading()
            }
        }
    }

    /**
     * Unlike doLogin, this checks neither the agreement nor the fields before sending the request.
     */
    fun doLoginWithPassword(
        username: String,
        password: String,
        encrypted: Boolean,
        captchaId: String,
        captchaResult: String?
    ) {
        scope.launch {
            view.showLoginLoading(LOADING_DELAY)
            try {
                model.loginWithPassword(username, password, encrypted, captchaId, captchaResult, reply({ result ->
                    // An account that still has to trust this device is saved once the grant succeeds.
                    if (!result.deviceGrantRequired && result.user.status != DELETING) {
                        model.saveHistoryAccountData(result)
                    }
                    // The view gets every success, including one that still needs a device grant,
                    // with deviceGrantRequired in the result.
                    view.onLoginWithPasswordSuccess(result)
                }, view::onLoginFailure))
            } finally {
                view.stopLoginLoading()
            }
        }
    }

    /**
     * Exactly 11 characters, all digits, so a 10-digit number fails and so does "1234567890a".
     * isDigit also accepts non-ASCII digits.
     */
    private fun isMobile(mobile: String) = mobile.length == MOBILE_LENGTH && mobile.all { it.isDigit() }

    /** The account API takes the number with its area code. */
    private fun withAreaCode(mobile: String) = "$AREA_CODE$mobile"

    companion object {
        const val AREA_CODE = "+86"
        const val MOBILE_LENGTH = 11
        const val OTP_LENGTH = 6
        /**
         * User status that keeps a login out of the history.
         */
        const val DELETING = "deleting"
        const val INVALID_MOBILE = "invalid_mobile"
    }
}
