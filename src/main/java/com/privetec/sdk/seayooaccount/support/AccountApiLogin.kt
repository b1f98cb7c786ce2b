package com.privetec.sdk.seayooaccount.support

import android.app.Activity
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.seayooaccount.manager.QuickLoginManager
import com.privetec.sdk.seayooaccount.utils.HistoryAccountDB
import com.privetec.sdk.seayooaccount.view.PrivetecAccountActivity

/**
 * Opens the first login page: the remembered account's page when there is one (it logs in by
 * itself while auto-login is on), else the carrier one-tap page when it is ready, else the SMS-code
 * page with nothing to go back to.
 */
internal fun AccountApi.loginActivityCoroutine(activity: Activity) {
    when {
        cacheLastLoggedInAccount != null -> PrivetecAccountActivity.switch(activity)
        QuickLoginManager.isPreLoginSuccess -> QuickLoginManager.login(activity, hideBack = true)
        else -> PrivetecAccountActivity.login(activity, hideBack = true)
    }
}

/**
 * Forgets the stored login of one user on this device.
 */
internal suspend fun AccountApi.deleteLoginInfoByIdCoroutine(externalId: String) {
    val db = HistoryAccountDB()
    db.deleteInfoByUserId(externalId)
    if (cacheLastLoggedInAccount?.userId == externalId) {
        cacheLastLoggedInAccount = db.getLastLoggedInAccount()
    }
    val last: PrivetecCredential? = SharePreferenceUtils.getLastPrivetecAccount()
    if (last?.userId == externalId) {
        SharePreferenceUtils.clearLastPrivetecAccount()
    }
}
