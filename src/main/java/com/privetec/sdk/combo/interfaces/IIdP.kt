package com.privetec.sdk.combo.interfaces

import android.app.Activity
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.RoleInfo
import com.privetec.sdk.combo.model.UpdateGameOptions
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.error.InternalError

/**
 * A login module. It reports results by posting on the Bus: a Credential on login success, and
 * login, logout, quit, update-game, kick-out, switch-account and link-account messages.
 */
interface IIdP : IModule {
    fun setup(activity: Activity, idPParameters: IdPParameters)

    fun login(activity: Activity)

    fun logout(activity: Activity)

    fun switchAccount(activity: Activity) {}

    fun quit(activity: Activity) {}

    /**
     * Resets the guest account; true when it was reset.
     */
    fun resetGuest(activity: Activity): Boolean = false

    fun isFeatureAvailable(feature: Feature): Boolean

    fun reportCreateRole(roleInfo: RoleInfo) {}

    fun reportEnterGame(roleInfo: RoleInfo) {}

    /**
     * Tells the module how the SDK sign-in with its credential ended.
     */
    fun signInCompletion(isSucceed: Boolean, credential: Credential, error: InternalError?) {}

    /**
     * The credential of the last login, to preset the login dialog with.
     */
    fun getLastCredential(): Credential? = null

    fun contactSupport(activity: Activity) {}

    fun linkAccount(credential: Credential) {}

    fun updateGame(activity: Activity, options: UpdateGameOptions) {}

    /**
     * True when login with this module is turned off.
     */
    fun disableLogin(): Boolean = false
}

/**
 * What a login module is set up with.
 */
data class IdPParameters(val gameId: String)
