/*
 * Kotlin extensions for the SDK core: account and channel values kept through
 * SharePreferenceUtils, helpers that convert types and build request parameters, URL encoding,
 * content URIs for local files, and showing a dialog without letting errors escape.
 */
package com.privetec.sdk.core.utils

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File
import java.net.URLEncoder

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

private const val OAID = "oaid"
private const val Combo_CPS_ORIGINAL = "combo_cps_original"
const val FILE_PROVIDER = ".combosdk.FILE_PROVIDER"
const val LAST_ACCOUNT = "com.privetec.last_account"
const val IS_RECENT_LOGINED = "com.privetec.is_recent_login"

/**
 * In-memory copy of the CPS channel; empty means not yet loaded, so getCpsOriginal reads storage
 * again on each call until a non-empty value is found.
 */
internal var mCpsChannel: String = ""

internal fun SharePreferenceUtils.setLastIdP(context: Context, value: String) {
    putString(LAST_ACCOUNT, value, context, "privetec_account")
}

internal fun SharePreferenceUtils.getLastIdP(context: Context): String {
    return getString(LAST_ACCOUNT, "", context, "privetec_account")
}

internal fun SharePreferenceUtils.clearLastIdP(context: Context) {
    remove(LAST_ACCOUNT, "privetec_account", context)
}

internal fun SharePreferenceUtils.setIsRecentLogined(context: Context, value: Boolean) {
    putBoolean(IS_RECENT_LOGINED, value, context, "privetec_account")
}

internal fun SharePreferenceUtils.isRecentLogined(context: Context): Boolean {
    return getBoolean(IS_RECENT_LOGINED, false, context, "privetec_account")
}

internal fun SharePreferenceUtils.clearIsRecentLogined(context: Context) {
    remove(IS_RECENT_LOGINED, "privetec_account", context)
}

internal fun SharePreferenceUtils.getCpsOriginal(context: Context): String {
    if (mCpsChannel.isEmpty()) {
        mCpsChannel = getString(Combo_CPS_ORIGINAL, "", context)
    }
    LogUtils.d({ "getCpsOriginal" }, { "cpsChannel has use $mCpsChannel" })
    return mCpsChannel
}

/**
 * An empty cps is still written to storage but leaves mCpsChannel unchanged, so getCpsOriginal
 * keeps returning any earlier non-empty value in this process.
 */
internal fun SharePreferenceUtils.setCpsOriginal(context: Context, cps: String) {
    if (cps.isNotEmpty()) {
        mCpsChannel = cps
    }
    putString(Combo_CPS_ORIGINAL, cps, context)
}

internal fun SharePreferenceUtils.getOAId(context: Context): String {
    return getString(OAID, "", context)
}

internal fun SharePreferenceUtils.setOAId(context: Context, oaid: String) {
    putString(OAID, oaid, context)
}

/**
 * Null values and empty strings are skipped, so the key keeps any earlier entry; every other
 * value, including " " or 0, replaces it.
 */
internal fun MutableMap<String, Any>.addParam(name: String, value: Any?) {
    value?.let {
        if (it is String && it.isEmpty()) {
            return
        }
        put(name, it)
    }
}

/**
 * any对象转字符串
 */
internal fun Any?.anyToString(default: String = ""): String {
    if (this != null) {
        return this.toString()
    }
    return default
}

/**
 * any对象转int
 */
internal fun Any?.anyToInt(default: Int = 0): Int {
    if (this == null) {
        return default
    }
    // Long and other unlisted types return default. Doubles and floats are truncated, so 2.9 gives
    // 2. A String must be a whole number, so "1.5" throws, the error is logged, and default is
    // returned.
    var result = default
    try {
        when (this) {
            is Int -> {
                result = this
            }

            is Double -> {
                result = this.toInt()
            }

            is Float -> {
                result = this.toInt()
            }

            is String -> {
                result = this.toInt()
            }

            is Boolean -> {
                result = if (this) 1 else 0
            }
        }
    } catch (e: Exception) {
        printStackTrace { e }
    }
    return result
}

/**
 * Any对象转换为RequestBody对象
 */
internal fun Any.toRequestBody(): RequestBody {
    return toJson(this).toRequestBody("application/json".toMediaType())
}

/**
 * 链接编码
 */
internal fun String.urlEncode(): String {
    return URLEncoder.encode(this, "UTF-8")
}

/**
 * Characters in the allow list, such as / : ? and =, stay as they are and a space becomes %20,
 * whereas urlEncode escapes them and turns a space into +.
 */
internal fun String.uriEncode(): String {
    return Uri.encode(this, "@#&=*+-_.,:!?()/~\'")
}

/**
 * 是否同意游戏用户协议
 */
internal val SharePreferenceUtils.isAgreeGameEula: Boolean get() {
    return SharePreferenceUtils.getBoolean("is_agree_game_eula", false)
}

internal fun Context.getFileUri(uri: String): Uri? {
    val file = File(uri)
    if (!file.exists()) {
        return null
    }
    LogUtils.d({ "IAPAssistant" }, { "local image ${file.path}, exists: ${file.exists()}" })
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //版本不低于 24
        FileProvider.getUriForFile(this, "$packageName$FILE_PROVIDER", file)
    } else {
        Uri.fromFile(file)
    }
}

/**
 * 显示dialog,避免 Window token exception
 */
internal fun Dialog.safelyShow() {
    try {
        this.show()
    } catch (e: Exception) {
        printStackTrace { e }
    }
}
