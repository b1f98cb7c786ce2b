/*
 * Checks that Bus hands an event posted from another thread to a MAIN-mode subscriber on the main
 * thread, and only once, although the subscriber is registered twice. The poster thread is joined
 * first, so the empty list shows that delivery waits for the main looper; idle then runs it.
 */
package com.privetec.sdk.core.bus

import android.os.Looper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BusTest {
    class Closed

    class Subscriber {
        val threads = mutableListOf<Thread>()

        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onClosed(event: Closed) {
            threads.add(Thread.currentThread())
        }
    }

    @Test
    fun deliversAnEventPostedOffTheMainThreadOnceOnTheMainThread() {
        val subscriber = Subscriber()
        Bus.register(subscriber)
        // A second register of the same object must not add a second delivery.
        Bus.register(subscriber)
        try {
            val poster = Thread { Bus.post(Closed()) }
            poster.start()
            poster.join()
            assertEquals(0, subscriber.threads.size)

            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(Looper.getMainLooper().thread), subscriber.threads)
        } finally {
            // Unregistering in finally keeps the subscriber off the shared bus for later tests,
            // even when an assert fails.
            Bus.unregister(subscriber)
        }
    }
}
