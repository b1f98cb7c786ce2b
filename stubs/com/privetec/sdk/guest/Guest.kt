/*
 * Stand-in for the guest login module (Module.GUEST, "guest"), which signs a player in without an
 * account. It keeps a guest id and secret for this device and posts them as a GuestCredential; the
 * SDK signs that in with the backend. resetGuest forgets them, so the next login is a new guest.
 */
package com.privetec.sdk.guest

import android.app.Activity
import android.content.Context
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.interfaces.IdPParameters
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.LogoutSuccessMessage
import com.privetec.sdk.combo.model.account.GuestCredential
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils
import java.util.UUID

class Guest : IIdP {
    private val tag = "Guest#"

    override fun setup(activity: Activity, idPParameters: IdPParameters) {}

    /**
     * Posts this device's guest; the first login on the device creates it.
     */
    override fun login(activity: Activity) {
        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var guestId = preferences.getString(GUEST_ID, null)
        var guestSecret = preferences.getString(GUEST_SECRET, null)
        if (guestId == null || guestSecret == null) {
            guestId = UUID.randomUUID().toString()
            guestSecret = UUID.randomUUID().toString()
            preferences.edit().putString(GUEST_ID, guestId).putString(GUEST_SECRET, guestSecret).apply()
        }
        LogUtils.i(tag, "login guestId = $guestId")
        Bus.post(GuestCredential(guestId, guestSecret))
    }

    override fun logout(activity: Activity) {
        Bus.post(LogoutSuccessMessage())
    }

    override fun resetGuest(activity: Activity): Boolean {
        LogUtils.i(tag, "resetGuest")
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply()
        return true
    }

    override fun isFeatureAvailable(feature: Feature): Boolean = false

    override fun getVersion(): String = "stand-in"

    private companion object {
        const val PREFERENCES = "combo_guest"
        const val GUEST_ID = "guest_id"
        const val GUEST_SECRET = "guest_secret"
    }
}
