package com.privetec.sdk.sentry

import com.privetec.sdk.combo.model.errortracking.EventLevel
import io.sentry.SentryLevel

/**
 * The SDK's event level as Sentry's, level by level.
 */
internal fun EventLevel.toSentryLevel(): SentryLevel = when (this) {
    EventLevel.DEBUG -> SentryLevel.DEBUG
    EventLevel.INFO -> SentryLevel.INFO
    EventLevel.WARNING -> SentryLevel.WARNING
    EventLevel.ERROR -> SentryLevel.ERROR
    EventLevel.FATAL -> SentryLevel.FATAL
}
