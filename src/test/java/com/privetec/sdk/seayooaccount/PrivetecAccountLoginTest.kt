/*
 * Drives the account module's logins end to end through ComboSDK against StubBackend, tapping the
 * real pages' views and reading the SMS codes the backend prints. setUp tees System.out into
 * printed, writes backend settings with one-tap enabled, starts the backend and runs startGame.
 * Each test then calls startLogin, which returns a reader for the login result, opens the page the
 * login started and acts on it. It waits through waitFor, which steps the paused main looper while
 * the backend answers on its own threads. tearDown logs out any user, stops the backend and
 * restores System.out.
 */
package com.privetec.sdk.seayooaccount

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.text.InputType
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privetec.sdk.api.ComboSDK
import com.privetec.sdk.api.model.ComboSDKLoginResult
import com.privetec.sdk.api.model.ComboSDKLogoutResult
import com.privetec.sdk.api.model.ComboSDKResult
import com.privetec.sdk.api.model.ComboSDKSetupResult
import com.privetec.sdk.api.model.options.ComboSDKSetupOptions
import com.privetec.sdk.combo.Combo
import com.privetec.sdk.combo.view.LoadingDialog
import com.privetec.sdk.combo.view.web.JSInterface
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.UIUtils
import com.privetec.sdk.seayooaccount.support.CaptchaManager
import com.privetec.sdk.seayooaccount.utils.PrivetecAccountLoadingDialogUtil
import com.privetec.sdk.seayooaccount.view.PrivetecAccountActivity
import com.privetec.sdk.seayooaccount.widget.CaptchaWebDialog
import com.privetec.stub.backend.StubBackend
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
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
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The account module's logins through ComboSDK, against the stand-in backend: the SMS-code page
 * with its captcha and password field, the remembered-account page, carrier one-tap login, and
 * logout.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class PrivetecAccountLoginTest {
    /**
     * getInstance gives a process-wide object, so login state from one test reaches the next
     * unless tearDown clears it.
     */
    private val sdk = ComboSDK.getInstance()
    private lateinit var backend: StubBackend
    private lateinit var settingsFile: File
    private lateinit var game: Activity
    /**
     * Holds everything printed since setUp; codeSentTo searches it for the latest code.
     */
    private val printed = ByteArrayOutputStream()
    /**
     * Kept so that tearDown can put System.out back after Tee replaced it.
     */
    private val realOut: PrintStream = System.out

    @Before
    fun setUp() {
        // The backend prints the login codes it sends by SMS.
        System.setOut(PrintStream(Tee(realOut, printed), true))
        // The backend's parameters turn one-tap login on; it needs a SIM, which only the tests that say so have.
        val settings = JsonParser.parseString(StubBackend.defaultSettingsFile().readText()).asJsonObject
        settings.getAsJsonObject("parameters").apply {
            addProperty("privetec_account_nvs_enabled", true)
            addProperty("privetec_account_nvs_app_id", "demo_nvs")
        }
        // A temporary copy, so the edits stay local. oneTapLoadingShowsOnlyOnALiveActivity starts
        // a second backend from this same file.
        settingsFile = File.createTempFile("backend-settings", ".json").apply { deleteOnExit(); writeText(settings.toString()) }
        backend = StubBackend(settingsFile).start()
        // Android creates the SDK's context provider at process start; Robolectric does on request.
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java)
        startGame()
    }

    /** The app's start: the SDK's Application part, the game's activity and setup. */
    private fun startGame() {
        Combo.loadModules(listOf("privetec_account"))
        Combo.onApplicationCreate(RuntimeEnvironment.getApplication())
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
        Combo.onCreate(game, null)
        // The SDK's objects outlive a test while the clock starts again: forget the last click,
        // or setup here would count as a double click of the previous test's.
        UIUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(UIUtils, 0L)
        var setup: ComboSDKResult<ComboSDKSetupResult>? = null
        // The callback stores the result, and waitFor returns once it is non-null.
        sdk.setup(game, ComboSDKSetupOptions(backend.gameId, backend.publishableKey, backend.baseUrl)) { setup = it }
        waitFor { setup }
        // When setup failed, the assert message shows its error.
        assertTrue(setup!!.run { if (isSuccess) "" else error().toString() }, setup!!.isSuccess)
    }

    @After
    fun tearDown() {
        // Logs out only if someone is logged in; logout asserts success, so a failed logout fails
        // the test here.
        if (sdk.getLoginInfo() != null) logout()
        backend.stop()
        System.setOut(realOut)
    }

    @Test
    fun smsCodeLoginSignsInTheBackendsUser() {
        val login = startLogin()
        val page = openPage()
        requestCode(page, MOBILE)
        enterCode(page, codeSentTo(MOBILE))

        // login is the reader from startLogin; it stays null until the SDK reports a result.
        val result = waitFor { login() }
        assertTrue(result.isSuccess)
        val info = sdk.getLoginInfo()!!
        // The signed-in user's external id is the account module's user id.
        assertEquals(ComboSDK.PrivetecAccount.getUserId(), info.externalId)
        // The display name ends with the number's last four digits.
        assertTrue(info.externalName.endsWith(MOBILE.takeLast(4)))
    }

    @Test
    fun wrongCodeShowsTheBackendsErrorAndLogsNobodyIn() {
        val login = startLogin()
        val page = openPage()
        requestCode(page, MOBILE)
        // Picks a code sure to differ from the one sent: 222222 if the sent code is 111111,
        // otherwise 111111.
        val wrong = if (codeSentTo(MOBILE) == "111111") "222222" else "111111"
        enterCode(page, wrong)

        // Waits for the backend's own error text as a toast, not just any toast.
        waitFor { ShadowToast.getTextOfLatestToast()?.takeIf { it == "the code is wrong" } }
        // Still null: a wrong code leaves the login open on the page instead of ending it with an
        // error.
        assertNull(login())
        assertNull(sdk.getLoginInfo())
    }

    @Test
    fun historyPageLogsTheReturningAccountInWithItsToken() {
        val first = startLogin()
        val loginPage = openPage()
        requestCode(loginPage, MOBILE)
        enterCode(loginPage, codeSentTo(MOBILE))
        // get unwraps the success; the id is kept to compare with the second login.
        val userId = waitFor { first() }.get().loginInfo.externalId
        logout()

        val second = startLogin()
        val historyPage = openPage()
        // The remembered-account page shows the full number the first login used.
        assertTrue(historyPage.findViewById<TextView>(R.id.tv_phone).text.endsWith(MOBILE))
        // Moves the clock past the last click so the tap is not dropped as a double tap.
        advance(600)
        historyPage.findViewById<View>(R.id.btn_enter_game).performClick()

        assertTrue(waitFor { second() }.isSuccess)
        assertEquals(userId, sdk.getLoginInfo()!!.externalId)
    }

    @Test
    fun logoutClearsTheLogin() {
        val login = startLogin()
        val page = openPage()
        requestCode(page, MOBILE)
        enterCode(page, codeSentTo(MOBILE))
        waitFor { login() }

        logout()
        assertNull(sdk.getLoginInfo())
        assertEquals("", ComboSDK.PrivetecAccount.getUserId())
    }

    @Test
    fun oneTapLoginSignsInTheSimsNumber() {
        // Gives the telephony service a ready SIM and the test number before the game restarts.
        setSim()
        // The next start finds the parameters that the first one stored, and the SIM.
        restartGame()
        val login = startLogin()
        tapOneTap()

        val info = waitFor { login() }.get().loginInfo
        assertEquals("privetec", info.idp)
        assertTrue(info.externalName.endsWith(MOBILE.takeLast(4)))
    }

    @Test
    fun oneTapLoadingShowsOnlyOnALiveActivity() {
        setSim()
        restartGame()
        val first = startLogin()
        // The first one-tap login cannot reach the server; the player closes the page.
        backend.stop()
        // Counted before the tap, so the wait below sees the toast the failed request adds.
        val toasts = ShadowToast.shownToastCount()
        val oneTapPage = tapOneTap()
        waitFor { ShadowToast.shownToastCount().takeIf { it > toasts } }
        // Closing the one-tap page ends the first login, which first then reports.
        oneTapPage.findViewById<View>(R.id.iv_close).performClick()
        waitFor { first() }
        // Dialogs shown so far are skipped by the final check, which looks only at the later
        // logins' loading dialogs.
        val shown = ShadowDialog.getShownDialogs().size
        // The game's activity ends; the next one logs in by one-tap, then again from the remembered-account page.
        backend = StubBackend(settingsFile).start()
        // The old activity finishes, so a loading dialog still tied to it would fail the final
        // check.
        game.finish()
        restartGame()
        val second = startLogin()
        tapOneTap()
        assertTrue(waitFor { second() }.isSuccess)
        logout()
        val third = startLogin()
        val page = openPage()
        advance(600)
        // Leaves the remembered-account page for the one-tap page.
        page.findViewById<View>(R.id.tv_other_account).performClick()
        tapOneTap()
        assertTrue(waitFor { third() }.isSuccess)

        // Every LoadingDialog after the skipped ones must sit on an activity that is neither
        // finishing nor destroyed. At least one must exist, so the all check cannot pass on an
        // empty list.
        val loadings = ShadowDialog.getShownDialogs().drop(shown).filterIsInstance<LoadingDialog>()
        assertTrue(loadings.isNotEmpty() && loadings.all { it.activity().run { !isFinishing && !isDestroyed } })
    }

    @Test
    fun aCaptchaPageThatRedirectsLeavesNoDialogOnceSolved() {
        (StubBackend::class.java.getDeclaredField("game").apply { isAccessible = true }.get(backend) as JsonObject)
            .addProperty("captcha_required", true)
        startLogin()
        val page = openPage()
        requestCode(page, MOBILE)
        // The WebView is read from CaptchaManager's static field so the test can drive its page
        // directly.
        val webView = CaptchaManager::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(null) as WebView
        // Waits until the captcha page's URL has been loaded.
        val url = waitFor { shadowOf(webView).lastLoadedUrl }
        // The engine starts the page, and starts it again where the page redirects.
        shadowOf(webView).webViewClient.apply {
            onPageStarted(webView, url, null)
            onPageStarted(webView, url, null)
            onPageFinished(webView, url)
        }
        (shadowOf(webView).getJavascriptInterface("combo") as JSInterface)
            .postMessage("""{"cmd":"captcha_result","args":{"captcha_id":"${backend.lastCaptchaId}","captcha_result":"${backend.lastCaptcha}"}}""")

        // Waiting for the code confirms that the captcha answer was accepted before the dialog
        // check.
        codeSentTo(MOBILE)
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<CaptchaWebDialog>().none { it.isShowing })
    }

    @Test
    fun aLoadingShownTwiceWithADelayStaysHiddenAfterDismiss() {
        startLogin()
        openPage()
        // Two delayed shows, then dismiss; advancing 2000 ms lets both 1000 ms delays pass.
        PrivetecAccountLoadingDialogUtil.show(1000)
        PrivetecAccountLoadingDialogUtil.show(1000)
        PrivetecAccountLoadingDialogUtil.dismiss()
        advance(2000)

        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<LoadingDialog>().none { it.isShowing })
        PrivetecAccountLoadingDialogUtil.destroy()
    }

    @Test
    fun revealedPasswordStaysATextField() {
        startLogin()
        val page = openPage()
        advance(600)
        // Switches the page to password login, where the reveal toggle is.
        page.findViewById<View>(R.id.privetec_account_login_fragment_tv_login_password).performClick()
        page.findViewById<View>(R.id.privetec_account_ssrl_iv_revealing).performClick()

        // Visible-password variation within the text class; a hidden password input type fails
        // this.
        assertEquals(
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            page.findViewById<EditText>(R.id.privetec_account_ssrl_et_pwd).inputType,
        )
    }

    @Test
    fun oneTapLoginWithoutSimFallsBackToTheSmsPage() {
        // No setSim here, so one-tap has no SIM. openPage's class check is the assertion that the
        // SMS page's activity opened.
        restartGame()
        startLogin()
        openPage()
    }

    /**
     * A ready SIM, an operator code and a line number let one-tap login find a number; the line
     * number is MOBILE with +86.
     */
    private fun setSim() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).apply {
            setSimState(TelephonyManager.SIM_STATE_READY)
            setSimOperator("46000")
            setLine1Number("+86$MOBILE")
        }
    }

    /** Ticks the agreement on the carrier's one-tap page and logs in. */
    private fun tapOneTap(): Dialog {
        // The latest showing dialog that has button1 is taken as the one-tap page. The box is
        // ticked before the button is pressed.
        val page = waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && it.findViewById<View>(android.R.id.button1) != null } }
        page.findViewById<CheckBox>(android.R.id.checkbox).isChecked = true
        page.findViewById<View>(android.R.id.button1).performClick()
        return page
    }

    /** The activity whose window a dialog shows on. */
    private fun Dialog.activity(): Activity {
        var context: Context = context
        // Unwraps ContextWrapper layers until an Activity is found; a chain that ends without one
        // throws ClassCastException.
        while (context !is Activity) context = (context as ContextWrapper).baseContext
        return context
    }

    private fun restartGame() {
        Combo.onDestroy(game)
        startGame()
    }

    private fun startLogin(): () -> ComboSDKResult<ComboSDKLoginResult>? {
        var result: ComboSDKResult<ComboSDKLoginResult>? = null
        sdk.login(game) { result = it }
        // The lambda reads result each time it is called, so callers poll it while waitFor runs
        // the looper.
        return { result }
    }

    private fun logout() {
        var result: ComboSDKResult<ComboSDKLogoutResult>? = null
        sdk.logout(game) { result = it }
        assertTrue(waitFor { result }.isSuccess)
    }

    /** The account page the login opened over the game. */
    private fun openPage(): PrivetecAccountActivity {
        val intent = waitFor { shadowOf(game).nextStartedActivity }
        assertEquals(PrivetecAccountActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PrivetecAccountActivity::class.java, intent).setup().get()
    }

    private fun requestCode(page: Activity, mobile: String) {
        page.findViewById<EditText>(R.id.privetec_account_perl_et_content).setText(mobile)
        page.findViewById<View>(R.id.iv_protocol).performClick()
        advance(600)
        page.findViewById<View>(R.id.privetec_account_ssrl_tv_get_sms_code).performClick()
    }

    private fun enterCode(page: Activity, code: String) {
        advance(600)
        page.findViewById<EditText>(R.id.privetec_account_ssrl_et_sms_code).setText(code)
    }

    /**
     * Takes the last match, so a code sent later to the same number wins over an earlier one.
     */
    private fun codeSentTo(mobile: String): String = waitFor {
        Regex("SMS to \\+86$mobile: (\\d{6})").findAll(printed.toString()).lastOrNull()?.groupValues?.get(1)
    }

    private fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Runs the main thread until value gives non-null; requests reach the backend meanwhile. */
    private fun <T> waitFor(value: () -> T?): T {
        // A wall-clock deadline of 15 seconds, because the backend answers on real threads that
        // looper time alone does not wait for.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // The clock moves too, so the SDK's delayed steps (dialogs shown for a while) run.
            advance(50)
            value()?.let { return it }
            // The sleep gives the backend's threads time to answer between steps.
            Thread.sleep(10)
        }
        // One last check at the deadline before failing.
        return value() ?: throw AssertionError("timed out waiting on the main thread")
    }

    private class Tee(private val a: OutputStream, private val b: OutputStream) : OutputStream() {
        /**
         * Sends each byte to both streams, so prints still show on the real output while printed
         * collects them.
         */
        override fun write(byte: Int) {
            a.write(byte)
            // Locks printed, the same monitor ByteArrayOutputStream's own methods use, while a
            // byte is appended.
            synchronized(b) { b.write(byte) }
        }
    }

    companion object {
        const val MOBILE = "13800138000"
    }
}
