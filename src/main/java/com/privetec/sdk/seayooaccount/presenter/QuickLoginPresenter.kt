/*
 * loginWithNvs sends the carrier credential in the presenter's main-thread scope. It shows the
 * login loading first and stops it in finally. A successful login is saved to history unless the
 * account is being deleted, and is then passed to the view.
 */
package com.privetec.sdk.seayooaccount.presenter

import com.privetec.sdk.seayooaccount.entity.Credential
import com.privetec.sdk.seayooaccount.model.QuickLoginModel
import com.privetec.sdk.seayooaccount.mvp.IQuickLoginMVP
import kotlinx.coroutines.launch

/**
 * Exchanges a carrier one-tap token for a Privetec account.
 */
class QuickLoginPresenter(private val view: IQuickLoginMVP.View) : BasePresenter() {
    private val model: IQuickLoginMVP.Model = QuickLoginModel()

    fun loginWithNvs(provider: String, credential: Credential) {
        scope.launch {
            view.showLoginLoading(LOADING_DELAY)
            try {
                model.loginWithNvs(provider, credential, reply({ result ->
                    if (result.user.status != LoginPresenter.DELETING) model.saveHistoryAccountData(result)
                    view.onQuickLoginSuccess(result)
                }, view::onQuickLoginFailure))
            } finally {
                view.stopLoginLoading()
            }
        }
    }
}
