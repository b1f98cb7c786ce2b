/*
 * Serves as the SDK's single public entry point. setup checks the options, configures ComboClient
 * and starts fetching parameters. Feature calls go through processAction, which runs them at once
 * after a successful init; otherwise it parks each one in methodQueue, with its paired failure
 * action in callbackQueue, until init resolves. Listeners are stored in Callback before any work
 * starts, so late results can still reach them. ILifeCycle hooks forward to LifeCycleManager and
 * the feature managers, and Bus registration lets setup-result messages arrive here.
 */
package com.privetec.sdk.combo

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import com.privetec.sdk.R
import com.privetec.sdk.SDK_VERSION
import com.privetec.sdk.api.model.options.ComplainOptions
import com.privetec.sdk.api.model.options.LanguagePreference
import com.privetec.sdk.api.model.options.RedeemGiftCodeOptions
import com.privetec.sdk.combo.interfaces.ILifeCycle
import com.privetec.sdk.combo.interfaces.StoreParameters
import com.privetec.sdk.combo.manager.AdsManager
import com.privetec.sdk.combo.manager.AnalyticsManager
import com.privetec.sdk.combo.manager.AnnouncementsManager
import com.privetec.sdk.combo.manager.ComplainManager
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.manager.GiftCodeManager
import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.manager.LanguageManager
import com.privetec.sdk.combo.manager.LifeCycleManager
import com.privetec.sdk.combo.manager.LocalServerManager
import com.privetec.sdk.combo.manager.PushManager
import com.privetec.sdk.combo.manager.ShareManager
import com.privetec.sdk.combo.manager.StoreManager
import com.privetec.sdk.combo.model.Feature
import com.privetec.sdk.combo.model.GameUrl
import com.privetec.sdk.combo.model.RoleInfo
import com.privetec.sdk.combo.model.SetupFailMessage
import com.privetec.sdk.combo.model.SetupOptions
import com.privetec.sdk.combo.model.SetupSuccessMessage
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.UpdateGameOptions
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.model.share.ShareOptions
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.Eula
import com.privetec.sdk.combo.utils.GameOrientationUtil
import com.privetec.sdk.combo.utils.GameUrlHelper
import com.privetec.sdk.combo.utils.LoadingDialogUtil
import com.privetec.sdk.combo.utils.MethodQueue
import com.privetec.sdk.combo.utils.ModuleLoader
import com.privetec.sdk.combo.utils.Variant
import com.privetec.sdk.combo.utils.convertThinkingDataDistinctId
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.DeviceUtils
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.sdk.core.utils.startSafeActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

object Combo : ILifeCycle {
    const val tag = "Combo#"
    /**
     * Assigned only by setup, and only after every argument check passes. It stays empty until
     * then, and getDownloadUrl and setupManagers read whatever value it holds.
     */
    var gameId = ""
        private set
    /**
     * Read by setup when it calls ComboClient.init, so it must be assigned before setup for the
     * client to receive it.
     */
    var distro = ""
        internal set
    /**
     * Stored before validation, so it holds the latest options even when that setup fails.
     */
    internal var setupOptions: SetupOptions? = null
    /**
     * Only read in this object. When non-null, setup reports it and stops before ComboClient.init.
     */
    internal var setupError: InternalError? = null
    /**
     * Goes NOT_CALLED, then INITIALIZING in setup, then INIT_SUCCESS or INIT_FAILURE.
     * processAction and getParametersAction branch on it.
     */
    internal var initStatus = InitStatus.NOT_CALLED
    /**
     * Holds api actions that are waiting for init. callbackQueue holds their matching failure
     * actions, which run instead of them if init fails.
     */
    internal val methodQueue = MethodQueue()
    internal val callbackQueue = MethodQueue()

