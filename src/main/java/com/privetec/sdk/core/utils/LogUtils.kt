package com.privetec.sdk.core.utils

import android.util.Log

/**
 * 日志工具类
 * Two forms: plain strings, and lambdas that build the tag and message only when the line is logged.
 */
object LogUtils {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun d(tag: () -> String, msg: () -> String) {
        d(tag(), msg())
    }

    fun i(tag: () -> String, msg: () -> String) {
        i(tag(), msg())
    }

    fun w(tag: () -> String, msg: () -> String) {
        w(tag(), msg())
    }

    fun e(tag: () -> String, msg: () -> String) {
        e(tag(), msg())
    }
}

/**
 * 打印异常堆栈; the block returns a Throwable (logged with its stack trace) or any other value
 * (logged as text).
 */
fun printStackTrace(block: () -> Any?) {
    when (val value = block()) {
        is Throwable -> Log.e("ComboSDK", value.message ?: value.javaClass.name, value)
        else -> Log.e("ComboSDK", value.toString())
    }
}
