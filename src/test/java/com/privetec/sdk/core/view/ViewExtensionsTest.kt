/*
 * Checks that collecting view.touches() leaves the view's own click handling intact. While a
 * coroutine on the main dispatcher collects the flow, a down, move, up sequence must still fire
 * the click listener exactly once.
 */
package com.privetec.sdk.core.view

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewExtensionsTest {

    @Test
    fun aTapOnAViewWhoseTouchesAreCollectedClicksItOnce() {
        val view = View(RuntimeEnvironment.getApplication())
        var clicks = 0
        view.setOnClickListener { clicks++ }
        val collecting = CoroutineScope(Dispatchers.Main).launch { view.touches().collect {} }
        // The launched collection only starts when the main looper runs, so idle comes before the
        // events; otherwise the flow would not be listening yet.
        shadowOf(Looper.getMainLooper()).idle()

        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        }
        collecting.cancel()

        assertEquals(1, clicks)
    }
}
