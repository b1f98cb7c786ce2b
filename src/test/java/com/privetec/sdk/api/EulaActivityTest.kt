package com.privetec.sdk.api

import android.widget.Button
import com.privetec.sdk.R
import com.privetec.sdk.combo.parmeters.GlobalParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EulaActivityTest {

    @Test
    fun agreeStartsTheActivityItsMetaDataNames() {
        GlobalParameters.setParameters(
            mapOf("game_eula_title" to "Terms", "game_eula_content" to "<p>Play fair.</p>", "game_eula_date" to "1"),
        )
        val activity = Robolectric.buildActivity(EulaActivity::class.java).setup().get()

        assertNull(shadowOf(activity).peekNextStartedActivity())

        activity.findViewById<Button>(R.id.btn_agree).performClick()

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(ComboSDKSplashActivity::class.java.name, next.component?.className)
    }
}
