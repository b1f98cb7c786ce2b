/*
 * Routes login, logout, quit, game update, support and role reports to the identity-provider
 * modules kept in an EnumMap keyed by Module, and turns their bus messages into game callbacks.
 * loadModules must run before anything else, because the map is lateinit and almost every method
 * reads it directly. The latest Activity is held weakly, and most dialogs and retries run only
 * while it is still alive. A module's login posts a Credential on the bus; that credential is
 * signed in with the server in a main-thread coroutine, which stores the returned user, arms the
 * anti-addiction kick-out timer, and then shows a welcome dialog or reports success. Failed
 * sign-ins and identity links are sorted into client, network/server and other errors, and each
 * kind has its own dialog or callback path.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.privetec.sdk.R
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.interfaces.IIdP
import com.privetec.sdk.combo.interfaces.IPrivetecAccount
import com.privetec.sdk.combo.interfaces.IdPParameters
import com.privetec.sdk.combo.model.CheckIdentityExistsMessage
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.KickOutMessage
import com.privetec.sdk.combo.model.LinkAccountMessage
import com.privetec.sdk.combo.model.LoginCancelMessage
import com.privetec.sdk.combo.model.LoginEvent
import com.privetec.sdk.combo.model.LoginFailMessage
import com.privetec.sdk.combo.model.LogoutFailMessage
import com.privetec.sdk.combo.model.LogoutSuccessMessage
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.QuitFailMessage
import com.privetec.sdk.combo.model.QuitSuccessMessage
import com.privetec.sdk.combo.model.RegisterEvent
import com.privetec.sdk.combo.model.RoleInfo
import com.privetec.sdk.combo.model.SwitchAccountSuccessMessage
import com.privetec.sdk.combo.model.UIMode
import com.privetec.sdk.combo.model.UpdateGameFailMessage
import com.privetec.sdk.combo.model.UpdateGameOptions
import com.privetec.sdk.combo.model.UpdateGameSuccessMessage
import com.privetec.sdk.combo.model.UserEvent
import com.privetec.sdk.combo.model.account.Credential
import com.privetec.sdk.combo.model.account.IdP
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.combo.model.account.TapTapCredential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.convert
import com.privetec.sdk.combo.model.error.cause.FeatureNotAvailable
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.model.error.cause.operation.LoginError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.clearLoginToken
import com.privetec.sdk.combo.utils.deleteLoginInfo
import com.privetec.sdk.combo.view.AlertDialog
import com.privetec.sdk.combo.view.FangchenmiAlertDialog
import com.privetec.sdk.combo.view.GlobalLoginDialog
import com.privetec.sdk.combo.view.WelcomeUserDialog
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.getLastIdP
import com.privetec.sdk.core.utils.isRecentLogined
import com.privetec.sdk.core.utils.safelyShow
import com.privetec.sdk.core.utils.setIsRecentLogined
import com.privetec.sdk.core.utils.setLastIdP
import com.privetec.sdk.core.utils.getStringById

import java.lang.ref.WeakReference
import java.util.EnumMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Single process-wide instance, so the module map, cached activity, user, timer and dialog
 * reference are shared by every caller.
 */
object IdPManager {
    private const val tag = "IdPManager"
    /**
     * Filled only by loadModules; any read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var idPMap: EnumMap<Module, IIdP>
    /**
     * Weak so the manager never keeps a finished Activity alive; setup and login(Activity) replace
     * it, and withActivity reads it for deferred UI.
     */
    private var loginCacheActivity: WeakReference<Activity>? = null

    /**
     * Set only after a successful server sign-in and nulled by clearUser; callers outside can read
     * it but not change it.
     */
    var user: User? = null
        private set

    /**
     * Bound to the main looper so the kick-out dialog is always built on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One shared Runnable instance, so removeCallbacks can cancel whichever kick-out is pending.
     */
    private val kickOutRunnable = Runnable {
        showFangchenmiKickOutDialog()
    }

    internal fun loadModules(idPMap: EnumMap<Module, IIdP>) {
        this.idPMap = idPMap
        Bus.register(this)
    }

