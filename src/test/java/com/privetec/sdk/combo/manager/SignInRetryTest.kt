/*
 * Robolectric test that a sign-in failing with a server error, which the player sees as a retry
 * dialog, still goes on to link the second identity once retried. A local HttpServer answers
 * /v1/client/sign-in with 503 while signInFails is true and with USER otherwise, and counts calls
 * to /v1/client/link-identity. The test points ComboClient and IdPManager at this server and posts
 * a LinkAccountMessage on the Bus. It then waits for the dialog, lets sign-in succeed, clicks the
 * dialog's button and waits for the login listener.
 */
package com.privetec.sdk.combo.manager

import android.app.Activity
import android.view.View
import com.privetec.sdk.R
import com.privetec.sdk.combo.Callback
import com.privetec.sdk.combo.Combo
import com.privetec.sdk.combo.LoginListener
import com.privetec.sdk.combo.model.LinkAccountMessage
import com.privetec.sdk.combo.model.account.PrivetecCredential
import com.privetec.sdk.combo.model.account.TapTapCredential
import com.privetec.sdk.combo.model.account.User
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.networking.ComboClient
import com.privetec.sdk.combo.parmeters.GlobalParameters
import com.privetec.sdk.core.bus.Bus
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.waitFor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog

/**
 * Signing in before an account link, against a combo API that answers sign-in with a server error
 * until the player retries.
 */
// A sandbox of its own (a fresh process): IdPManager and Callback keep their state across the tests of one sandbox.
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(instrumentedPackages = ["com.privetec.sdk.combo.manager.signinretry"])
class SignInRetryTest {
    /**
     * Atomic because the server's handler thread reads it while the test thread sets it.
     */
    private val signInFails = AtomicBoolean(true)
    /**
     * Incremented on the server thread and read by the test; exactly one link must follow the
     * retried sign-in.
     */
    private val links = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, read back later through server.address.port. The
     * server starts as soon as the test object is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/client/sign-in") {
            if (signInFails.get()) reply(it, 503, """{"error":"unavailable","message":"try again later"}""")
            else reply(it, 200, USER)
        }
        createContext("/v1/client/link-identity") {
            links.incrementAndGet()
            reply(it, 200, """{"combo_id":"combo_1"}""")
        }
        start()
    }

    @After
    fun tearDown() {
        // IdPManager keeps its state within this sandbox, so it is torn down along with the
        // server.
        IdPManager.onDestroy()
        server.stop(0)
    }

    @Test
    fun retryAfterAServerErrorStillLinksTheIdentity() {
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java)
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        // No modules are loaded, because the test drives sign-in itself through the Bus and
        // IdPManager.
        Combo.loadModules(emptyList())
        Combo.onCreate(game, null)
        GlobalParameters.setParameters(mapOf("sdk_hide_account_switcher" to true))
        ComboClient.init("http://127.0.0.1:${server.address.port}", "demo_game", "demo_publishable_key", "official", emptyMap())
        IdPManager.setup(game, "demo_game")
        var loggedIn: User? = null
        Callback.setLoginListener(object : LoginListener {
            override fun onLoginSuccess(user: User) { loggedIn = user }
            override fun onLoginFail(error: InternalError) { throw AssertionError(error) }
        })

        // What the account module posts after its link page: sign in with the account, then link TapTap to it.
        Bus.post(LinkAccountMessage(PrivetecCredential("user_1", "token_1", "13800000000"), TapTapCredential("kid_1", "mac_1")))
        // Waits for a showing dialog that contains the button, which is the dialog the failed
        // sign-in raises.
        val retry = waitFor {
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<View>(R.id.combo_alert_dialog_btn_known)
        }
        // Flipped before the click, so the retried sign-in gets the USER answer.
        signInFails.set(false)
        retry.performClick()

        waitFor { loggedIn }
        assertEquals(1, links.get())
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        // Reads the request body before replying. Passing the body's length to sendResponseHeaders
        // makes the reply fixed-length.
        exchange.requestBody.readBytes()
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }


    companion object {
        private const val USER = """{"combo_id":"combo_1","idp":"privetec","external_id":"user_1","external_name":"138****0000",
            "identity_token":"it_1","expires_at":"2030-01-01T00:00:00Z","real_name_required":false,"real_name_ticket":"",
            "is_sign_up":false,"is_new_user":false,"upush_aliases":{},"upush_tags":[]}"""
    }
}