    fun setup(
        activity: Activity,
        options: SetupOptions,
        setupListener: SetupListener,
    ) {
        // A repeated setup inside the quick-double-click window is dropped with only a warning, so
        // its listener is never stored or called.
        if (UIUtils.isQuickDoubleClick()) {
            LogUtils.w(setupQuickClickTag, setupQuickClickMessage)
            return
        }
        LogUtils.w(setupStartTag, setupStartMessage(options))
        // Status and listener are set before validation, so a rejected setup still reaches the new
        // listener and leaves INIT_FAILURE behind.
        initStatus = InitStatus.INITIALIZING
        setupOptions = options
        Callback.setSetupListener(setupListener)
        // Fields are checked in the order gameId, publishableKey, endpoint, and only the first
        // empty one is reported. For example, with gameId and endpoint both empty, the error names
        // gameId only.
        if (options.gameId.isEmpty()) {
            val error = Errors.create(InvalidArgumentsError("gameId"))
            Callback.onSetupFail(error)
            initStatus = InitStatus.INIT_FAILURE
            return
        }
        if (options.publishableKey.isEmpty()) {
            val error = Errors.create(InvalidArgumentsError("publishableKey"))
            Callback.onSetupFail(error)
            initStatus = InitStatus.INIT_FAILURE
            return
        }
        if (options.endpoint.isEmpty()) {
            val error = Errors.create(InvalidArgumentsError("endpoint"))
            Callback.onSetupFail(error)
            initStatus = InitStatus.INIT_FAILURE
            return
        }
        // Checked after the argument checks, so an argument error takes precedence over
        // setupError.
        if (setupError != null) {
            Callback.onSetupFail(setupError!!)
            initStatus = InitStatus.INIT_FAILURE
            return
        }
        gameId = options.gameId
        ComboClient.init(
            options.endpoint,
            options.gameId,
            options.publishableKey,
            distro,
            options.extra,
        )
        // Status is INITIALIZING at this point, so getParametersAction always launches the fetch
        // from here.
        getParametersAction(activity)
    }

    /**
     * With NOT_CALLED, meaning a feature call arrived before any setup, every parked call fails:
     * the queued failure actions run and the api actions are dropped. Otherwise it marks
     * INITIALIZING and starts the fetch. While that status holds, processAction only enqueues and
     * does not start a second fetch.
     */
    private fun getParametersAction(activity: Activity) {
        if (initStatus == InitStatus.NOT_CALLED) {
            callbackQueue.executeAll()
            methodQueue.removeAll()
            return
        }
        initStatus = InitStatus.INITIALIZING
        // A fresh scope on the main dispatcher is made for each call, and onDestroy does not
        // cancel it.
        CoroutineScope(Dispatchers.Main).launch {
            getParametersActionBody(activity)
        }
    }

    /**
     * Example: after a network failure the status is INIT_FAILURE. A login call then enqueues both
     * lambdas, and because the status is not INITIALIZING, it calls getParametersAction, which
     * retries the fetch. During INITIALIZING the call only enqueues. At INIT_SUCCESS the api
     * action runs directly and callbackFailAction is never used.
     */
    private fun processAction(
        activity: Activity,
        apiAction: suspend () -> Unit,
        callbackFailAction: suspend () -> Unit,
    ) {
        if (initStatus == InitStatus.INIT_SUCCESS) {
            CoroutineScope(Dispatchers.Main).launch {
                processActionBody(apiAction)
            }
        } else {
            methodQueue.enqueue(apiAction)
            callbackQueue.enqueue(callbackFailAction)
            if (initStatus != InitStatus.INITIALIZING) {
                getParametersAction(activity)
            }
        }
    }

    /**
     * Returns null when a user is present; otherwise it returns an error built from the
     * login-required string. Callers pass it to their own fail callback and return.
     */
    internal fun checkIsLogin(): InternalError? {
        if (IdPManager.user == null) {
            return Errors.create(getStringById(R.string.combo_login_required_error))
        }
        return null
    }

    /**
     * The listener is stored before queuing. The orderToken check lives inside the api action, so
     * an empty token is reported only once init has succeeded; if init fails, purchaseFailAction
     * runs instead.
     */
    fun purchase(
        activity: Activity,
        orderToken: String,
        purchaseListener: PurchaseListener,
    ) {
        LogUtils.d(purchaseStartTag, purchaseLog(orderToken))
        Callback.setPurchaseListener(purchaseListener)
        processAction(
            activity,
            {
                // Runs before StoreManager is reached. The error is also sent to error tracking
                // before the listener is told.
                if (orderToken.isEmpty()) {
                    val error = Errors.create(
                        InvalidArgumentsError("orderToken"),
                    )
                    ErrorTrackingManager.captureException(error)
                    Callback.onPurchaseFail(error)
                    return@processAction
                }
                StoreManager.purchase(activity, orderToken)
            },
            purchaseFailAction(),
        )
    }

