package com.privetec.sdk.seayooaccount.support

import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.seayooaccount.utils.HistoryAccountDB
import com.privetec.sdk.seayooaccount.utils.setAutoLogin

/**
 * Keeps the automatic login in step with the remembered accounts.
 */
internal object AutoLoginManager {

    /**
     * With isDeleteHistory, the account signed by signature is being forgotten: if it is the one
     * the automatic login would use, the automatic login stops and the next newest account takes
     * its place.
     */
    suspend fun saveHistoryAccountInfo(signature: String, isDeleteHistory: Boolean = false) {
        val api = AccountApi.instance
        if (isDeleteHistory && api.cacheLastLoggedInAccount?.signature == signature) {
            SharePreferenceUtils.setAutoLogin(false)
            api.cacheLastLoggedInAccount = HistoryAccountDB().loadAll().firstOrNull { it.signature != signature }
        }
    }

    suspend fun deleteHistoryAccount(unionId: String) {
        HistoryAccountDB().deleteInfoByUserId(unionId)
    }
}
