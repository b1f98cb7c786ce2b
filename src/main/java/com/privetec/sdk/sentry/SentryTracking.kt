/*
 * Bridges the IErrorTracking interface to the Sentry Android SDK. setup checks SentryConfiguration
 * and, when tracking is enabled and a DSN is present, initializes Sentry with a release name,
 * environment, cache directory and a logger that routes Sentry's own diagnostics into LogUtils.
 * The set* methods write the user, tags, extras, breadcrumbs, contexts and fingerprint into
 * Sentry's global scope. captureMessage and captureException send a single event, and when an
 * EventScope is given they apply its data only to that event's scope. The private configureScope
 * converts the SDK's own models into Scope calls for both paths.
 */
package com.privetec.sdk.sentry

import android.content.Context

import com.privetec.sdk.combo.interfaces.IErrorTracking
import com.privetec.sdk.combo.model.errortracking.EventBreadcrumb
import com.privetec.sdk.combo.model.errortracking.EventLevel
import com.privetec.sdk.combo.model.errortracking.EventScope
import com.privetec.sdk.core.utils.AppUtils
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.printStackTrace

import io.sentry.Attachment
import io.sentry.Breadcrumb
import io.sentry.ILogger
import io.sentry.Scope
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User

import java.io.File

/**
 * 异常追踪
 */
class SentryTracking : IErrorTracking {

    private val tag = "SentryTracking# "

    /**
     * Logger passed to SentryAndroid.init. Every overload formats its arguments into one string
     * and hands it to the private log(level, String). That method wraps the text as "sentryLog : [
     * ... ]" and picks the LogUtils call by level.
     */
    private val sentryLogger = object : ILogger {
        override fun log(level: SentryLevel, message: String, vararg args: Any?) {
            log(level, "$level , ${String.format(message, *args)}")
        }

        override fun log(level: SentryLevel, message: String, throwable: Throwable?) {
            log(level, "$level , $message , $throwable")
        }

        override fun log(
            level: SentryLevel,
            throwable: Throwable?,
            message: String,
            vararg args: Any?
        ) {
            log(level, "$level ,  $throwable , ${String.format(message, *args)}")
        }

        // Reports enabled for every level exactly when SentryConfiguration.debug is true, whatever
        // level is asked about.
        override fun isEnabled(level: SentryLevel?): Boolean {
            return SentryConfiguration.debug
        }

        private fun log(level: SentryLevel, log: String) {
            val logMessage = "sentryLog : [ $log ]"
            when (level) {
                SentryLevel.DEBUG -> LogUtils.d(
                    { tag },
                    { logMessage })

                SentryLevel.INFO -> LogUtils.i(
                    { tag },
                    { logMessage })

                SentryLevel.WARNING -> LogUtils.w(
                    { tag },
                    { logMessage })

                // ERROR and FATAL share LogUtils.e. Any level not listed falls into the empty else
                // branch and is dropped.
                SentryLevel.ERROR,
                SentryLevel.FATAL -> LogUtils.e(
                    { tag },
                    { logMessage })

                else -> {}
            }
        }
    }

    override fun setup(context: Context) {
        // A DSN made only of spaces passes this isEmpty check. The isNotBlank test inside
        // initialize then leaves options.dsn unset.
        if (!SentryConfiguration.enabled || SentryConfiguration.sentryDsn.isEmpty()) {
            LogUtils.w({ tag }, { "sentry is disabled or dsn is empty" })
            return
        }
        LogUtils.d({ tag }, { "sentry is enabled" })
        initialize(context)
    }

    /**
     * Catches both Exception and Error, so a failing SDK init is only printed and does not
     * propagate out of setup.
     */
    private fun initialize(context: Context) {
        try {
            LogUtils.i({ tag }, { "initialize start" })

            // The release is formed as versionCode_versionName, so code 42 with name "1.3.0" gives
            // "42_1.3.0". The "_" means it is never blank, so the release check below always
            // passes.
            val releaseVersion = AppUtils.getAppVersionCode(context).toString() + "_" +
                    AppUtils.getAppVersionName(context)
            val environment = SentryConfiguration.environment
            LogUtils.i({ tag }, { "release : $releaseVersion , environment : $environment" })

            LogUtils.i({ tag }, { "initialize sentry" })

            SentryAndroid.init(context, sentryLogger) { options ->
                if (SentryConfiguration.sentryDsn.isNotBlank()) {
                    options.dsn = SentryConfiguration.sentryDsn
                }
                if (releaseVersion.isNotBlank()) {
                    options.release = releaseVersion
                }
                if (environment.isNotBlank()) {
                    LogUtils.d(
                        { tag },
                        { "environment : $environment" })
                    options.environment = environment
                }
                // Scope sync mirrors scope data such as tags and breadcrumbs to Sentry's native
                // layer. The cache path puts Sentry's on-disk files under the app's cache
                // directory.
                options.isEnableScopeSync = true
                options.isDebug = SentryConfiguration.debug
                options.cacheDirPath = context.cacheDir.absolutePath
                options.isSendDefaultPii = SentryConfiguration.isSendDefaultPii
            }
        } catch (exception: Exception) {
            printStackTrace { exception }
        } catch (error: Error) {
            printStackTrace { error }
        }
    }

    /**
     * Replaces the whole global user with a fresh User that carries only the id and the extra map
     * as its data.
     */
    override fun setUser(id: String, extra: Map<String, String>) {
        val user = User()
        user.id = id
        user.data = extra
        Sentry.setUser(user)
    }