    /**
     * Inside the action, placementId is validated before login. scenarioId is passed through
     * unchecked.
     */
    fun preloadAd(
        activity: Activity,
        placementId: String,
        scenarioId: String,
        listener: PreloadAdListener,
    ) {
        LogUtils.d(preloadAdStartTag, preloadAdLog(placementId))
        Callback.setPreloadAdListener(listener)
        processAction(
            activity,
            {
                if (placementId.isEmpty()) {
                    val error = Errors.create(
                        InvalidArgumentsError("placementId"),
                    )
                    ErrorTrackingManager.captureException(error)
                    Callback.onPreloadFail(error)
                    return@processAction
                }
                // The login state is read when the action runs, which may be after init finishes
                // rather than at call time.
                val error = checkIsLogin()
                if (error != null) {
                    Callback.onPreloadFail(error)
                    return@processAction
                }
                AdsManager.preloadAd(activity, placementId, scenarioId)
            },
            preloadAdFailAction(),
        )
    }

    /**
     * Uses the same check order as preloadAd: an empty placementId first, then missing login, and
     * only then AdsManager.
     */
    fun showAd(
        activity: Activity,
        placementId: String,
        scenarioId: String,
        listener: ShowAdListener,
    ) {
        LogUtils.d(showAdStartTag, showAdLog(placementId))
        Callback.setShowAdListener(listener)
        processAction(
            activity,
            {
                if (placementId.isEmpty()) {
                    val error = Errors.create(
                        InvalidArgumentsError("placementId"),
                    )
                    ErrorTrackingManager.captureException(error)
                    Callback.onShowAdFail(error)
                    return@processAction
                }
                val error = checkIsLogin()
                if (error != null) {
                    Callback.onShowAdFail(error)
                    return@processAction
                }
                AdsManager.showAd(activity, placementId, scenarioId)
            },
            showAdFailAction(),
        )
    }

    /**
     * loginAction(activity) builds the lambda now, but it runs only when processAction decides to
     * run it. There is no double-click guard here.
     */
    fun login(
        activity: Activity,
        loginListener: LoginListener,
    ) {
        Callback.setLoginListener(loginListener)
        processAction(
            activity,
            loginAction(activity),
            loginFailAction(),
        )
    }

    fun logout(
        activity: Activity,
        logoutListener: LogoutListener,
    ) {
        Callback.setLogoutListener(logoutListener)
        processAction(
            activity,
            logoutAction(activity),
            logoutFailAction(),
        )
    }

    /**
     * Returns the same value that checkIsLogin tests; it is null while no user is logged in.
     */
    fun getLoginInfo(): User? = IdPManager.user

    /**
     * Bypasses processAction, so it neither waits for init nor is queued.
     */
    fun quit(
        activity: Activity,
        quitListener: QuitListener,
    ) {
        if (UIUtils.isQuickDoubleClick()) {
            LogUtils.w(tag, "quit isQuickDoubleClick")
            return
        }
        Callback.setQuitListener(quitListener)
        IdPManager.quit(activity)
    }

    /**
     * Only stores the listener; nothing here triggers it.
     */
    fun registerKickOut(kickOutListener: KickOutListener) {
        Callback.setKickOutListener(kickOutListener)
    }

    fun getVersion(): String = SDK_VERSION

    fun getDeviceId(): String = DeviceUtils.getDeviceId()

    /**
     * A null variant becomes an empty string, and getDownloadUrl sends that value.
     */
    fun getVariant(): String = Variant.getVariant() ?: ""

    fun getSubvariant(): String = Variant.getSubvariant() ?: ""

    /**
     * Reads the manager's list directly, so its contents depend on ShareManager's current state.
     */
    fun getAvailableShareTargets(): ArrayList<ShareTarget> = ShareManager.availableShareTargets

