/*
 * Checks that the page opened by startWebContentActivity never lets an https page load
 * subresources over plain http. Robolectric records the start intent instead of launching it, so
 * the test builds the activity from nextStartedActivity itself and reads its WebView's
 * mixed-content setting.
 */
package com.privetec.sdk.combo.view

import android.webkit.WebSettings
import com.privetec.sdk.combo.utils.startWebContentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebContentActivityTest {

    @Test
    fun aSecurePageLoadsNoSubresourceOverPlainHttp() {
        val app = RuntimeEnvironment.getApplication()
        app.startWebContentActivity("https://localhost/help")

        val page = Robolectric.buildActivity(WebContentActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()

        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.webView.settings.mixedContentMode)
    }
}
