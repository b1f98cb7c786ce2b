/*
 * Backs token-based login: autoLogin posts the user id and token through HttpProxy.post, which
 * hands a parsed LoginSuccessResult or an error to the callback. The other two methods read and
 * write the local history-account store. After a save, the returned account becomes the cached
 * last-logged-in account on AccountApi.
 */
package com.privetec.sdk.seayooaccount.model

import com.privetec.sdk.seayooaccount.entity.HistoryAccount
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.mvp.ITokenLoginMVP
import com.privetec.sdk.seayooaccount.network.HttpProxy
import com.privetec.sdk.seayooaccount.network.IResponseResultCallBack
import com.privetec.sdk.seayooaccount.network.RequestUrl
import com.privetec.sdk.seayooaccount.support.AccountApi
import com.privetec.sdk.seayooaccount.utils.HistoryAccountDB

internal class TokenLoginModel : BaseModel(), ITokenLoginMVP.Model {
    override suspend fun autoLogin(
        userId: String,
        token: String,
        callback: IResponseResultCallBack<LoginSuccessResult>
    ) {
        val params = mapOf(
            "user_id" to userId,
            "token" to token
        )
        HttpProxy.post(RequestUrl.getURL(2), params, callback)
    }

    override suspend fun getHistoryAccounts(): List<HistoryAccount> {
        return HistoryAccountDB().loadAll()
    }

    override suspend fun saveHistoryAccountData(result: LoginSuccessResult) {
        val historyAccountDB = HistoryAccountDB()
        val lastAccount: HistoryAccount? = historyAccountDB.saveOrUpdate(result.user)
        // A null from saveOrUpdate leaves the previously cached last account unchanged.
        if (lastAccount != null) {
            AccountApi.getInstance().cacheLastLoggedInAccount = lastAccount
        }
    }

}
