/*
 * Context extensions that open a URL either inside the SDK's WebContentActivity or through an
 * external ACTION_VIEW handler.
 */
package com.privetec.sdk.combo.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.privetec.sdk.R
import com.privetec.sdk.combo.manager.ErrorTrackingManager
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.view.WebContentActivity
import com.privetec.sdk.core.utils.LogUtils
import com.privetec.sdk.core.utils.ToastUtils
import com.privetec.sdk.core.utils.startSafeActivity

/**
 * Passes the URL, the navigation-bar flag and the orientation to WebContentActivity as intent
 * extras; an empty orientation is passed unchanged.
 */
internal fun Context.startWebContentActivity(
    url: String,
    showNavigationBar: Boolean = true,
    orientation: String = ""
) {
    val intent = Intent(this, WebContentActivity::class.java).apply {
        putExtra("url", url)
        putExtra("SHOW_NAVIGATION_BAR", showNavigationBar)
        putExtra("orientation", orientation)
    }
    // A context that is not an Activity has no task to launch into, so Android requires
    // FLAG_ACTIVITY_NEW_TASK in that case.
    if (this !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startSafeActivity(this, intent)
}

internal fun Context.openExternalLink(url: String) {
    // Any failure, such as no app handling the URI, is logged, shown as a toast and reported, and
    // is not rethrown to the caller.
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        val message = "Failed to open the link:$url.Exception message:${e.message}"
        LogUtils.e({ "OpenExternalLink" }, { message })
        ToastUtils.show(R.string.combo_webview_open_url_error)
        ErrorTrackingManager.captureException(InternalError(message, e))
    }
}
