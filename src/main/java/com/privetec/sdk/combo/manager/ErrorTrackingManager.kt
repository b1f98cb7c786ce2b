/*
 * Fans each error-tracking call out to every IErrorTracking registered per Module. loadModules
 * must supply the map before any other call, since every method reads the lateinit map. setup
 * applies shared tags (SDK version, distro, device ID, optional variant) and a module-version
 * extra, and runs only once, guarded by initialized. setUser, setBreadcrumbs and captureMessage
 * pass their data straight through. captureException turns an InternalError into a tagged,
 * fingerprinted message and drops server errors, user cancellations and third-party errors that
 * have tracking disabled.
 */
package com.privetec.sdk.combo.manager

import android.content.Context
import com.privetec.sdk.SDK_VERSION
import com.privetec.sdk.combo.interfaces.IErrorTracking
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.convert
import com.privetec.sdk.combo.model.error.matched
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.model.error.cause.UserCancelled
import com.privetec.sdk.combo.model.error.cause.base.ThirdPartyError
import com.privetec.sdk.combo.model.errortracking.EventBreadcrumb
import com.privetec.sdk.combo.model.errortracking.EventLevel
import com.privetec.sdk.combo.model.errortracking.EventScope
import com.privetec.sdk.combo.utils.Variant
import com.privetec.sdk.combo.utils.getCombinedModuleVersions
import com.privetec.sdk.core.utils.DeviceUtils
import com.privetec.sdk.core.utils.LogUtils
import java.util.EnumMap

object ErrorTrackingManager {
    private const val tag = "ErrorTrackingManager# "
    /**
     * Set only after every tracker has been set up, so an exception in one tracker's setup leaves
     * it false and a later call runs setup again.
     */
    private var initialized = false

    private lateinit var errorTrackingMap: EnumMap<Module, IErrorTracking>

    internal fun loadModules(
        errorTrackingMap: EnumMap<Module, IErrorTracking>
    ){
        // Replaces the whole map; it is not merged with an earlier one.
        this.errorTrackingMap = errorTrackingMap
    }

    fun setup(context: Context, distro: String) {
        // A second call logs and returns without touching any tracker, even with a different
        // distro.
        if (initialized) {
            LogUtils.i({ tag }) { "setup cannot be performed repeatedly" }
            return
        }
        val tags = createBuiltInTags(distro)
        // Built once and given to every tracker.
        val buildInExtra = mapOf(Constants.MODULE_VERSIONS to getFormatModulesVersion())
        for (errorTracking in errorTrackingMap.values) {
            errorTracking.setup(context)
            errorTracking.setTags(tags)
            errorTracking.setExtra(buildInExtra)
        }

        initialized = true
    }

    /**
     * Each module becomes one line; for example, entries core=1.2 and pay=3.0 give the lines "-
     * core 1.2" and "- pay 3.0".
     */
    private fun getFormatModulesVersion() = getCombinedModuleVersions().entries.joinToString("\n") {
        "- ${it.key} ${it.value}"
    }

    private fun createBuiltInTags(distro: String): Map<String, String> {
        return mutableMapOf(
            Constants.SDK_ANDROID_VERSION to SDK_VERSION,
            Constants.DISTRO to distro,
            Constants.DEVICE_ID to DeviceUtils.getDeviceId()
        ).apply {
            // The variant tag is added only when getVariant returns a non-blank value; null or
            // blank leaves it out.
            Variant.getVariant()?.let { if (it.isNotBlank()) { this[Constants.VARIANT] = it } }
        }
    }

    fun setUser(user: User?) {
        // A null user is ignored; nothing is cleared in the trackers.
        if (user == null) return
        for (errorTracking in errorTrackingMap.values) {
            errorTracking.setUser(user.comboId)
            // The IdP tag is passed as its own one-entry map after the user ID.
            errorTracking.setTags(mapOf(Constants.IDP to user.idp))
        }
    }

    fun setBreadcrumbs(breadcrumbs: List<EventBreadcrumb>) {
        for (errorTracking in errorTrackingMap.values) {
            errorTracking.setBreadcrumbs(breadcrumbs)
        }
    }

    fun captureMessage(message: String, level: EventLevel, callback: (EventScope.() -> Unit)? = null){
        // The callback fills one scope, once, and every tracker receives that same scope.
        val eventScope = EventScope()
        callback?.invoke(eventScope)
        for (errorTracking in errorTrackingMap.values) {
            errorTracking.captureMessage(message, level, eventScope)
        }
    }

    fun captureException(throwable: Throwable, callback: (EventScope.() -> Unit)? = null){
        val eventScope = EventScope()
        callback?.invoke(eventScope)
        for (errorTracking in errorTrackingMap.values) {
            if (throwable is InternalError) {
                // Declared inside the loop, so the module suffix below is appended once per
                // tracker. It falls back to InternalError's own name when there is no cause.
                var comboError = throwable.cause?.javaClass?.simpleName
                    ?: InternalError::class.java.simpleName
                // These errors are never uploaded; return exits the whole method, so no tracker
                // receives them.
                if (throwable.matched(ServerError::class.java) || throwable.matched(UserCancelled::class.java)){
                    LogUtils.i({ tag }) { "skip upload sentry event, cause = ${throwable}"}
                    return
                }
                // For a third-party cause, for example cause class FooError from module bar,
                // comboError becomes "FooError | bar".
                throwable.convert(ThirdPartyError::class.java)?.run {
                    if (!enableTracking) {
                        LogUtils.i({ tag }) { "Tracking disabled for this error: $throwable" }
                        return
                    }
                    comboError += " | $moduleName"
                }
                eventScope.getTagMap()[Constants.COMBO_ERROR] = comboError
                // Using comboError as the fingerprint groups events by error class and module
                // rather than by message text.
                eventScope.setFingerprint(mutableListOf(comboError))
                errorTracking.captureMessage("$comboError\n$throwable", EventLevel.ERROR, eventScope)
            } else {
                // Any other throwable is passed through unchanged, together with the scope.
                errorTracking.captureException(throwable, eventScope)
            }
        }
    }

    object Constants {
        const val COMBO_ERROR = "combo.sdk.error"
        const val DEVICE_ID   = "combo.device_id"
        const val DISTRO      = "combo.distro"
        const val IDP         = "combo.idp"
        const val MODULE_VERSIONS = "combo.sdk.modules"
        const val SDK_ANDROID_VERSION = "combo.sdk.android_version"
        const val VARIANT     = "combo.variant"
    }
}
