/*
 * Checks that LoadingDialogUtil.dismiss also drops delayed shows that are still waiting. Two
 * show(500) calls are queued, dismiss runs at once, and after a second of main-looper time no
 * dialog has been shown.
 */
package com.privetec.sdk.combo.utils

import android.app.Activity
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoadingDialogUtilTest {

    @Test
    fun dismissCancelsEveryPendingDelayedShow() {
        LoadingDialogUtil.setup(Robolectric.buildActivity(Activity::class.java).setup().get())
        LoadingDialogUtil.show(500)
        // A second show before the first delay ends must not leave behind a pending show that
        // dismiss misses.
        LoadingDialogUtil.show(500)
        LoadingDialogUtil.dismiss()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertNull(ShadowDialog.getLatestDialog())
        LoadingDialogUtil.destroy()
    }
}
