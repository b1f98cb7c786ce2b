/*
 * Stand-in for the TapTap login module (Module.TAPTAP, "taptap"). There is no TapTap app or
 * authorization here: the TapTap account of this device is a kid and mac key made on its first
 * login and kept. Login posts CheckIdentityExistsMessage with that TapTapCredential, and the SDK
 * signs in a known identity or opens the account module's link page for an unknown one.
 */
package com.privetec.sdk.taptap

import android.app.Activity
import android.content.Context
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.interfaces.IdPParameters
import com.privetec.sdk.combo.model.CheckIdentityExistsMessage
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.LogoutSuccessMessage
import com.privetec.sdk.combo.model.account.TapTapCredential
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import java.util.UUID

class TapTap : IIdP {
    private val tag = "TapTap#"

    override fun setup(activity: Activity, idPParameters: IdPParameters) {}

    override fun login(activity: Activity) {
        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var kid = preferences.getString(KID, null)
        var macKey = preferences.getString(MAC_KEY, null)
        if (kid == null || macKey == null) {
            kid = UUID.randomUUID().toString()
            macKey = UUID.randomUUID().toString()
            preferences.edit().putString(KID, kid).putString(MAC_KEY, macKey).apply()
        }
        LogUtils.i(tag, "login kid = $kid")
        val credential = TapTapCredential(kid, macKey)
        Bus.post(CheckIdentityExistsMessage(credential, credential.kid))
    }

    override fun logout(activity: Activity) {
        Bus.post(LogoutSuccessMessage())
    }

    override fun isFeatureAvailable(feature: Feature): Boolean = false

    override fun getVersion(): String = "stand-in"

    private companion object {
        const val PREFERENCES = "combo_taptap"
        const val KID = "kid"
        const val MAC_KEY = "mac_key"
    }
}
