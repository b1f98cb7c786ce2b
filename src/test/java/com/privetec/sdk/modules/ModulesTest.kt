/*
 * Runs the SDK through Combo against StubBackend with a list of modules loaded by name, and checks
 * ad, guest and IdP login behavior end to end. Each test calls start, which edits a copy of the
 * backend's default settings, starts the backend, runs Combo's application and activity hooks and
 * waits for setup. login then signs a user in for the tests that need one. The main looper is
 * paused, so nothing queued on it runs until advance or waitFor moves it. tearDown logs out and
 * stops the backend so the next test begins with no user.
 */
package com.privetec.sdk.modules

import android.app.Activity
import android.os.Looper
import android.view.View
import com.google.gson.JsonParser
import com.privetec.sdk.R
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.Combo
import com.privetec.sdk.combo.LoginListener
import com.privetec.sdk.combo.LogoutListener
import com.privetec.sdk.combo.PreloadAdListener
import com.privetec.sdk.combo.SetupListener
import com.privetec.sdk.combo.ShowAdListener
import com.privetec.sdk.combo.manager.AdsManager
import com.privetec.sdk.combo.model.SetupOptions
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.ad.ShowAdStatus
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.seayooaccount.view.PrivetecAccountActivity
import com.privetec.sdk.waitFor
import com.privetec.stub.backend.StubBackend
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * The stand-in modules (topon, guest, taptap, thinking_data) loaded by name and driven through
 * Combo against the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ModulesTest {
    /**
     * The temporary folder is deleted after each test, taking the settings file with it.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var backend: StubBackend
    private lateinit var game: Activity
    /**
     * Read from the backend's settings in start; the rewarded-ad test expects exactly this string
     * back.
     */
    private lateinit var adReward: String

    @After
    fun tearDown() {
        // Only tests that reached start have a game. Logging out here keeps one test's user from
        // carrying into the next through Combo's login state.
        if (::game.isInitialized && Combo.getLoginInfo() != null) {
            var done = false
            Combo.logout(game, object : LogoutListener {
                override fun onLogout(comboId: String) { done = true }
                override fun onLogoutFail(error: InternalError) { done = true }
            })
            // takeIf gives null until done is true, so waitFor only gets a value once either
            // logout callback has run.
            waitFor { done.takeIf { it } }
        }
        // Checked because a test that fails before start leaves backend unset.
        if (::backend.isInitialized) backend.stop()
    }

    @Test
    fun rewardedAdReportsStartTheBackendsRewardAndClosed() {
        start(guestMode = true)
        login()

        var preloaded: String? = null
        Combo.preloadAd(game, "reward_1", "", object : PreloadAdListener {
            override fun onPreloadAd(placementId: String) { preloaded = placementId }
            override fun onPreloadAdFail(error: InternalError) { throw AssertionError(error) }
        })
        assertEquals("reward_1", waitFor { preloaded })

        val shown = mutableListOf<Pair<ShowAdStatus, String?>>()
        Combo.showAd(game, "reward_1", "", object : ShowAdListener {
            override fun onShowAd(status: ShowAdStatus, reward: String?) { shown.add(status to reward) }
            override fun onShowAdFail(error: InternalError) { throw AssertionError(error) }
        })
        // Waits for CLOSED instead of a count, so every event up to it is collected and then
        // compared in full.
        waitFor { shown.takeIf { it.lastOrNull()?.first == ShowAdStatus.CLOSED } }
        // Exact order and values: START and CLOSED carry no reward, and REWARDED carries the
        // backend's reward string.
        assertEquals(
            listOf(ShowAdStatus.START to null, ShowAdStatus.REWARDED to adReward, ShowAdStatus.CLOSED to null),
            shown,
        )
    }

    @Test
    fun showAdBeforeLoginFailsWithLoginRequired() {
        start(guestMode = true)

        var failed: InternalError? = null
        Combo.showAd(game, "reward_1", "", object : ShowAdListener {
            override fun onShowAd(status: ShowAdStatus, reward: String?) { throw AssertionError(status) }
            override fun onShowAdFail(error: InternalError) { failed = error }
        })
        // Only errorMsg is checked, against the SDK's own string resource.
        assertEquals(game.getString(R.string.combo_login_required_error), waitFor { failed }.errorMsg)
    }

    @Test
    fun adRequestsWithoutASignedInUserFailWithLoginRequired() {
        start(guestMode = true)

        var preloadFailed: InternalError? = null
        var showFailed: InternalError? = null
        // The listeners are set on Callback because AdsManager is called below without any
        // listener, and its failures must reach these.
        Callback.setPreloadAdListener(object : PreloadAdListener {
            override fun onPreloadAd(placementId: String) { throw AssertionError(placementId) }
            override fun onPreloadAdFail(error: InternalError) { preloadFailed = error }
        })
        Callback.setShowAdListener(object : ShowAdListener {
            override fun onShowAd(status: ShowAdStatus, reward: String?) { throw AssertionError(status) }
            override fun onShowAdFail(error: InternalError) { showFailed = error }
        })
        // Calling AdsManager directly, bypassing Combo, must still hit the signed-in-user check
        // for both preload and show.
        AdsManager.preloadAd(game, "reward_2", "")
        AdsManager.showAd(game, "reward_2", "")
        assertEquals(game.getString(R.string.combo_login_required_error), waitFor { preloadFailed }.errorMsg)
        assertEquals(game.getString(R.string.combo_login_required_error), waitFor { showFailed }.errorMsg)
    }

    @Test
    fun resetGuestReturnsTrueAfterAGuestLogin() {
        start(guestMode = true)
        // guest is the IdP that guest auto-login picked, which start's guest mode enabled.
        assertEquals("guest", login().idp)

        assertTrue(Combo.resetGuest(game))
    }

    @Test
    fun unknownTapTapIdentityOpensTheLinkPage() {
        // Without guest mode, login is started and left pending, and its failure is ignored. Only
        // the pages it opens are checked.
        start(guestMode = false)
        Combo.login(game, object : LoginListener {
            override fun onLoginSuccess(user: User) { throw AssertionError(user) }
            override fun onLoginFail(error: InternalError) {}
        })
        // Robolectric records the intent the login starts, and the test builds the account
        // activity from it.
        val loginIntent = waitFor { shadowOf(game).nextStartedActivity }
        val page = Robolectric.buildActivity(PrivetecAccountActivity::class.java, loginIntent).setup().get()
        // Moves the clock past the last click so the tap is not dropped as a double tap.
        advance(600)
        page.findViewById<View>(R.id.iv_taptap).performClick()

        val linkIntent = waitFor { shadowOf(game).nextStartedActivity }
        // An identity the backend does not know starts the same activity again, on the link
        // fragment named by the start-destination extra.
        assertEquals(PrivetecAccountActivity::class.java.name, linkIntent.component?.className)
        assertEquals(R.id.privetec_account_link_fragment, linkIntent.getIntExtra("privetec_account_start_destination", 0))
    }

    /**
     * Loads the modules, starts the backend (in guest mode: global UI with guest auto-login) and
     * sets Combo up with it.
     */
    private fun start(guestMode: Boolean) {
        // The default file is only read; the edited copy goes to the temporary folder.
        val settings = JsonParser.parseString(StubBackend.defaultSettingsFile().readText()).asJsonObject
        adReward = settings.get("ad_reward").asString
        if (guestMode) {
            // With global UI mode and guest auto-login, login() finishes without any page tap.
            settings.getAsJsonObject("parameters").addProperty("sdk_ui_mode", "global")
            settings.getAsJsonObject("parameters").addProperty("guest_auto_login_enabled", true)
        }
        val file = File(folder.root, "backend-settings.json").apply { writeText(settings.toString()) }
        backend = StubBackend(file).start()
        // Robolectric does not create the manifest's providers; the SDK's requests read this one.
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java)
        Combo.loadModules(MODULES)
        Combo.onApplicationCreate(RuntimeEnvironment.getApplication())
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        Combo.onCreate(game, null)
        // Runs what the hooks queued on the paused main looper before setup starts.
        advance(1000)
        // Robolectric starts every test's clock anew, so the last setup of an earlier test may
        // look like a double tap; forget it.
        UIUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(UIUtils, 0L)
        var setUp: Boolean? = null
        // Gives the SDK this test's backend game id, key and base URL.
        Combo.setup(game, SetupOptions(backend.gameId, backend.publishableKey, backend.baseUrl), object : SetupListener {
            override fun onSetupSuccess(distro: String, gameId: String, version: String, thinkingDataSuperProperties: Map<String, Any>) {
                setUp = true
            }
            override fun onSetupFail(error: InternalError) { throw AssertionError(error) }
        })
        waitFor { setUp }
    }

    private fun login(): User {
        var loggedIn: User? = null
        Combo.login(game, object : LoginListener {
            override fun onLoginSuccess(user: User) { loggedIn = user }
            override fun onLoginFail(error: InternalError) { throw AssertionError(error) }
        })
        return waitFor { loggedIn }
    }

    /**
     * Moves the paused main looper's clock and runs every task due by then.
     */
    private fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }


    companion object {
        /**
         * start loads these names in every test.
         */
        val MODULES = listOf("privetec_account", "topon", "guest", "taptap", "thinking_data")
    }
}
