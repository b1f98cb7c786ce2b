/*
 * Robolectric tests of the wrapper that the Unity game calls. Before each test, startGame starts
 * ComboSDKMainActivity, clears the messages recorded on UnityPlayer.sentMessages and resets the
 * double-tap guard. Each test then calls a static wrapper method and checks either the first
 * message sent back to Unity or a returned value. Setup reports asynchronously, so
 * firstUnityMessage keeps pumping the main looper until a message appears. The backend test starts
 * a StubBackend, which stopBackend shuts down afterwards.
 */
package com.privetec.sdk

import android.os.Looper
import android.widget.Button
import com.google.gson.JsonParser
import com.privetec.sdk.combo.view.FangchenmiAlertDialog
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.core.utils.getStringById
import com.privetec.stub.backend.StubBackend
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComboSDKAndroidWrapperTest {

    /**
     * Null unless a test starts a backend, so stopBackend only stops one that exists.
     */
    private var backend: StubBackend? = null

    @Before
    fun startGame() {
        // Android creates the manifest's content providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java, "com.privetec.sdk.combosdk.context")
        Robolectric.buildActivity(ComboSDKMainActivity::class.java).setup()
        // Cleared under the same lock that firstUnityMessage reads it with, so a message left by
        // the activity's start or by an earlier test isn't taken as this test's.
        synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.clear() }
        // Robolectric restarts the clock for each test but keeps the SDK's statics: forget the
        // previous test's Setup, which the double-tap guard would otherwise see as just now.
        UIUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(UIUtils, 0L)
    }

    @After
    fun stopBackend() {
        backend?.stop()
    }

    /** Waits (up to 10 s) for the wrapper's first message to Unity, running the main looper meanwhile. */
    private fun firstUnityMessage(): Array<String> {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // Idling runs whatever the wrapper has posted to the main thread, and the sleep
            // between rounds gives background work time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            synchronized(UnityPlayer.sentMessages) { UnityPlayer.sentMessages.firstOrNull() }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no message was sent to Unity")
    }

    @Test
    fun setupWithEmptyGameIdSendsTheArgumentErrorToUnity() {
        // The empty gameId is what Setup is expected to reject, and the error message must name
        // that argument.
        ComboSDKAndroidWrapper.Setup("""{"gameId":"","publishableKey":"key","endpoint":"http://127.0.0.1:9"}""")

        // Each recorded message is an array of game object, method and JSON payload, destructured
        // in that order.
        val (gameObject, method, json) = firstUnityMessage()
        assertEquals("ComboSDKAndroidBridge", gameObject)
        assertEquals("_SetupFailed", method)
        val error = JsonParser.parseString(json).asJsonObject
        assertEquals("invalid_arguments", error.get("error").asString)
        assertTrue(error.get("message").asString.contains("gameId"))
    }

    @Test
    fun setupAgainstTheBackendSendsDistroGameIdAndVersionToUnity() {
        val backend = StubBackend().start().also { backend = it }

        ComboSDKAndroidWrapper.Setup(
            """{"gameId":"${backend.gameId}","publishableKey":"${backend.publishableKey}","endpoint":"${backend.baseUrl}"}""",
        )

        val (_, method, json) = firstUnityMessage()
        assertEquals("_SetupSucceed", method)
        val result = JsonParser.parseString(json).asJsonObject
        assertEquals("official", result.get("distro").asString)
        assertEquals(backend.gameId, result.get("gameId").asString)
        assertEquals(SDK_VERSION, result.get("version").asString)
    }

    @Test
    fun unityKeysLoseTheirCapitalButValuesKeepTheirCase() {
        assertEquals(
            """{"code":"ABC","text":"Hello"}""",
            ComboSDKAndroidWrapper.convertFirstCharToLowerCase("""{"Code":"ABC","Text":"Hello"}"""),
        )
    }

    @Test
    fun getLoginInfoBeforeLoginReturnsNull() {
        assertEquals("null", ComboSDKAndroidWrapper.GetLoginInfo())
    }

    @Test
    fun languagePreferenceSwitchesTheSdksStringsBetweenChineseAndEnglish() {
        // As the assertions show, 1 selects Chinese strings and 2 selects English strings.
        ComboSDKAndroidWrapper.SetLanguagePreference(1)
        assertEquals("游客登录", getStringById(R.string.combo_login_guest))
        assertEquals("进入游戏", getStringById(R.string.privetec_account_enter_game))

        ComboSDKAndroidWrapper.SetLanguagePreference(2)
        assertEquals("Guest login", getStringById(R.string.combo_login_guest))
        assertEquals("Enter game", getStringById(R.string.privetec_account_enter_game))
    }

    @Test
    fun aDialogOnTheGamesActivityInflatesItsLayoutInThePreferredLanguage() {
        ComboSDKAndroidWrapper.SetLanguagePreference(1)
        val dialog = FangchenmiAlertDialog(UnityPlayer.currentActivity)
        // Setting the preference back to 0 after building the dialog shows that its text was fixed
        // when the layout was inflated, not when the text is read.
        ComboSDKAndroidWrapper.SetLanguagePreference(0)

        assertEquals("知道了", dialog.findViewById<Button>(R.id.combo_alert_dialog_btn_known).text)
    }
}
