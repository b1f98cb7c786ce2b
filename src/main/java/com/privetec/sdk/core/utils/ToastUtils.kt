/*
 * Resource ids go through getStringById, so toasts follow the SDK's language.
 */
package com.privetec.sdk.core.utils

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/**
 * Toast 工具类; callable from any thread, the toast is shown on the main looper.
 */
object ToastUtils {
    private var application: Application? = null

    fun init(application: Application) {
        this.application = application
    }

    fun show(msg: String) {
        show(msg, Toast.LENGTH_SHORT)
    }

    fun show(@StringRes id: Int) {
        show(getStringById(id), Toast.LENGTH_SHORT)
    }

    fun showLong(msg: String) {
        show(msg, Toast.LENGTH_LONG)
    }

    fun showLong(@StringRes id: Int) {
        show(getStringById(id), Toast.LENGTH_LONG)
    }

    private fun show(msg: String, duration: Int) {
        // The application passed to init wins over the provider's context; with neither available,
        // the toast is dropped silently.
        val context = application ?: ApplicationContextProvider.autoContext ?: return
        // A new Handler on each call posts to the main looper, so the toast appears later even
        // when called on the main thread.
        Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, duration).show() }
    }
}