    /**
     * Caches the activity, then passes the same gameId to each module's setup in Module enum
     * order.
     */
    fun setup(activity: Activity, gameId: String) {
        loginCacheActivity?.clear()
        loginCacheActivity = WeakReference(activity)
        idPMap.forEach { (_, idp) ->
            idp.setup(activity, IdPParameters(gameId))
        }
    }

    /**
     * Stops bus delivery, forgets the anti-addiction dialog and cancels a pending kick-out; the
     * cached activity and user are left as they are.
     */
    fun onDestroy() {
        LogUtils.d({ tag }, { "onDestroy" })
        Bus.unregister(this)
        fangchenmiDialog = null
        handler.removeCallbacks(kickOutRunnable)
    }

    /**
     * The activity is cached before the empty check, so later deferred UI still has it even when
     * this call fails.
     */
    fun login(activity: Activity) {
        loginCacheActivity?.clear()
        loginCacheActivity = WeakReference(activity)
        if (idPMap.isEmpty()) {
            LogUtils.e(tag, "login idPMap.isEmpty")
            // With no modules the game gets FeatureNotAvailable through the normal login-failure
            // callback.
            Callback.onLoginFail(InternalError(FeatureNotAvailable()))
            return
        }
        val uiMode = GlobalParameters.getSdkUiMode()
        LogUtils.d({ tag }, { "login with : ${uiMode.name}" })
        when (uiMode) {
            UIMode.CHINA -> chinaLogin(activity)
            UIMode.GLOBAL -> globalLogin(activity)
        }
    }

    /**
     * Picks the module for the China UI mode; this branch never opens a selection dialog itself.
     */
    private fun chinaLogin(activity: Activity) {
        LogUtils.i(tag, "called chinaLogin")
        val idP = getLastIdP(activity)
        val isRecentLogined = SharePreferenceUtils.isRecentLogined(activity)

        LogUtils.i(tag, "chinaLogin lastIdP = $idP,isRecentLogined = ${isRecentLogined}")
        // Auto-login needs both a stored last IdP and the recent-login flag. Otherwise the privetec
        // account module is preferred, then the first module in EnumMap order, which is the Module
        // enum order.
        if (idP != null && isRecentLogined) {
            // Goes through login(IdP), which uses the activity cached a moment ago by
            // login(Activity).
            login(idP)
        } else {
            if (idPMap.get(Module.PRIVETEC_ACCOUNT) != null) {
                LogUtils.i(tag, "login privetec_account")
                idPMap.get(Module.PRIVETEC_ACCOUNT)?.login(activity)
            } else {
                LogUtils.i(tag, "login With First Available IdP")
                // The map was checked non-empty in login(Activity), so a module is always found
                // here.
                idPMap.values.asSequence().firstOrNull()?.login(activity)
            }
        }
    }

    /**
     * Four cases: last IdP with recent flag auto-logs in; last IdP without it opens the dialog
     * prefilled with that module's last credential; no last IdP, guest enabled and flag off logs
     * in as guest; anything else opens a plain selection dialog.
     */
    private fun globalLogin(activity: Activity) {
        LogUtils.i(tag, "called globalLogin")
        val idP = getLastIdP(activity)
        val guestAutoLoginEnabled =
            GlobalParameters.getBooleanValue("guest_auto_login_enabled")
        val isRecentLogined = SharePreferenceUtils.isRecentLogined(activity)
        LogUtils.i(tag, "lastIdP = ${idP}, guestAutoLoginEnabled = ${guestAutoLoginEnabled}, isRecentLogined = ${isRecentLogined}")
        if (idP != null) {
            if (isRecentLogined) {
                LogUtils.i(tag, "globalLogin login lastIdP = ${idP}")
                login(idP)
            } else {
                LogUtils.i(tag, "Open login option selection view lastIdP = ${idP}")
                GlobalLoginDialog.show(activity, getLastCredential(idP))
            }
        } else if (guestAutoLoginEnabled && !isRecentLogined) {
            LogUtils.i(tag, "globalLogin guest")
            login(IdP.GUEST)
        } else {
            LogUtils.i(tag, "Open login option selection view")
            GlobalLoginDialog.show(activity)
        }
    }

    /**
     * Does nothing when the cached activity is gone or no module is loaded for that IdP.
     */
    fun login(idp: IdP) = withActivity {
        LogUtils.d({ tag }, { "login with $idp" })
        idPMap.get(idp.toModule())?.login(it)
    }

