package com.privetec.sdk

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main thread until value gives non-null; background work (backend requests) goes on meanwhile. */
internal fun <T> waitFor(value: () -> T?): T {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    return value() ?: throw AssertionError("timed out waiting on the main thread")
}
