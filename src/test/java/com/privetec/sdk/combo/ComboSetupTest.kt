/*
 * Robolectric tests of Combo's setup lifecycle against a StubBackend. setUp gives the package
 * DISTRO and MODULES meta-data, resets Combo's process-wide state and queues, and runs the
 * application hooks and the activity's onCreate. Each test then calls Combo.setup with a
 * SetupListener that records either the distro or the error in setupResults. Setup and queued
 * calls finish through background work and main-thread posts, so waitUntil pumps the main looper
 * until a condition holds. The tests cover rejected arguments, setup from a recreated activity,
 * calls queued during setup, a failed parameters fetch and the anti-addiction kick-out.
 */
package com.privetec.sdk.combo

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import com.google.gson.JsonParser
import com.privetec.sdk.combo.model.SetupOptions
import com.privetec.sdk.combo.model.account.GuestCredential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.InvalidArgumentsError
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.stub.backend.StubBackend
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Combo as the game joins it: the application hooks load the modules named in the manifest
 * meta-data, then setup fetches the parameters from the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class ComboSetupTest {
    private lateinit var backend: StubBackend
    private lateinit var activity: Activity

    /**
     * Holds the distro String on success or the InternalError on failure, in the order the
     * listener was called, so a test can check both the outcome and that it was reported exactly
     * once.
     */
    private val setupResults = mutableListOf<Any>()
    private val setupListener = object : SetupListener {
        override fun onSetupSuccess(distro: String, gameId: String, version: String, thinkingDataSuperProperties: Map<String, Any>) {
            setupResults.add(distro)
        }

        override fun onSetupFail(error: InternalError) {
            setupResults.add(error)
        }
    }

    @Before
    fun setUp() {
        // A fresh backend is started for each test and stopped in tearDown. The kick-out test
        // replaces it with one that reads different settings.
        backend = StubBackend().start()
        val app = RuntimeEnvironment.getApplication()
        // Created by the system at process start, before the application's hooks.
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java)
        // Set before the application hooks below, which read it. The distro given here is the
        // value a successful setup reports.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply {
                putString(ComboSettings.DISTRO, "engine_test")
                putString(ComboSettings.MODULES, "")
            }
        // Combo is a process-wide object: start every test from a process that never set up.
        Combo.initStatus = Combo.InitStatus.NOT_CALLED
        Combo.setupError = null
        Combo.methodQueue.removeAll()
        Combo.callbackQueue.removeAll()
        Combo.onApplicationAttachBaseContext(app)
        Combo.onApplicationCreate(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Combo.onCreate(activity, null)
        // Robolectric restarts the clock for each test but keeps the SDK's statics: forget an
        // earlier test's setup, which the double-tap guard would otherwise see as just now.
        UIUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(UIUtils, 0L)
    }

    @After
    fun tearDown() {
        backend.stop()
    }

    /**
     * Pumps the main looper every 10 ms until the condition holds, and fails with check's
     * IllegalStateException after 10 s.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun setupWithEmptyGameIdFails() {
        // No waiting is needed: single() expects the failure to be in setupResults as soon as
        // setup returns, because the empty gameId is rejected at once.
        Combo.setup(activity, SetupOptions("", backend.publishableKey, backend.baseUrl), setupListener)

        val error = setupResults.single() as InternalError
        val cause = error.baseCause as InvalidArgumentsError
        assertEquals("gameId", cause.argument)
    }

    @Test
    fun setupFromARecreatedGameActivityReachesTheListener() {
        // Destroying the first activity and creating another mirrors a game activity that is
        // recreated before setup. Setup from the new activity must still reach the listener.
        Combo.onDestroy(activity)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Combo.onCreate(activity, null)

        Combo.setup(activity, SetupOptions(backend.gameId, backend.publishableKey, backend.baseUrl), setupListener)

        waitUntil { setupResults.isNotEmpty() }
        assertEquals(listOf<Any>("engine_test"), setupResults)
    }

    @Test
    fun callMadeBeforeSetupFinishesRunsAfterIt() {
        var available: Boolean? = null
        Combo.setup(activity, SetupOptions(backend.gameId, backend.publishableKey, backend.baseUrl), setupListener)
        // Called before setup can have finished, so the check waits in Combo's queue and must run
        // once setup succeeds.
        Combo.checkAnnouncements(activity, "engine_test", null, object : CheckAnnouncementsListener {
            override fun onCheckAnnouncements(newAnnouncementsAvailable: Boolean) {
                available = newAnnouncementsAvailable
            }

            override fun onCheckAnnouncementsFail(error: InternalError) {
                throw AssertionError(error)
            }
        })

        waitUntil { available != null && setupResults.isNotEmpty() }
        assertEquals(listOf<Any>("engine_test"), setupResults)
        assertEquals(true, available)
    }

    @Test
    fun failedParametersFetchFailsEveryQueuedCall() {
        val failures = mutableListOf<InternalError>()
        // A wrong publishable key makes the parameters fetch fail. That must fail setup and both
        // calls queued behind it.
        Combo.setup(activity, SetupOptions(backend.gameId, "wrong_key", backend.baseUrl), setupListener)
        Combo.checkAnnouncements(activity, null, null, object : CheckAnnouncementsListener {
            override fun onCheckAnnouncements(newAnnouncementsAvailable: Boolean) {
                throw AssertionError("check ran")
            }

            override fun onCheckAnnouncementsFail(error: InternalError) {
                failures.add(error)
            }
        })
        Combo.login(activity, object : LoginListener {
            override fun onLoginSuccess(user: User) {
                throw AssertionError("login ran")
            }

            override fun onLoginFail(error: InternalError) {
                failures.add(error)
            }
        })

        // Two failures are expected, one from checkAnnouncements and one from login, each reported
        // through its own fail callback.
        waitUntil { failures.size == 2 }
        assertTrue(setupResults.single() is InternalError)
        assertEquals(Combo.InitStatus.INIT_FAILURE, Combo.initStatus)
    }

    @Test
    fun antiAddictionKickOutReachesKickOutListenerAfterTtl() {
        // A restricted player's sign-in answer carries the anti-addiction time limit, in seconds.
        val settings = JsonParser.parseString(StubBackend.defaultSettingsFile().readText()).asJsonObject
        // Sets the TTL to 60 in a copy of the default settings and restarts the backend on that
        // temporary file, so the sign-in answer carries the TTL.
        settings.getAsJsonObject("game").addProperty("fangchenmi_ttl", 60)
        val file = File.createTempFile("backend-settings", ".json").apply { deleteOnExit(); writeText(settings.toString()) }
        backend.stop()
        backend = StubBackend(file).start()
        Combo.setup(activity, SetupOptions(backend.gameId, backend.publishableKey, backend.baseUrl), setupListener)
        waitUntil { setupResults.isNotEmpty() }
        var kickOut: Boolean? = null
        Combo.registerKickOut(object : KickOutListener {
            override fun onKickOut(shouldExit: Boolean) {
                kickOut = shouldExit
            }
        })
        // What a login module posts when its login succeeds.
        Bus.post(GuestCredential("guest_engine", "guest_secret"))
        waitUntil { Combo.getLoginInfo() != null }

        // At 59 s, one second before the 60 s TTL, no kick-out may have been reported yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertNull(kickOut)
        // The kick-out dialog counts down before it reports.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertEquals(true, kickOut)
    }
}
