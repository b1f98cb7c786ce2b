/*
 * Robolectric tests of ShareManager's system share and of LocalServerManager's start and stop. The
 * share test hands image bytes to ShareManager and inspects the chooser intent the activity
 * starts. The server test toggles sdk_localhost_http_server_enabled in GlobalParameters and
 * follows isServerAvailable and serverBaseUrl through start, stop and restart. The activity is
 * created lazily on first use, after the context provider is set up, and both tests use waitUntil
 * to pump the main looper while background work finishes.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.privetec.sdk.combo.model.ShareTarget
import com.privetec.sdk.combo.model.share.ImageShareOptions
import com.privetec.sdk.combo.model.share.ShareImageType
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.utils.ApplicationContextProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The system share of an image given as bytes, and the local asset server's start and stop on
 * the host's resume and destroy.
 */
// A sandbox of its own (a fresh process): LocalServerManager keeps its state across the tests of one sandbox.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.privetec.sdk.combo.manager.localserver"])
class SystemShareAndLocalServerTest {
    private val activity: Activity by lazy {
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java)
        Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun imageBytesAreSharedThroughTheFileProvider() {
        ShareManager.share(
            activity,
            ImageShareOptions(ShareTarget.SYSTEM, imageType = ShareImageType.BYTE_ARRAY, imageByteArray = byteArrayOf(1, 2, 3)),
        )

        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        // The chooser wraps the SEND intent as EXTRA_INTENT, and that SEND intent carries the
        // image URI as EXTRA_STREAM.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val image = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", image.scheme)
        // The image must be a content URI under the package's fileProvider authority, not a file
        // path.
        assertEquals(activity.packageName + ".fileProvider", image.authority)
    }

    @Test
    fun localServerRunsOnlyWhenEnabledAndRestartsAfterStop() {
        GlobalParameters.setParameters(mapOf("sdk_localhost_http_server_enabled" to false))
        LocalServerManager.checkAndStartServer(activity)
        // With the flag off nothing is expected to start, so there is no condition to wait on. A
        // fixed sleep gives any start time to show up.
        Thread.sleep(300)
        assertEquals("", LocalServerManager.serverBaseUrl)

        GlobalParameters.setParameters(mapOf("sdk_localhost_http_server_enabled" to true))
        LocalServerManager.checkAndStartServer(activity)
        waitUntil { LocalServerManager.isServerAvailable }
        // Stopping must clear the availability flag before the restart below is checked.
        LocalServerManager.stopServer()
        waitUntil { !LocalServerManager.isServerAvailable }
        // A later resume starts it again.
        LocalServerManager.checkAndStartServer(activity)
        waitUntil { LocalServerManager.isServerAvailable }
        // The server is bound to loopback, and its port follows the colon.
        assertTrue(LocalServerManager.serverBaseUrl.startsWith("http://127.0.0.1:"))
        LocalServerManager.stopServer()
        waitUntil { !LocalServerManager.isServerAvailable }
        assertFalse(LocalServerManager.isServerAvailable)
    }
}
