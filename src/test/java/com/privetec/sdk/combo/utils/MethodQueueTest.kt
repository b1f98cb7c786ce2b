/*
 * Checks that MethodQueue runs each queued action once, in enqueue order. The main looper is idled
 * after each executeAll so that work handed to the main thread runs before the next step, and the
 * second executeAll must add nothing.
 */
package com.privetec.sdk.combo.utils

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MethodQueueTest {

    @Test
    fun executeAllRunsQueuedActionsOnceInOrder() {
        val queue = MethodQueue()
        val ran = mutableListOf<Int>()
        queue.enqueue { ran.add(1) }
        queue.enqueue { ran.add(2) }
        queue.enqueue { ran.add(3) }

        queue.executeAll()
        shadowOf(Looper.getMainLooper()).idle()
        queue.executeAll()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(1, 2, 3), ran)
    }
}
