/*
 * Checks that tapping the dialog's known button while its countdown runs notifies the listener
 * once. Letting the clock run on for 15 more seconds must add no second call. setStartTimer comes
 * after show, and the 2-second idle moves the main looper's clock so the countdown is running
 * before the tap.
 */
package com.privetec.sdk.combo.view

import android.app.Activity
import android.os.Looper
import com.privetec.sdk.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FangchenmiAlertDialogTest {

    @Test
    fun aTapBeforeTheCountdownEndsNotifiesOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var clicks = 0
        val dialog = FangchenmiAlertDialog(activity).setKnowBtnClickListener(
            object : FangchenmiAlertDialog.FangchenmiAlertDialogListener {
                override fun onClickListener() {
                    clicks++
                }
            },
        )
        dialog.show()
        dialog.setStartTimer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // performClick goes through the button's click listener as a real tap would; clicks counts
        // every call that reaches onClickListener.
        dialog.findViewById<android.widget.Button>(R.id.combo_alert_dialog_btn_known).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))

        assertEquals(1, clicks)
    }
}