    /**
     * Queued behind init like login. shareAction captures options at call time.
     */
    fun share(
        activity: Activity,
        options: ShareOptions,
        shareListener: ShareListener,
    ) {
        Callback.setShareListener(shareListener)
        processAction(
            activity,
            shareAction(activity, options),
            shareFailAction(),
        )
    }

    /**
     * Hands the list to ModuleLoader along with loadModulesCallback.
     */
    internal fun loadModules(modules: List<String>) {
        ModuleLoader.initModuleList(modules, loadModulesCallback)
    }

    /**
     * Reads the gameId property, so it relies on setup having assigned it. ErrorTrackingManager
     * and PushManager receive Combo.distro, while StoreManager and AnnouncementsManager receive
     * the distro argument. AnalyticsManager and AdsManager both get the distinct id converted from
     * options.extra.
     */
    internal fun setupManagers(
        activity: Activity,
        options: SetupOptions,
        distro: String,
    ) {
        IdPManager.setup(activity, gameId)
        ErrorTrackingManager.setup(activity, Combo.distro)
        AnalyticsManager.setup(
            activity,
            convertThinkingDataDistinctId(options.extra),
        )
        StoreManager.setup(
            activity,
            StoreParameters(
                options.endpoint,
                gameId,
                options.publishableKey,
                distro,
            ),
        )
        AdsManager.setup(
            activity,
            convertThinkingDataDistinctId(options.extra),
        )
        PushManager.setup(activity, Combo.distro)
        AnnouncementsManager.setup(activity, options.gameId, distro)
        ComplainManager.setup(activity, options.gameId)
        GiftCodeManager.setup(activity, options.gameId)
        LanguageManager.setup(activity)
        LocalServerManager.loadFiles(activity)
    }

    /**
     * Delivered on the main thread through Bus, and only while this object is registered, from
     * onApplicationCreate or the game activity's onCreate until onDestroy. autoContext must be set by then, or the !! throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetupSuccess(event: SetupSuccessMessage) {
        // Reports the current distro, gameId and SDK version, together with the analytics super
        // properties.
        LogUtils.i(onSetupSuccessLogTag, onSetupSuccessLogMessage)
        Callback.onSetupSuccess(
            distro,
            gameId,
            SDK_VERSION,
            AnalyticsManager.getThinkingDataSuperProperties(ApplicationContextProvider.autoContext!!),
        )
    }

    /**
     * Like onSetupSuccess, this is only delivered while this object is registered on Bus. It does
     * not change initStatus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSetupFail(event: SetupFailMessage) {
        LogUtils.e(onSetupFailLogTag, onSetupFailLogMessage(event))
        ErrorTrackingManager.captureException(event.error)
        Callback.onSetupFail(event.error)
    }

    /**
     * Returns true if either manager supports the feature. StoreManager is not asked when
     * IdPManager already returns true.
     */
    fun isFeatureAvailable(feature: Feature): Boolean {
        return IdPManager.isFeatureAvailable(feature) ||
            StoreManager.isFeatureAvailable(feature)
    }

    /**
     * Not queued behind init; the call goes straight to IdPManager.
     */
    fun updateGame(
        activity: Activity,
        options: UpdateGameOptions,
        listener: UpdateGameListener,
    ) {
        Callback.setUpdateGameListener(listener)
        IdPManager.updateGame(activity, options)
    }

    fun contactSupport(activity: Activity) {
        IdPManager.contactSupport(activity)
    }

    fun reportCreateRole(roleInfo: RoleInfo) {
        IdPManager.reportCreateRole(roleInfo)
    }

    fun reportEnterGame(roleInfo: RoleInfo) {
        IdPManager.reportEnterGame(roleInfo)
    }

