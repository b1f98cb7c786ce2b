package com.privetec.sdk.core.utils

import android.graphics.Bitmap
import kotlin.jvm.internal.Ref

/**
 * Log message that reports only whether the bitmap is null, read when invoked, not when built.
 */
internal class ScreenshotBitmapLog(private val bitmap: Ref.ObjectRef<Bitmap?>): () -> String {
    override fun invoke(): String {
        return "screenshot bitmap isNull " + (bitmap.element == null)
    }
}
