/*
 * Finds which link a finger lifted on and reports its url instead of opening it.
 */
package com.privetec.sdk.core.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * A LinkMovementMethod that hands a tapped link's url to onLinkClick instead of opening it.
 */
class LinkClickMethod(private val onLinkClick: (String) -> Unit) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Turns the touch point into text-layout coordinates; for example, a tap at x=120 with
            // 20px left padding and scrollX 0 gives x=100.
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val layout = widget.layout
            if (layout != null) {
                // Finds the line under y, then the character offset nearest x on that line.
                val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
                val spans = buffer.getSpans(offset, offset, URLSpan::class.java)
                if (spans.isNotEmpty()) {
                    // Only the first URLSpan at that offset is used, and returning true consumes
                    // the tap.
                    onLinkClick(spans[0].url)
                    return true
                }
            }
        }
        // Taps that miss a link and all other actions keep the default behaviour, including
        // scrolling.
        return super.onTouchEvent(widget, buffer, event)
    }
}