    /**
     * Each entry becomes a separate global tag. A key that is already set is overwritten with the
     * new value.
     */
    override fun setTags(tagMap: Map<String, String>) {
        for (tag in tagMap.entries) {
            Sentry.setTag(tag.key, tag.value)
        }
    }

    /**
     * Breadcrumbs are appended to the global scope in list order and do not replace earlier ones.
     */
    override fun setBreadcrumbs(breadcrumbs: List<EventBreadcrumb>) {
        Sentry.configureScope {
            configureScope(scope = it, breadcrumbs = breadcrumbs)
        }
    }

    override fun setContexts(contextMap: Map<String, Any>) {
        Sentry.configureScope {
            configureScope(scope = it, contextMap = contextMap)
        }
    }

    /**
     * Extras go straight to Sentry.setExtra instead of through configureScope, so each key lands
     * in the global scope.
     */
    override fun setExtra(extra: Map<String, String>) {
        for (entry in extra.entries) {
            Sentry.setExtra(entry.key, entry.value)
        }
    }

    override fun setFingerprint(fingerprint: List<String>) {
        Sentry.configureScope {
            configureScope(scope = it, fingerprint = fingerprint)
        }
    }

    override fun captureMessage(message: String, eventLevel: EventLevel, eventScope: EventScope?) {
        LogUtils.d(
            { tag },
            { "trackMessage : [ $message , $eventLevel , ${eventScope?.description} ]" })
        // Without an EventScope the event uses only the global scope. With one, the callback's
        // scope changes apply to this capture alone.
        if (eventScope == null) {
            Sentry.captureMessage(message, eventLevel.toSentryLevel())
        } else {
            Sentry.captureMessage(message, eventLevel.toSentryLevel()) {
                configureScope(
                    scope = it,
                    contextMap = eventScope.contextMap,
                    tagMap = eventScope.tagMap,
                    breadcrumbs = eventScope.breadcrumbs,
                    attachments = eventScope.attachments,
                    fingerprint = eventScope.fingerprint
                )

            }
        }
    }

    override fun captureException(throwable: Throwable, eventScope: EventScope?) {
        LogUtils.d({ tag }, { "trackException : [ $throwable ]" })
        if (eventScope == null) {
            Sentry.captureException(throwable)
        } else {
            Sentry.captureException(throwable) {
                configureScope(
                    it,
                    contextMap = eventScope.contextMap,
                    tagMap = eventScope.tagMap,
                    breadcrumbs = eventScope.breadcrumbs,
                    attachments = eventScope.attachments,
                    fingerprint = eventScope.fingerprint
                )
            }
        }
    }

    /**
     * Every data argument defaults to null, and any argument that is null or empty is skipped.
     * Callers therefore pass only the parts they have. Sections are applied in a fixed order:
     * contexts, tags, breadcrumbs, attachments, extra, then fingerprint.
     */
    private fun configureScope(
        scope: Scope,
        contextMap: Map<String, Any>? = null,
        tagMap: Map<String, Any>? = null,
        breadcrumbs: List<EventBreadcrumb>? = null,
        attachments: List<File>? = null,
        extra: Map<String, String>? = null,
        fingerprint: List<String>? = null
    ) {
        if (!contextMap.isNullOrEmpty()) {
            contextMap.entries.forEach {
                val key = it.key
                val value = it.value
                try {
                    // Every branch makes the same call, but the smart cast lets Kotlin pick the
                    // typed setContexts overload. Other types use the Any overload. A failure is
                    // caught per entry, so one bad value does not stop the remaining contexts.
                    when (value) {
                        is String -> scope.setContexts(key, value)
                        is Int -> scope.setContexts(key, value)
                        is Long -> scope.setContexts(key, value)
                        is Float -> scope.setContexts(key, value)
                        is Double -> scope.setContexts(key, value)
                        is Boolean -> scope.setContexts(key, value)
                        else -> scope.setContexts(key, value)
                    }
                } catch (exception: Exception) {
                    printStackTrace { exception }
                }
            }
        }
        if (!tagMap.isNullOrEmpty()) {
            tagMap.entries.forEach {
                // Sentry tags are strings, so values are converted with toString. For example, an
                // Int 3 becomes "3".
                scope.setTag(it.key, it.value.toString())
            }
        }
        if (!breadcrumbs.isNullOrEmpty()) {
            breadcrumbs.forEach { breadcrumb ->
                val breadcrumbItem = Breadcrumb(breadcrumb.message)
                breadcrumbItem.category = breadcrumb.category
                breadcrumbItem.level = breadcrumb.level.toSentryLevel()
                if (!breadcrumb.extra.isNullOrEmpty()) {
                    breadcrumb.extra!!.forEach { datum ->
                        breadcrumbItem.setData(datum.key, datum.value)
                    }
                }
                scope.addBreadcrumb(breadcrumbItem)
            }
        }
        if (!attachments.isNullOrEmpty()) {
            attachments.forEach {
                // Files that do not exist are skipped without a log line. Each existing file is
                // attached by its absolute path.
                if (it.exists()) {
                    LogUtils.d({ tag }, { "addAttachment : [ ${it.absolutePath} ]" })
                    scope.addAttachment(Attachment(it.absolutePath))
                }
            }
        }
        if (!extra.isNullOrEmpty()) {
            extra.entries.forEach {
                scope.setExtra(it.key, it.value)
            }
        }
        if (!fingerprint.isNullOrEmpty()) {
            // Assigning the fingerprint replaces any existing one on this scope. An empty list
            // leaves the current fingerprint unchanged.
            scope.fingerprint = fingerprint
        }
    }

}
