/*
 * doSubmit checks its input on the device, then requires a cached current account before it sends
 * anything. A failed check never reaches the server. The reply goes to the view only while the
 * launched coroutine is active, and the login loading shown for the request stops in finally.
 */
package com.privetec.sdk.seayooaccount.presenter

import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.AccountInfo
import com.privetec.sdk.seayooaccount.entity.ErrorResponseResult
import com.privetec.sdk.seayooaccount.model.RealNameModel
import com.privetec.sdk.seayooaccount.mvp.IRealNameMVP
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.support.ClientError
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Submits the real name and identity card number of the logged-in account.
 */
internal class RealNamePresenter(private val view: IRealNameMVP.View) : BasePresenter() {
    private val model: IRealNameMVP.Model = RealNameModel()

    fun doSubmit(realName: String, identityCard: String) {
        // Blank covers both empty and whitespace-only names.
        if (realName.isBlank()) {
            view.showToast(getStringById(R.string.privetec_account_real_name_required_toast))
            return
        }
        // Only the length is checked: exactly 18 characters of any kind, so a 15-character number
        // is refused.
        if (identityCard.length != IDENTITY_CARD_LENGTH) {
            view.showToast(getStringById(R.string.privetec_account_identity_card_invalid_toast))
            return
        }
        // Read once before launch; its user is the fallback when the reply has no body.
        val curAccount = AccountApi.instance.cacheCurAccount
        if (curAccount == null) {
            // A missing logged-in account is reported as the client's invalid-token error, and no
            // request is made.
            view.onRealNameFailure(
                ClientError.INVALID_TOKEN.error,
                getStringById(R.string.privetec_account_token_invalid_toast)
            )
            return
        }
        scope.launch {
            view.showLoginLoading(LOADING_DELAY)
            try {
                model.submit(realName, identityCard, object : IResponseResultCallBack<AccountInfo> {
                    // The reply's body is the account; without one the cached account stands.
                    override suspend fun onSuccess(result: AccountInfo?) {
                        if (isActive) view.onRealNameSuccess(result ?: curAccount.user)
                    }

                    override suspend fun onError(error: ErrorResponseResult) {
                        if (isActive) view.onRealNameFailure(error.error, error.message)
                    }
                })
            } finally {
                view.stopLoginLoading()
            }
        }
    }

    companion object {
        const val IDENTITY_CARD_LENGTH = 18
    }
}
