package com.privetec.sdk.combo

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.privetec.sdk.combo.manager.AdsManager
import com.privetec.sdk.combo.manager.AnalyticsManager
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.manager.LifeCycleManager
import com.privetec.sdk.combo.manager.PushManager
import com.privetec.sdk.combo.manager.ShareManager
import com.privetec.sdk.combo.manager.StoreManager
import com.privetec.sdk.combo.model.error.Errors
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.combo.utils.ModuleLoader
import com.privetec.sdk.combo.utils.setupSuccess
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.LogUtils

/*
 * The bodies behind Combo's setup and queue, and the attach step that reads the game's settings
 * and loads its modules.
 */

/**
 * The game's own settings, read from its manifest meta-data at attachBaseContext:
 * `combo_sdk_distro` (required), `combo_sdk_variant`, `combo_sdk_subvariant` and
 * `combo_sdk_modules`, the module names separated by commas (e.g. "privetec_account,sentry").
 */
internal object ComboSettings {
    const val DISTRO = "combo_sdk_distro"
    const val VARIANT = "combo_sdk_variant"
    const val SUBVARIANT = "combo_sdk_subvariant"
    const val MODULES = "combo_sdk_modules"
}

/**
 * Fetches the server parameters, sets the managers up with them, then runs the queued calls in
 * order. A failed fetch fails every queued call through ParametersFailAction.
 */
internal suspend fun getParametersActionBody(activity: Activity) {
    // Setup never passed its checks, so there is no client to fetch with.
    if (Combo.gameId.isEmpty() || Combo.setupOptions == null) {
        ParametersFailAction(setupNotSucceededError())
        return
    }
    try {
        val parameters = ComboClient.getParameters(Combo.gameId, Combo.distro)
        GlobalParameters.setParameters(parameters)
        Combo.setupManagers(activity, Combo.setupOptions!!, Combo.distro)
        Combo.initStatus = Combo.InitStatus.INIT_SUCCESS
        // An IdP module reports setup success once it is ready (PrivetecAccount after quick login
        // init); with none loaded nothing else would.
        if (!IdPManager.hasModules()) {
            Bus.setupSuccess()
        }
        Combo.callbackQueue.removeAll()
        Combo.methodQueue.executeAll()
    } catch (e: InternalError) {
        ParametersFailAction(e)
    }
}

internal suspend fun processActionBody(apiAction: suspend () -> Unit) {
    apiAction()
}

/**
 * Reads the game's settings (see ComboSettings), sets Combo.distro, loads the listed modules and
 * forwards the hook to them. A missing distro is recorded as the setup error.
 */
internal suspend fun onApplicationAttachBaseContextAction(base: Context, combo: Combo) {
    val metaData = try {
        base.packageManager.getApplicationInfo(base.packageName, PackageManager.GET_META_DATA).metaData
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
    val distro = metaData?.get(ComboSettings.DISTRO)?.toString().orEmpty()
    val modules = metaData?.get(ComboSettings.MODULES)?.toString().orEmpty()
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }
    LogUtils.i(attachBaseContextTag, "distro = $distro modules = $modules")
    combo.distro = distro
    if (distro.isEmpty()) {
        combo.setupError = Errors.create(InvalidArgumentsError(ComboSettings.DISTRO))
    }
    combo.loadModules(modules)
    LifeCycleManager.onApplicationAttachBaseContext(base)
}

/**
 * Hands each manager its modules, empty maps included. A module that could not be created is
 * recorded as the setup error.
 */
internal val loadModulesCallback = object : ModuleLoader.LoadModulesCallback {
    override fun onLoaded(loadedModules: ModuleLoader.LoadedModules) {
        IdPManager.loadModules(loadedModules.idPMap)
        StoreManager.loadModules(loadedModules.storeMap)
        AdsManager.loadModules(loadedModules.adMap)
        ShareManager.loadModules(loadedModules.shareMap)
        PushManager.loadModules(loadedModules.pushMap)
        ErrorTrackingManager.loadModules(loadedModules.errorTrackingMap)
        LifeCycleManager.loadModules(loadedModules.lifeCycleMap)
        AnalyticsManager.loadModules(loadedModules.modules)
    }

    override fun onFail(error: InternalError) {
        Combo.setupError = error
    }
}