    /**
     * A stored IdP whose module is not loaded makes this a silent no-op; the first-module fallback
     * runs only when nothing is stored.
     */
    fun logout(activity: Activity) {
        LogUtils.i({ tag }, { "call logout()" })
        val idp = getLastIdP(activity)
        LogUtils.i({ tag }, { "lastLoginIdp = ${idp}" })
        if (idp != null) {
            LogUtils.i(tag, "logout with idp $idp")
            idPMap.get(idp.toModule())?.logout(activity)
        } else {
            LogUtils.i(tag, "logout With First Available IdP")
            idPMap.values.asSequence().firstOrNull()?.logout(activity)
        }
    }

    /**
     * Only the GUEST module is asked; without it the result stays false.
     */
    fun resetGuest(activity: Activity): Boolean {
        var result = false
        idPMap.forEach {
            if (it.key == Module.GUEST) {
                result = it.value.resetGuest(activity)
            }
        }
        if (result) {
            // Clearing the recent flag stops chinaLogin and globalLogin from auto-logging in with
            // the last IdP next time.
            SharePreferenceUtils.setIsRecentLogined(activity, false)
        }
        LogUtils.i(tag, "resetGuest result = ${result}")
        return result
    }

    /**
     * The first module in enum order that reports QUIT handles it; the return inside the inline
     * forEach leaves quit itself, so the failure below runs only when no module qualifies.
     */
    fun quit(activity: Activity) {
        LogUtils.i({ tag }, { "called quit" })
        idPMap.values.forEach {
            if (it.isFeatureAvailable(Feature.QUIT)) {
                it.quit(activity)
                return
            }
        }
        val error = Errors.create(FeatureNotAvailable())
        Callback.onQuitFail(error)
    }

    /**
     * Sent to every loaded module, not only the one the user signed in with.
     */
    fun reportCreateRole(roleInfo: RoleInfo) {
        LogUtils.i({ tag }, { "reportCreateRole with roleInfo: $roleInfo" })
        idPMap.values.forEach {
            it.reportCreateRole(roleInfo)
        }
    }

    fun reportEnterGame(roleInfo: RoleInfo) {
        LogUtils.i({ tag }, { "reportEnterGame with roleInfo: $roleInfo" })
        idPMap.values.forEach {
            it.reportEnterGame(roleInfo)
        }
    }

