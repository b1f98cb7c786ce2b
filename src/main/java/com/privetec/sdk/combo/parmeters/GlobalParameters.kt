package com.privetec.sdk.combo.parmeters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privetec.sdk.combo.model.UIMode
import com.privetec.sdk.core.utils.SharePreferenceUtils
import com.privetec.sdk.core.utils.printStackTrace

/**
 * The game's parameters fetched from /v1/client/parameters. The last fetched set is kept in
 * SharedPreferences, so values such as the EULA are known before setup runs again.
 */
object GlobalParameters {
    private const val SP_FILE_NAME = "combo_global_parameters"
    private const val SP_KEY = "parameters"

    private var cached: Map<String, Any>? = null

    /**
     * All parameters. JSON numbers come as Double. Nothing stored yet (or no context yet) reads as
     * empty and is looked up again next time.
     */
    val parameters: Map<String, Any>
        get() = cached ?: load().also { if (it.isNotEmpty()) cached = it }

    /**
     * Replaces the parameters with a freshly fetched set and stores it.
     */
    fun setParameters(parameters: Map<String, Any>) {
        cached = parameters
        SharePreferenceUtils.putString(SP_KEY, Gson().toJson(parameters), null, SP_FILE_NAME)
    }

    fun getStringValue(key: String, default: String = ""): String {
        return parameters[key] as? String ?: default
    }

    fun getBooleanValue(key: String): Boolean {
        return when (val value = parameters[key]) {
            is Boolean -> value
            is String -> value.toBoolean()
            else -> false
        }
    }

    /**
     * The login UI mode, parameter sdk_ui_mode ("china" or "global"); CHINA when absent.
     */
    fun getSdkUiMode(): UIMode {
        return if (getStringValue("sdk_ui_mode").equals(UIMode.GLOBAL.name, ignoreCase = true)) UIMode.GLOBAL else UIMode.CHINA
    }

    /**
     * True when the welcome dialog must not offer to switch accounts, parameter sdk_hide_account_switcher.
     */
    fun hideAccountSwitcher(): Boolean = getBooleanValue("sdk_hide_account_switcher")

    private fun load(): Map<String, Any> {
        val json = SharePreferenceUtils.getString(SP_KEY, "", null, SP_FILE_NAME)
        if (json.isEmpty()) return emptyMap()
        return try {
            Gson().fromJson<Map<String, Any>>(json, object : TypeToken<Map<String, Any>>() {}.type) ?: emptyMap()
        } catch (e: Exception) {
            printStackTrace { e }
            emptyMap()
        }
    }
}
