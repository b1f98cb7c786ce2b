package com.privetec.sdk.core.utils

import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import java.util.Locale

/**
 * 多语言: the SDK's own screens and strings use [locale], which the language preference sets;
 * null follows the system language.
 */
object LanguageLocalization {
    var locale: Locale? = null

    val languageCode: String
        @JvmName("languageCode") get() = getLanguageCode()

    /**
     * Language tag of the current language, e.g. "zh-CN" or "en-US".
     */
    fun getLanguageCode(): String = (locale ?: Locale.getDefault()).toLanguageTag()

    /**
     * Wraps base in a context whose resources use [locale]; with no locale set, base is returned.
     */
    fun attach(base: Context): Context {
        val target = locale ?: return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(target)
        return base.createConfigurationContext(config)
    }

    /**
     * Wraps base, e.g. the game's activity, in a context whose resources use [locale] while its
     * theme and system services (the window manager, and so the window token) stay base's; with
     * no locale set, base is returned.
     */
    fun wrap(base: Context): Context {
        val target = locale ?: return base
        return ContextThemeWrapper(base, base.theme).apply {
            applyOverrideConfiguration(Configuration().apply { setLocale(target) })
        }
    }
}
