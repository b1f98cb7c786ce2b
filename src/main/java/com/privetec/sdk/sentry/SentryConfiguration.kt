package com.privetec.sdk.sentry

import com.privetec.sdk.combo.parmeters.GlobalParameters

/**
 * Sentry settings from the server parameters; read at setup and on every Sentry log line, so
 * never cached.
 */
internal object SentryConfiguration {
    val enabled: Boolean
        get() = GlobalParameters.getBooleanValue("sentry_android_enabled")

    val sentryDsn: String
        get() = GlobalParameters.getStringValue("sentry_android_dsn")

    val environment: String
        get() = GlobalParameters.getStringValue("sentry_environment")

    val debug: Boolean
        get() = GlobalParameters.getBooleanValue("sentry_debug")

    val isSendDefaultPii: Boolean
        get() = GlobalParameters.getBooleanValue("sentry_send_default_pii")
}
