package com.privetec.sdk.seayooaccount.presenter

import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.HistoryAccount
import com.privetec.sdk.seayooaccount.model.TokenLoginModel
import com.privetec.sdk.seayooaccount.mvp.ITokenLoginMVP
import com.privetec.sdk.seayooaccount.support.ClientError
import kotlinx.coroutines.launch

/**
 * Logs a remembered account in again with its stored token.
 */
internal class TokenLoginPresenter(private val view: ITokenLoginMVP.View) : BasePresenter() {
    private val model: ITokenLoginMVP.Model = TokenLoginModel()

    /**
     * isAuto marks the login made without the user's tap; its loading shows at once, since the
     * page itself stays hidden.
     */
    fun doTokenLogin(userId: String, token: String, isAuto: Boolean) {
        if (userId.isBlank() || token.isBlank()) {
            view.onLoginFailure(
                ClientError.INVALID_TOKEN.error,
                getStringById(R.string.privetec_account_token_invalid_toast)
            )
            return
        }
        scope.launch {
            view.showLoginLoading(if (isAuto) 0 else LOADING_DELAY)
            try {
                model.autoLogin(userId, token, reply({ result ->
                    model.saveHistoryAccountData(result)
                    view.onLoginSuccess(result)
                }, view::onLoginFailure))
            } finally {
                view.stopLoginLoading()
            }
        }
    }

    /** Newest first; the page's list and the adapter share this list. */
    suspend fun getHistoryAccounts(): MutableList<HistoryAccount> = model.getHistoryAccounts().toMutableList()
}
