/*
 * setup reads the stored preference through the Activity and applies it. setLanguagePreference
 * writes the new choice before applying it, so the stored and applied values stay in step. Only
 * the enum name is stored, and reading maps it back to a constant.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import com.privetec.sdk.api.model.options.LanguagePreference
import com.privetec.sdk.core.utils.LanguageLocalization
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.SharePreferenceUtils
import java.util.Locale

/**
 * The game's language preference for the SDK's own pages and requests. It is persisted, and
 * applied to LanguageLocalization: FollowSystem clears the locale so the system language is used.
 */
internal object LanguageManager {
    private const val tag = "LanguageManager"
    private const val LANGUAGE_PREFERENCE = "language_preference"

    /**
     * Applies the stored preference.
     */
    fun setup(activity: Activity) {
        apply(getLanguagePreference(activity))
    }

    fun setLanguagePreference(activity: Activity, languagePreference: LanguagePreference) {
        LogUtils.i(tag, "setLanguagePreference $languagePreference")
        // Stored under the constant's name, so renaming a LanguagePreference constant makes old
        // stored values fall back to FollowSystem on the next read.
        SharePreferenceUtils.putString(LANGUAGE_PREFERENCE, languagePreference.name, activity)
        apply(languagePreference)
    }

    fun getLanguagePreference(): LanguagePreference = getLanguagePreference(null)

    fun getLanguageCode(): String = LanguageLocalization.getLanguageCode()

    private fun getLanguagePreference(activity: Activity?): LanguagePreference {
        val name = SharePreferenceUtils.getString(
            LANGUAGE_PREFERENCE,
            LanguagePreference.FollowSystem.name,
            activity,
        )
        // A name that no constant matches falls back to FollowSystem, the same as when nothing is
        // stored.
        return LanguagePreference.values().firstOrNull { it.name == name }
            ?: LanguagePreference.FollowSystem
    }

    private fun apply(languagePreference: LanguagePreference) {
        // The when is exhaustive over LanguagePreference, so a new constant fails to compile until
        // it gets a locale here.
        LanguageLocalization.locale = when (languagePreference) {
            LanguagePreference.FollowSystem -> null
            LanguagePreference.ChineseSimplified -> Locale.SIMPLIFIED_CHINESE
            LanguagePreference.English -> Locale.US
        }
    }
}
