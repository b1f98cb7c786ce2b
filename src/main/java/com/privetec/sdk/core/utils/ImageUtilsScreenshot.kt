/*
 * Captures an activity's window into a bitmap and sends it through the producer channel, sending
 * null when no capture is possible. From API 26 PixelCopy copies the window asynchronously; older
 * versions use ImageUtils.screenshot.
 */
package com.privetec.sdk.core.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<Bitmap?>.captureScreenshot(
    activity: Activity,
    config: Bitmap.Config
) {
    if (!checkNotNull(activity)) {
        trySend(null)
    }

    val window = activity.window
    val decorView = window.decorView
    // Covers the whole decor view at its current size. Before layout the size is 0, which
    // createBitmap rejects, so null is sent instead.
    val bounds = Rect(0, 0, decorView.width, decorView.height)

    if (bounds.isEmpty) {
        trySend(null)
    } else if (PlatformUtils.is26OrHigher()) {
        val bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), config)
        LogUtils.d({ "ImageUtils" }, { "screenshot bitmap isNull ${bitmap == null}" })
        PixelCopy.request(
            window,
            bounds,
            bitmap,
            { copyResult ->
                LogUtils.d({ "ImageUtils" }, { "screenshot PixelCopy copyResult isSuccess ${copyResult == PixelCopy.SUCCESS}" })
                if (copyResult == PixelCopy.SUCCESS) {
                    trySend(bitmap)
                } else {
                    LogUtils.d({ "ImageUtils" }, { "copy fail $copyResult" })
                    trySend(null)

                }
            },
            Handler(Looper.getMainLooper())
        )
    } else {
        ImageUtils.screenshot(activity).let {
            if (it == null) {
                trySend(null)
            } else {
                trySend(it)
            }
        }
    }
    // Keeps the producer suspended until the collector cancels or the channel closes, so the later
    // PixelCopy callback still has an open channel to send into.
    awaitClose { close() }
}