    /**
     * Not queued behind init. It uses gameId as it stands, so before a successful setup an empty
     * id is sent. Only InternalError is turned into onDownloadUrlFail.
     */
    fun getDownloadUrl(listener: DownloadUrlListener) {
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val downloadUrl = ComboClient.getDownloadUrl(
                    gameId,
                    distro,
                    getVariant(),
                )
                LogUtils.d(downloadUrlLogTag, downloadUrlLogMessage(downloadUrl))
                listener.onDownloadUrl(downloadUrl)
            } catch (e: InternalError) {
                ErrorTrackingManager.captureException(e)
                listener.onDownloadUrlFail(e)
            }
        }
    }

    fun openAppSettings(context: Context) {
        val intent = Intent()
        // This action string is the standard platform action for an app's details screen in system
        // settings.
        intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
        // Builds a package URI from the caller's own package name, in the form "package:" followed
        // by that name.
        val uri = Uri.fromParts("package", context.packageName, null)
        intent.data = uri
        context.startSafeActivity(intent)
    }

    fun openGameUrl(
        activity: Activity,
        url: GameUrl,
    ) {
        GameUrlHelper.openGameUrl(activity, url)
    }

    // 跳转短链
    fun openShortLink(
        activity: Activity,
        shortLink: String,
        gameData: Map<String, String>,
        listener: OpenShortLinkListener,
    ) {
        Callback.setOpenShortLinkListener(listener)
        // 如果没有登录，返回错误
        val error = checkIsLogin()
        if (error != null) {
            Callback.onOpenShortLinkFail(error)
            return
        }

        // Reached only when a user is logged in. Before init finishes, the call is then queued
        // like the other actions.
        processAction(
            activity,
            openShortLinkAction(
                activity,
                shortLink,
                gameData,
            ),
            openShortLinkFailAction(),
        )
    }

    /**
     * profile and level may be null and are forwarded unchanged to the action builder.
     */
    fun checkAnnouncements(
        activity: Activity,
        profile: String?,
        level: Int?,
        listener: CheckAnnouncementsListener,
    ) {
        Callback.setCheckAnnouncementsListener(listener)
        processAction(
            activity,
            checkAnnouncementsAction(
                activity,
                profile,
                level,
            ),
            checkAnnouncementsFailAction(),
        )
    }

    /**
     * Nullable width and height are forwarded unchanged. The listener is stored before queuing so
     * the failure action can reach it.
     */
    fun openAnnouncements(
        activity: Activity,
        profile: String?,
        level: Int?,
        width: Int?,
        height: Int?,
        listener: OpenAnnouncementsListener,
    ) {
        Callback.setOpenAnnouncementsListener(listener)
        processAction(
            activity,
            openAnnouncementsAction(
                activity,
                profile,
                level,
                width,
                height,
            ),
            openAnnouncementsFailAction(),
        )
    }

    /**
     * Goes straight to analytics with no login check and no queuing.
     */
    fun promoPseudoPurchase(
        activity: Activity,
        amount: Int,
    ) {
        AnalyticsManager.promoPseudoPurchase(amount)
    }

    /**
     * Not queued behind init. A logged-out call fails at once through the complain listener.
     */
    fun complain(
        activity: Activity,
        options: ComplainOptions,
        listener: ComplainListener,
    ) {
        Callback.setComplainListener(listener)
        // 如果没有登录，返回错误
        val error = checkIsLogin()
        if (error != null) {
            Callback.onComplainFail(error)
            return
        }

        ComplainManager.complain(activity, options)
    }

    fun resetGuest(activity: Activity) = IdPManager.resetGuest(activity)

    /**
     * Follows the same pattern as complain: the listener is stored first, login is checked
     * immediately, and the call goes to GiftCodeManager without waiting for init.
     */
    fun redeemGiftCode(
        activity: Activity,
        options: RedeemGiftCodeOptions,
        listener: RedeemGiftCodeListener,
    ) {
        Callback.setRedeemGiftCodeListener(listener)
        // 如果没有登录，返回错误
        val error = checkIsLogin()
        if (error != null) {
            Callback.onRedeemGiftCodeFail(error)
            return
        }

        GiftCodeManager.redeemGiftCode(activity, options)
    }

    fun setLanguagePreference(
        activity: Activity,
        languagePreference: LanguagePreference,
    ) {
        LanguageManager.setLanguagePreference(activity, languagePreference)
    }

    fun getLanguagePreference(activity: Activity): LanguagePreference {
        return LanguageManager.getLanguagePreference()
    }

    fun getLanguageCode(): String {
        return LanguageManager.getLanguageCode()
    }

    /**
     * Returns GlobalParameters.parameters itself, as it stands at call time.
     */
    fun getParameters(): Map<String, Any> {
        return GlobalParameters.parameters
    }

    /**
     * runBlocking holds the calling thread until the action completes.
     */
    override fun onApplicationAttachBaseContext(base: Context) = runBlocking {
        onApplicationAttachBaseContextAction(base, this@Combo)
    }

    override fun onApplicationCreate(application: Application) {
        // Registered first, so setup messages posted during the later steps can reach this object.
        Bus.register(this)
        ToastUtils.init(application)
        initWithEulaAgreed(application)
        LifeCycleManager.onApplicationCreate(application)
    }

    /**
     * DeviceUtils is initialized here only after EULA agreement, whereas onCreate initializes it
     * unconditionally.
     */
    private fun initWithEulaAgreed(context: Context) {
        if (!Eula.isAgree) {
            LogUtils.d(
                initWithEulaAgreedTag,
                initWithEulaAgreedMessage,
            )
            return
        }
        DeviceUtils.init(context)
    }

    override fun onCreate(
        activity: Activity,
        savedInstanceState: Bundle?,
    ) {
        // Registered again for a recreated game activity, since onDestroy unregisters.
        Bus.register(this)
        DeviceUtils.init(activity)
        LoadingDialogUtil.setup(activity)
        // The game's orientation is saved when the activity is created.
        GameOrientationUtil.saveGameOrientation(activity)
        LifeCycleManager.onCreate(activity, savedInstanceState)
    }

    override fun onStart(activity: Activity) {
        LifeCycleManager.onStart(activity)
    }

    override fun onRestart(activity: Activity) {
        LifeCycleManager.onRestart(activity)
    }

    override fun onResume(activity: Activity) {
        LifeCycleManager.onResume(activity)
        // Checked on every resume; stopServer in onDestroy is the matching stop.
        LocalServerManager.checkAndStartServer(activity)
    }

    override fun onPause(activity: Activity) {
        LifeCycleManager.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        LifeCycleManager.onStop(activity)
    }

    override fun onDestroy(activity: Activity) {
        // After this, setup messages are not received until the next onCreate registers again.
        Bus.unregister(this)
        LoadingDialogUtil.destroy()
        LifeCycleManager.onDestroy(activity)
        // The feature managers are torn down after LifeCycleManager has been notified.
        IdPManager.onDestroy()
        StoreManager.onDestroy()
        AdsManager.onDestroy()
        ShareManager.onDestroy()
        LocalServerManager.stopServer()
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        LifeCycleManager.onNewIntent(activity, intent)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        LifeCycleManager.onSaveInstanceState(activity, outState)
    }

    override fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle,
    ) {
        LifeCycleManager.onRestoreInstanceState(activity, savedInstanceState)
    }

    override fun onConfigurationChanged(
        activity: Activity,
        newConfig: Configuration,
    ) {
        LifeCycleManager.onConfigurationChanged(activity, newConfig)
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        LifeCycleManager.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        LifeCycleManager.onRequestPermissionsResult(
            activity,
            requestCode,
            permissions,
            grantResults,
        )
    }

    override fun onBackPressed(activity: Activity) {
        LifeCycleManager.onBackPressed(activity)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        LifeCycleManager.onWindowFocusChanged(activity, hasFocus)
    }

    override fun onKeyDown(activity: Activity, keyCode: Int, event: KeyEvent?) {
        LifeCycleManager.onKeyDown(activity, keyCode, event)
    }

    fun getUserId(): String {
        // Returns an empty string when there is no account.
        return IdPManager.getPrivetecAccount()?.getUserId() ?: ""
    }

    /**
     * Does nothing when getPrivetecAccount returns null. changePassword and deleteAccount below
     * behave the same way.
     */
    fun manageAccount(activity: Activity) =
        IdPManager.getPrivetecAccount()?.manageAccount(activity)

    fun changePassword(activity: Activity) =
        IdPManager.getPrivetecAccount()?.changePassword(activity)

    fun deleteAccount(activity: Activity) =
        IdPManager.getPrivetecAccount()?.deleteAccount(activity)

    /**
     * NOT_CALLED is the start state. INIT_FAILURE lets a later feature call retry the parameter
     * fetch through processAction.
     */
    internal enum class InitStatus {
        NOT_CALLED,
        INITIALIZING,
        INIT_SUCCESS,
        INIT_FAILURE,
    }
}