    /**
     * A module posts its Credential after its own login succeeds; this starts the server sign-in.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginSuccess(credential: Credential) {
        LogUtils.d({ tag }, { "onLoginSuccess with credential: $credential" })
        signIn(credential) { signInSuccess(credential) }
    }

    /**
     * The last IdP is saved before the request, so it is stored even when sign-in fails. On
     * success the order is: keep the user, schedule the kick-out, tell the module, run
     * successAction. Only InternalError is caught here.
     */
    private fun signIn(credential: Credential, successAction: (User) -> Unit) {
        val idp = credential.idp
        LogUtils.d({ tag }, { "signIn with idp: $idp" })
        // Requires the application context to be available; the !! throws otherwise.
        SharePreferenceUtils.setLastIdP(ApplicationContextProvider.autoContext!!, idp)
        // A new scope is created per call and is not tied to onDestroy.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = ComboClient.signIn(credential)
                user = result
                scheduleKickOut(result)
                signInCompletion(true, credential)
                successAction(result)
            } catch (error: InternalError) {
                signInCompletion(false, credential, error)
                signInFail(error, credential, successAction)
            }
        }
    }

    private fun showFangchenmiTipDialog(successAction: (User) -> Unit, user: User) {
        withActivity {
            val fangChenMiDialog = FangchenmiAlertDialog(it)
            fangChenMiDialog.setKnowBtnClickListener(object : FangchenmiAlertDialog.FangchenmiAlertDialogListener {
                override fun onClickListener() {
                    fangchenmiDialog = null
                    successAction(user)
                }
            })
            fangChenMiDialog.safelyShow()
            fangchenmiDialog = fangChenMiDialog
        }
    }

    /**
     * With an anti-addiction ttl from sign-in, the kick-out dialog shows once that many seconds
     * have passed; a new sign-in replaces the pending one.
     */
    private fun scheduleKickOut(user: User) {
        handler.removeCallbacks(kickOutRunnable)
        // A null ttl leaves no timer armed; a ttl of 90 posts the runnable 90 000 ms later.
        user.fangchenmiTtl?.let { handler.postDelayed(kickOutRunnable, it * 1000L) }
    }

    /**
     * If an anti-addiction dialog is already showing, it is turned into a kick-out dialog instead
     * of stacking a second one.
     */
    private fun showFangchenmiKickOutDialog() = withActivity {
        if (fangchenmiDialog != null && fangchenmiDialog!!.isShowing) {
            fangchenmiDialog?.setKickOut()
        } else {
            val fangChenMiDialog = FangchenmiAlertDialog(it)
            fangChenMiDialog.setKickOut()
            fangChenMiDialog.safelyShow()
            fangchenmiDialog = fangChenMiDialog
        }
    }

    /**
     * After this, acknowledging the dialog reports an exit kick-out to the game and drops the
     * signed-in user.
     */
    private fun FangchenmiAlertDialog.setKickOut() {
        setKnowBtnClickListener(object : FangchenmiAlertDialog.FangchenmiAlertDialogListener {
            override fun onClickListener() {
                fangchenmiDialog = null
                Callback.onKickOut(true)
                clearUser()
            }
        })
        setStartTimer()
    }

    /**
     * Privetec and TapTap sign-ins pass through the welcome dialog first; every other credential
     * reports success at once.
     */
    private fun signInSuccess(credential: Credential) {
        when (credential) {
            is PrivetecCredential, is TapTapCredential -> {
                showWelcomeUserDialog(credential)
            }

            else -> loginSuccess()
        }
    }

    /**
     * Matches modules by comparing each Module's moduleName with the credential's idp string, so
     * only the module that produced the credential is told.
     */
    private fun signInCompletion(
        isSucceed: Boolean,
        credential: Credential,
        error: InternalError? = null,
    ) {
        LogUtils.i(tag, "signInCompletion idp = ${credential.idp} error = ${error}")
        idPMap.forEach {
            if (it.key.moduleName == credential.idp) {
                it.value.signInCompletion(isSucceed, credential, error)
            }
        }
    }

    /**
     * Needs user to be set, which signIn does before calling the success action. Tracking and push
     * get the user before the game callback, and the recent flag is set last, which enables
     * auto-login next time.
     */
    private fun loginSuccess() {
        LogUtils.d({ tag }, { "loginSuccess" })
        ErrorTrackingManager.setUser(user)
        PushManager.setPushData(user)

        //回调游戏侧登录成功结果
        Callback.onLoginSuccess(user!!)
        GlobalLoginDialog.dismiss()

        // Empty strings stand in when the user or its fields are missing, so the events below
        // always carry values.
        val comboId = user?.comboId ?: ""
        val idp = user?.idp ?: ""

        // New accounts post a RegisterEvent, returning ones a LoginEvent, never both.
        if (user?.isNewUser == true) {
            Bus.post(RegisterEvent(comboId, idp))
        } else {
            Bus.post(LoginEvent(comboId, idp))
        }
        SharePreferenceUtils.setIsRecentLogined(
            ApplicationContextProvider.autoContext!!,
            true
        )
    }

    /**
     * Classifies the failure: a server error whose code is in interceptSignInErrorList is a client
     * error, and a network error or a 5xx status is retryable. The client case is checked first,
     * so a 503 carrying "access_denied" shows the acknowledge dialog rather than retry.
     */
    private fun signInFail(error: InternalError, credential: Credential, successAction: (User) -> Unit) {
        val sdkMode = GlobalParameters.getSdkUiMode()
        val serverError = error.convert(ServerError::class.java)
        val networkError = error.convert(NetWorkError::class.java)
        val caseNetworkError = networkError != null
        val caseServerError = serverError != null && serverError.statusCode in 500..599
        val caseClientError = serverError != null && isTokenOrAntiAddictionError(serverError.error)

        if (sdkMode == UIMode.GLOBAL) {
            // In the global UI mode any failed sign-in clears the recent flag, so the next login
            // shows a choice instead of auto-logging in.
            SharePreferenceUtils.setIsRecentLogined(ApplicationContextProvider.autoContext!!, false)
        }
        when {
            caseClientError -> {
                signFailWithClientError(credential, error)
            }

            caseNetworkError || caseServerError -> {
                ErrorTrackingManager.captureException(error)
                signFailWithServerError(error.errorMsg) {
                    LogUtils.d({ tag }, { "signInFail retry error = $error" })
                    // Retry re-runs the full sign-in with the same credential and success action,
                    // including saving the last IdP again.
                    signIn(credential, successAction)
                }
            }

            else -> {
                ErrorTrackingManager.captureException(error)
                // Only the China mode reports the failure to the game here; the global mode
                // reopens the selection dialog and sends no callback.
                when (sdkMode) {
                    UIMode.CHINA -> Callback.onLoginFail(error)//国内版直接登录失败
                    UIMode.GLOBAL -> {
                        withActivity { GlobalLoginDialog.show(it) }
                    }
                }
            }
        }
    }

    /**
     * Server error codes for which sign-in shows an acknowledge dialog, clears the stored token
     * and returns to login, instead of retrying.
     */
    private val interceptSignInErrorList = setOf(
        FANG_CHEN_MI_TIME_RESTRICTED,
        FANG_CHEN_MI_AGE_RESTRICTED,
        GAME_AGE_RESTRICTED,
        ACCESS_DENIED,
        IDP_MUST_LINK_PRIVETEC,
        INVALID_CREDENTIAL
    )

    private fun isTokenOrAntiAddictionError(server_error: String?): Boolean {
        return interceptSignInErrorList.contains(server_error)
    }

    //检查module的可用特性（feature），是否在module的定义的可选特性（feature）中
    fun isFeatureAvailable(feature: Feature): Boolean {
        // The privetec account feature counts only when the current user signed in through "privetec"
        // and that module reports the feature. Any other feature needs just one module that
        // supports it.
        when (feature) {
            Feature.PRIVETEC_ACCOUNT -> {
                if (user?.idp == "privetec") {
                    if (idPMap[Module.PRIVETEC_ACCOUNT] != null && idPMap[Module.PRIVETEC_ACCOUNT]!!.isFeatureAvailable(
                            feature
                        )
                    ) {
                        return true
                    }
                }

                return false
            }

            else -> {
                // An empty map answers false without asking any module.
                if (idPMap.isEmpty()) {
                    return false
                }

                idPMap.values.forEach {
                    if (it.isFeatureAvailable(feature)) {
                        return true
                    }
                }
                return false
            }
        }
    }

    /**
     * Same first-capable-module rule as quit, with FeatureNotAvailable sent through the
     * update-game failure callback.
     */
    fun updateGame(activity: Activity, options: UpdateGameOptions) {
        idPMap.values.forEach {
            if (it.isFeatureAvailable(Feature.UPDATE_GAME)) {
                it.updateGame(activity, options)
                return
            }
        }
        val error = Errors.create(FeatureNotAvailable())
        Callback.onUpdateGameFail(error)
    }

    /**
     * Throws like the other members if loadModules has not run.
     */
    internal fun hasModules(): Boolean = idPMap.isNotEmpty()

    /**
     * True only when a module for that IdP is loaded; it says nothing about whether the module can
     * log in right now.
     */
    fun isIdpAvailable(idp: IdP): Boolean {
        LogUtils.i(tag, "Call isIdPAvailable() idp = $idp")
        return idPMap.get(idp.toModule()) != null
    }

    fun disableLogin(idp: IdP): Boolean {
        // When no module is loaded for the IdP, login counts as disabled.
        return idPMap.get(idp.toModule())?.disableLogin() ?: true
    }

    /**
     * Built fresh on each read, keyed by each module's moduleName.
     */
    val moduleVersionNames: Map<String, String>
        get() {
        val ret = mutableMapOf<String, String>()
        idPMap.forEach {
            ret[it.key.moduleName] = it.value.version
        }
        return ret
    }

    /**
     * Drops the in-memory user, clears the recent flag so auto-login stops, and tells bus
     * listeners the user is gone.
     */
    private fun clearUser() {
        user = null
        SharePreferenceUtils.setIsRecentLogined(ApplicationContextProvider.autoContext!!, false)
        Bus.post(UserEvent.Cleared)
    }

    private fun withActivity(activityAction: (Activity) -> Unit) {
        // Silently skips the action when no activity was cached or it has been collected.
        loginCacheActivity?.get()?.let(activityAction)
    }

    //----------------------------------------MessageBus---------------------------------------------

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginFail(event: LoginFailMessage) {
        LogUtils.d({ tag }, { "onLoginFail message = $event" })
        val loginResultError = event.error.convert(LoginError::class.java)
        if (loginResultError?.type != LoginError.ErrorType.REAL_NAME_NOT_SUPPORT
            && loginResultError?.type != LoginError.ErrorType.CORE_SERVICE_CONNECTION_FAIL
            && loginResultError?.type != LoginError.ErrorType.ACCOUNT_INVALID
        ) {
            ErrorTrackingManager.captureException(event.error)
            Callback.onLoginFail(event.error)
        } else {
            //登录失败、实名信息失败、平台网络失败
            showRetryLoginDialog(event.error)
        }
    }

    /**
     * Retry restarts the whole login(Activity) flow on the same activity, including the UI-mode
     * choice.
     */
    private fun showRetryLoginDialog(error: InternalError) {
        withActivity {
            AlertDialog(it)
                .setContentText(error.errorMsg)
                .setLeftButtonText(
                    R.color.combo_blue_color,
                    getStringById(R.string.combo_retry_button),
                    object : AlertDialog.AlertDialogLeftListener {
                        override fun onLeftClickListener() {
                            login(it)
                        }
                    }
                )
                .safelyShow()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginCancel(event: LoginCancelMessage) {
        LogUtils.d({ tag }, { "onLoginCancel message = $event" })
        Callback.onLoginFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginKickOut(event: KickOutMessage) {
        LogUtils.d({ tag }, { "onLoginKickOut message = $event" })
        Callback.onKickOut(event.shouldExit)
        clearUser()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutSuccess(event: LogoutSuccessMessage) {
        LogUtils.d({ tag }, { "onLogoutSuccess" })
        // The timer is cancelled so an old session cannot kick out after logout.
        handler.removeCallbacks(kickOutRunnable)
        // comboId is read before clearUser nulls the user; without a user the game gets an empty
        // string.
        Callback.onLogout(user?.comboId ?: "")
        clearUser()
    }

    //切换账号成功的消息

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSwitchAccountSuccess(event: SwitchAccountSuccessMessage) {
        LogUtils.d({ tag }, { "onSwitchAccountSuccess" })
        Callback.onKickOut(false)
        clearUser()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogoutFail(event: LogoutFailMessage) {
        LogUtils.d({ tag }, { "onLogoutFail message = $event" })
        ErrorTrackingManager.captureException(event.error)
        Callback.onLogoutFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQuit(msg: QuitSuccessMessage) {
        LogUtils.d({ tag }, { "onQuit" })
        Callback.onQuit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onQuitFail(event: QuitFailMessage) {
        LogUtils.d({ tag }, { "onQuitFail message = $event" })
        ErrorTrackingManager.captureException(event.error)
        Callback.onQuitFail(event.error)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateGameSuccess(event: UpdateGameSuccessMessage) {
        LogUtils.i({ tag }, { "onUpdateGameSuccess" })
        Callback.onUpdateGameSuccess()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateGameFail(event: UpdateGameFailMessage) {
        LogUtils.e({ tag }, { "onUpdateGameFail message = $event" })
        ErrorTrackingManager.captureException(event.error)
        Callback.onUpdateGameFail(event.error)
    }

    /**
     * Callers treat a null result as "no previous login".
     */
    private fun getLastIdP(activity: Activity): IdP? {
        val value = SharePreferenceUtils.getLastIdP(activity)
        return IdP.fromDomain(value)
    }

    /**
     * Null when no IdP is given or its module is not loaded; GlobalLoginDialog then opens without
     * a prefilled credential.
     */
    private fun getLastCredential(idp: IdP?): Credential? {
        return idp?.let {
            idPMap[it.toModule()]?.getLastCredential()
        }
    }

    /**
     * Unlike quit and updateGame, no failure is reported when no module supports contact support.
     */
    fun contactSupport(activity: Activity) {
        idPMap.values.forEach {
            if (it.isFeatureAvailable(Feature.CONTACT_SUPPORT)) {
                it.contactSupport(activity)
                return
            }
        }
    }

    fun getPrivetecAccount(): IPrivetecAccount? {
        // Null when the module is missing or does not implement IPrivetecAccount.
        return idPMap[Module.PRIVETEC_ACCOUNT] as? IPrivetecAccount
    }

    /**
     * The game hears nothing until the user taps retry and that attempt resolves.
     */
    private fun signFailWithServerError(msg: String, action: () -> Unit) {
        withActivity {
            AlertDialog(it)
                .setContentText(msg)
                .setLeftButtonText(
                    R.color.combo_blue_color,
                    getStringById(R.string.combo_retry_button),
                    object : AlertDialog.AlertDialogLeftListener {
                        override fun onLeftClickListener() {
                            action()
                        }
                    }
                )
                .safelyShow()
        }
    }

    /**
     * Acknowledging clears the stored token for this credential through the bus and then returns
     * to login, so the rejected credential is not reused automatically.
     */
    private fun signFailWithClientError(credential: Credential, error: InternalError) {
        withActivity {
            AlertDialog(it)
                .setContentText(error.errorMsg)
                .setLeftButtonText(
                    R.color.combo_blue_color,
                    getStringById(R.string.combo_acknowledge_button),
                    object : AlertDialog.AlertDialogLeftListener {
                        override fun onLeftClickListener() {
                            Bus.clearLoginToken(credential)
                            backToLogin(it)
                        }
                    }
                )
                .safelyShow()
        }
    }

    private fun backToLogin(activity: Activity) {
        // Prefers the privetec account switcher; without that module the full login flow restarts.
        idPMap.get(Module.PRIVETEC_ACCOUNT)?.let {
            LogUtils.d({ tag }, { "backToLogin with privetec" })
            it.switchAccount(activity)
        } ?: kotlin.run {
            LogUtils.d({ tag }, { "backToLogin with login" })
            login(activity)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCheckIdentityExists(message: CheckIdentityExistsMessage) {
        identityExists(message.credential, message.externalId)
    }

    /**
     * The loading dialog is dismissed on both paths before any further UI or callback runs.
     */
    private fun identityExists(credential: Credential, externalId: String) {
        val idpType = when (credential) {
            is TapTapCredential -> "taptap"
            else -> ""
        }
        LoadingDialogUtil.show()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = ComboClient.identityExists(idpType, externalId)
                LoadingDialogUtil.dismiss()
                // A known external identity signs in directly; an unknown one must first be linked
                // through the privetec account module.
                if (result) {
                    // Uses the same welcome or success path as a direct module login.
                    signIn(credential) { signInSuccess(credential) }
                } else {//账号未绑定
                    linkAccount(credential)
                }
            } catch (error: InternalError) {
                LoadingDialogUtil.dismiss()
                LogUtils.d({ tag }, { "identityExists call onError error = $error" })
                ErrorTrackingManager.captureException(error)
                Callback.onLoginFail(error)
            }
        }

    }

    private fun linkAccount(credential: Credential) {
        // Linking needs the privetec account module; without it login fails with
        // FeatureNotAvailable.
        idPMap.get(Module.PRIVETEC_ACCOUNT)?.let {
            it.linkAccount(credential)
        } ?: kotlin.run {
            LogUtils.d({ tag }, { "linkIdentity privetec module not available" })
            val error = Errors.create(FeatureNotAvailable())
            ErrorTrackingManager.captureException(error)
            Callback.onLoginFail(error)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLinkAccountSuccess(message: LinkAccountMessage) {
        signInAndLinkIdentity(message.credential, message.linkCredential)
    }

    private fun signInAndLinkIdentity(credential: Credential, linkCredential: Credential) {
        // Signs in with the privetec credential, then links the external credential to the user that
        // sign-in returned.
        signIn(credential) { user -> linkIdentity(user, credential, linkCredential) }
    }

    /**
     * Links with the identityToken from the user just signed in. On success the privetec
     * credential drives signInSuccess, so its welcome dialog is shown.
     */
    private fun linkIdentity(
        result: User,
        credential: Credential,
        linkCredential: Credential,
    ) {
        LoadingDialogUtil.show(300)
        CoroutineScope(Dispatchers.Main).launch {
            try {
                ComboClient.linkIdentity(result.identityToken, linkCredential)
                LoadingDialogUtil.dismiss()
                signInSuccess(credential)
            } catch (error: InternalError) {
                LoadingDialogUtil.dismiss()
                linkIdentityFail(result, error, credential, linkCredential)
            }
        }
    }

    /**
     * If no activity is cached, neither the dialog nor loginSuccess runs. With the switcher
     * hidden, success is reported at once; otherwise it waits for the dialog to finish.
     */
    private fun showWelcomeUserDialog(credential: Credential) = withActivity { activity ->
        if (GlobalParameters.hideAccountSwitcher()) {
            loginSuccess()
        } else {
            WelcomeUserDialog(activity, user!!, credential).apply {
                setSwitchAccountListener(object : WelcomeUserDialog.WelcomeDialogListener {
                    // Switching cancels the kick-out timer and drops this credential's token
                    // before the privetec module takes over; loginSuccess is not called on this
                    // path.
                    override fun onSwitchAccountListener() {
                        handler.removeCallbacks(kickOutRunnable)
                        Bus.clearLoginToken(credential)
                        idPMap[Module.PRIVETEC_ACCOUNT]?.switchAccount(activity)
                    }

                    override fun onFinish() {
                        loginSuccess()
                    }
                })
            }.safelyShow()
        }
    }

    /**
     * At this point the privetec sign-in has already succeeded, so user is set and the kick-out
     * timer is armed. The error is always tracked. Client errors show the acknowledge dialog for
     * the external credential and delete the stored login info. Network or 5xx errors retry only
     * the link, not the sign-in. Any other error fails the login and deletes the info.
     */
    private fun linkIdentityFail(
        user: User,
        error: InternalError,
        credential: Credential,
        linkCredential: Credential,
    ) {
        ErrorTrackingManager.captureException(error)
        val serverError = error.convert(ServerError::class.java)
        val networkError = error.convert(NetWorkError::class.java)
        val caseNetworkError = networkError != null
        val caseServerError = serverError != null && serverError.statusCode in 500..599
        val caseClientError = serverError != null && isLinkIdentityError(serverError.error)
        when {
            caseClientError -> {
                signFailWithClientError(linkCredential, error)
                Bus.deleteLoginInfo(user.externalId)
            }

            caseNetworkError || caseServerError -> {
                signFailWithServerError(error.errorMsg) { linkIdentity(user, credential, linkCredential) }
            }
            else -> {
                Callback.onLoginFail(error)
                Bus.deleteLoginInfo(user.externalId)
            }
        }
    }

    /**
     * Server error codes for which a failed link is treated as a client error rather than retried
     * or failed outright.
     */
    private val interceptLinkIdentityErrorList = setOf(
        INVALID_CREDENTIAL,
        "current_user_already_linked",
        "linked_user_already_exists",
        "idp_unsupported_link"
    )

    private fun isLinkIdentityError(server_error: String?): Boolean {
        return interceptLinkIdentityErrorList.contains(server_error)
    }

    /**
     * Being const, these strings are inlined at compile time, so the sets above that name them are
     * filled correctly even though they are declared later.
     */
    private const val FANG_CHEN_MI_TIME_RESTRICTED = "fangchenmi_time_restricted"
    private const val FANG_CHEN_MI_AGE_RESTRICTED = "fangchenmi_age_restricted"
    /**
     * The anti-addiction dialog currently shown, if any, so a kick-out can reuse it; it is set to
     * null when the dialog is acknowledged and in onDestroy.
     */
    private var fangchenmiDialog: FangchenmiAlertDialog? = null
    private const val GAME_AGE_RESTRICTED = "game_age_restricted"
    private const val ACCESS_DENIED = "access_denied"
    private const val IDP_MUST_LINK_PRIVETEC = "idp_must_link_privetec"
    private const val INVALID_CREDENTIAL = "invalid_credential"
}
