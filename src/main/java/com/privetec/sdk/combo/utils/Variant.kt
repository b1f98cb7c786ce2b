/*
 * Reads a manifest meta-data string on demand through the context that ApplicationContextProvider
 * keeps. Each call asks the package manager again, and nothing is cached.
 */
package com.privetec.sdk.combo.utils

import android.content.pm.PackageManager
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.printStackTrace

/**
 * The game's build variant and subvariant, from its manifest meta-data combo_sdk_variant and
 * combo_sdk_subvariant; null when not set.
 */
object Variant {
    private const val VARIANT = "combo_sdk_variant"
    private const val SUBVARIANT = "combo_sdk_subvariant"

    fun getVariant(): String? = readMetaData(VARIANT)

    fun getSubvariant(): String? = readMetaData(SUBVARIANT)

    private fun readMetaData(key: String): String? {
        // Before the provider has been created there is no context, so the lookup gives null
        // instead of failing.
        val context = ApplicationContextProvider.autoContext ?: return null
        return try {
            // A value of any type is turned into text, and an empty one counts as unset.
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.get(key)?.toString()?.takeIf { it.isNotEmpty() }
        } catch (e: PackageManager.NameNotFoundException) {
            printStackTrace { e }
            null
        }
    }
}
