/*
 * Holds the account SDK's process-wide state and entry points in one lazily created instance
 * reached through the companion. init must run first: it stores a weak reference to the game
 * activity and that activity's requested orientation. showDeleteDialog and linkAccount depend on
 * that reference and skip their screens without it. login reads the last logged-in history account
 * on an IO coroutine, then continues on the main thread. switch, logout and onDeleteLoginInfoById
 * first turn auto-login off, and the web pages open URLs read from GlobalParameters.
 */
package com.privetec.sdk.seayooaccount.support

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.startWebContentActivity
import com.privetec.sdk.combo.view.AlertDialog
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.safelyShow
import com.privetec.sdk.seayooaccount.AccountNotifyListener
import com.privetec.sdk.seayooaccount.R
import com.privetec.sdk.seayooaccount.entity.HistoryAccount
import com.privetec.sdk.seayooaccount.entity.LinkSuccessResult
import com.privetec.sdk.seayooaccount.entity.LoginSuccessResult
import com.privetec.sdk.seayooaccount.manager.QuickLoginManager
import com.privetec.sdk.seayooaccount.utils.HistoryAccountDB
import com.privetec.sdk.seayooaccount.utils.setAutoLogin
import com.privetec.sdk.seayooaccount.view.PrivetecAccountActivity
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AccountApi private constructor() {
    /**
     * Set by setAccountListener; logout calls onLogoutSuccess on it, and nothing is notified while
     * it is null.
     */
    internal var accountNotifyListener: AccountNotifyListener? = null
    /**
     * openLoginWithTokenWebView reads the user id and token from here, and logout clears it.
     */
    internal var cacheCurAccount: LoginSuccessResult? = null
    internal var cacheLastLoggedInAccount: HistoryAccount? = null
    internal var linkSuccessResult: LinkSuccessResult? = null
    internal var gameActivityScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    /**
     * A weak reference does not keep the activity alive; once the activity is collected,
     * withActivity and linkAccount do nothing.
     */
    private var cacheActivity: WeakReference<Activity>? = null

    internal fun setAccountListener(listener: AccountNotifyListener) {
        this.accountNotifyListener = listener
    }

    /**
     * Each call makes a new scope that no lifecycle cancels; the main-thread step launches only
     * after the history read finishes.
     */
    internal fun login(activity: Activity) {
        CoroutineScope(Dispatchers.IO).launch {
            val historyAccountDb = HistoryAccountDB()
            cacheLastLoggedInAccount = historyAccountDb.getLastLoggedInAccount()
            MainScope().launch { loginActivityCoroutine(activity) }
        }
    }

    //切换账号
    internal fun switch(activity: Activity) {
        // Auto-login is turned off before the login flow restarts.
        SharePreferenceUtils.setAutoLogin(false)
        login(activity)
    }

    //登出账号
    internal fun logout(activity: Activity) {
        SharePreferenceUtils.setAutoLogin(false)
        // Cleared before the listener is notified, so the listener already sees no current
        // account.
        cacheCurAccount = null
        accountNotifyListener?.onLogoutSuccess()
        QuickLoginManager.preLogin(activity)

    }

    internal fun openLoginWithTokenWebView(
        activity: Activity,
        landingPage: String?
    ) {

        val endPoint = GlobalParameters.getStringValue("privetec_account_web_api_endpoint")
        // With user id 42, token abc and landing page home, the path is
        // /api/login-with-token?user_id=42&token=abc&landing_page=home. With no current account it
        // is empty, so only the endpoint opens.
        val uri = cacheCurAccount?.user?.run {
            StringBuilder().apply {
                append(
                    "/api/login-with-token?user_id=$userId&token=$token"
                )
                landingPage?.let {
                    append(
                        "&landing_page=$it"
                    )
                }
            }.toString()
        } ?: ""
        activity.startWebContentActivity(endPoint + uri)

    }

    private fun getContactSupportUrl() =
        GlobalParameters.getStringValue("privetec_account_support_url")

    internal fun openContactSupportWebView(
        activity: Activity,
    ) {
        activity.startWebContentActivity(getContactSupportUrl())
    }

    internal fun showDeleteDialog() {
        // Shows nothing if init never ran or the cached activity was collected.
        withActivity { activity ->
            AlertDialog(activity)
                .setContentTitle(
                    getStringById(R.string.combo_login_account_deleting_dialog_title)
                )
                .setContentText(
                    getStringById(R.string.combo_login_account_deleting_dialog_text)
                )
                .setLeftButtonText(
                    R.color.privetec_account_theme_color,
                    getStringById(R.string.combo_switch_account_button),
                    DeleteDialogLeftListener(this, activity)
                )
                .setRightButtonText(
                    getStringById(R.string.combo_open_privetec_account_website_button),
                    DeleteDialogRightListener(activity),
                    false
                ).safelyShow()
        }
    }

    private fun openPrivetecAccountWebView(activity: Context) {
        activity.startWebContentActivity(
            GlobalParameters.getStringValue("privetec_account_website_url")
        )
    }

    private fun withActivity(activityAction: (Activity) -> Unit) {
        cacheActivity?.get()?.let {
            activityAction(it)
        }
    }

    //初始化缓存activity接口
    internal fun init(activity: Activity) {
        // Saved before the new activity is cached.
        gameActivityScreenOrientation = activity.requestedOrientation
        // Clears the previous reference before a new one replaces it.
        cacheActivity?.clear()
        cacheActivity = WeakReference(activity)
    }

    internal fun linkAccount(credential: Credential) {
        // The result is stored even when no activity is cached, but the link screen opens only
        // with a live activity.
        linkSuccessResult = LinkSuccessResult(null, credential)
        cacheActivity?.get()?.let { PrivetecAccountActivity.link(it) }
    }

    internal fun onDeleteLoginInfoById(externalId: String) {
        SharePreferenceUtils.setAutoLogin(false)
        // The deletion runs on an IO thread after auto-login is off, so this call returns before
        // it finishes.
        CoroutineScope(Dispatchers.IO).launch { deleteLoginInfoByIdCoroutine(externalId) }
    }

    /**
     * The contact option counts as supported only when the configured support URL has a non-space
     * character.
     */
    internal fun isSupportContact() = getContactSupportUrl().isNotBlank()

    companion object {

        // Java callers get instance() alongside getInstance(), which both return the same object.
        @get:JvmName("instance")
        val instance: AccountApi
            get() = Holder.singletonInstance

        fun getInstance(): AccountApi = instance
    }

    /**
     * Holder is initialised on first access, so one AccountApi is created lazily under the JVM's
     * class-initialisation lock.
     */
    private object Holder {
        val singletonInstance: AccountApi =
            AccountApi()
    }
}
