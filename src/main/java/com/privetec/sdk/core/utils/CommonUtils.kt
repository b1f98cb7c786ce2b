package com.privetec.sdk.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.Spanned
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.google.gson.Gson
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.resume

/**
 * 根据资源 id 获取字符串, in the SDK's current language.
 */
fun getStringById(@StringRes id: Int): String {
    return LanguageLocalization.attach(ApplicationContextProvider.autoContext!!).getString(id)
}

/**
 * 根据资源名称获取字符串; throws Resources.NotFoundException when no string has this name.
 */
fun String.getString(context: Context): String {
    return context.getString(context.resources.getIdentifier(this, "string", context.packageName))
}

/**
 * 根据资源名称获取 drawable, null when the package has none of that name.
 */
fun getDrawable(name: String, context: Context): Drawable? {
    val id = context.resources.getIdentifier(name, "drawable", context.packageName)
    return if (id == 0) null else ContextCompat.getDrawable(context, id)
}

/**
 * 安全启动 activity: a failure (e.g. no activity found) is logged instead of thrown.
 */
fun startSafeActivity(context: Context, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: Exception) {
        printStackTrace { e }
    }
}

fun startSafeActivityForResult(activity: Activity, intent: Intent, requestCode: Int) {
    try {
        activity.startActivityForResult(intent, requestCode)
    } catch (e: Exception) {
        printStackTrace { e }
    }
}

fun Intent.getSafeStringExtra(name: String): String {
    return try {
        getStringExtra(name) ?: ""
    } catch (e: Exception) {
        printStackTrace { e }
        ""
    }
}

fun Intent.getSafeBooleanExtra(name: String, default: Boolean): Boolean {
    return try {
        getBooleanExtra(name, default)
    } catch (e: Exception) {
        printStackTrace { e }
        default
    }
}

/**
 * 对象转 JSON 字符串
 */
fun toJson(any: Any?): String = Gson().toJson(any)

fun String.html(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * Runs block after delayMillis in this scope.
 */
fun CoroutineScope.postDelayed(delayMillis: Long, block: suspend () -> Unit): Job = launch {
    delay(delayMillis)
    block()
}

/**
 * Resumes only while the continuation is still active, so a cancelled call is not resumed twice.
 */
fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    if (isActive) {
        resume(value)
    }
}

fun checkNotNull(any: Any?): Boolean = any != null
