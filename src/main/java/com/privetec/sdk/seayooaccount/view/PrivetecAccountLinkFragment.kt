package com.privetec.sdk.seayooaccount.view

import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.presenter.LoginPresenter
import com.privetec.sdk.seayooaccount.support.AccountApi

/**
 * Links an identity (e.g. a TapTap account) to a Privetec account: the user logs into that account
 * on the login page, and the login ends as a link instead.
 */
internal class PrivetecAccountLinkFragment : PrivetecAccountLoginFragment() {

    override val layoutName: String
        get() = "privetec_account_login_fragment"

    override fun onLoginWithOtpSuccess(result: LoginSuccessResult) {
        linkWith(result)
    }

    override fun onLoginWithPasswordSuccess(result: LoginSuccessResult) {
        if (result.deviceGrantRequired) {
            super.onLoginWithPasswordSuccess(result)
        } else {
            linkWith(result)
        }
    }

    private fun linkWith(result: LoginSuccessResult) {
        val api = AccountApi.instance
        api.cacheCurAccount = result
        if (result.user.status == LoginPresenter.DELETING) {
            finishAndExit()
            api.showDeleteDialog()
            return
        }
        updateAutoLoginValue(true)
        if (result.realNameRequired) {
            navigateTo("link_realname_action")
            return
        }
        api.linkSuccessResult?.also {
            it.loginSuccessResult = result
            api.accountNotifyListener?.onLinkAccountSuccess(it)
        }
        finishAndExit()
    }
}
