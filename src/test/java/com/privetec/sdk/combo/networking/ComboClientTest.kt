/*
 * Drives ComboClient against a local JDK HttpServer and checks both what the client sends and how
 * it reads the answer. Each test calls serve first. serve starts the server on a free port, makes
 * the handler copy the request's path, body and Authorization header into the fields below, and
 * points ComboClient at the server through init. The test then makes one call and asserts on those
 * fields and on the result. setUp runs before serve so that the header-building code finds the
 * application context and the module lists, and stop closes the server after each test.
 */
package com.privetec.sdk.combo.networking

import com.privetec.sdk.combo.manager.IdPManager
import com.privetec.sdk.combo.manager.StoreManager
import com.privetec.sdk.combo.model.Module
import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.NetWorkError
import com.privetec.sdk.combo.model.error.cause.ServerError
import com.privetec.sdk.combo.model.error.convert
import com.privetec.sdk.combo.model.error.matched
import com.privetec.sdk.combo.model.payment.PrivetecPurchaseOptions
import com.privetec.sdk.combo.model.payment.StoreContext
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.EnumMap

/**
 * ComboClient against a server on 127.0.0.1 that answers every request with one status, body and
 * headers.
 */
@RunWith(RobolectricTestRunner::class)
class ComboClientTest {
    /**
     * Assigned only in serve, and stop reads it, so every test must call serve before it ends.
     */
    private lateinit var server: HttpServer
    /**
     * Written on the server's handler thread and read by the test after the call returns. They
     * start empty and hold only the latest request.
     */
    private var requestPath = ""
    private var requestBody = ""
    private var requestAuthorization = ""

    @Before
    fun setUp() {
        // Android creates this provider at process start; it holds the context the headers read.
        Robolectric.setupContentProvider(ApplicationContextProvider::class.java)
        // The x-sdk-version header lists the loaded IdP and store modules.
        IdPManager.loadModules(EnumMap(Module::class.java))
        StoreManager.loadModules(EnumMap(Module::class.java))
    }

    /**
     * Port 0 lets the system pick a free port, which is read back through server.address.port for
     * the base URL, so tests never clash on a fixed port.
     */
    private fun serve(status: Int, body: String, headers: Map<String, String> = emptyMap()) {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            requestPath = exchange.requestURI.path
            requestBody = exchange.requestBody.readBytes().decodeToString()
            requestAuthorization = exchange.requestHeaders.getFirst("Authorization").orEmpty()
            headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
            val bytes = body.toByteArray()
            // The length passed is the byte count of the encoded body, not the string length, and
            // it must be sent before the body is written.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // ComboClient is pointed again at each new server, so every test talks only to its own
        // server.
        ComboClient.init("http://127.0.0.1:${server.address.port}", "game-1", "pk-1", "distro-1", emptyMap())
    }

    @After
    fun stop() {
        server.stop(0)
    }

    @Test
    fun confirmOrderOfThePrivetecStoreGivesItsPurchaseOptions() {
        serve(
            200, """{"order":{"amount":600,"currency":"CNY","order_id":"o-1","product_id":"p-1",
            |"product_name":"Gems","quantity":1,"status":"created"},"store":"privetec_store",
            |"purchase_options":{"payment_method":["weixin_h5","alipay_app"]}}""".trimMargin()
        )

        val result = runBlocking { ComboClient.confirmOrder("token-1", object : StoreContext {}) }

        assertEquals("/v1/client/confirm-order", requestPath)
        // Only the scheme is checked; the credentials after it are not decoded.
        assertTrue(requestAuthorization.startsWith("Basic "))
        assertTrue(requestBody.contains("\"order_token\":\"token-1\""))
        assertEquals("o-1", result.order.orderId)
        assertEquals(600, result.order.amount)
        // The cast fails the test with ClassCastException if the client built any other options
        // type for this response.
        val options = result.purchaseOptions as PrivetecPurchaseOptions
        assertEquals(listOf("weixin_h5", "alipay_app"), options.paymentMethod)
        // The response's purchase_options has no token, so the client fills orderToken from the
        // token passed to confirmOrder.
        assertEquals("token-1", options.orderToken)
    }

    @Test
    fun clientErrorComesBackAsServerErrorWithTheServersFields() {
        serve(
            403, """{"error":"access_denied","message":"Access denied"}""",
            mapOf("X-Trace-Id" to "trace-42")
        )

        // If identityExists returns normally, fail reports it.
        try {
            runBlocking { ComboClient.identityExists("taptap", "ext-1") }
            fail("no error")
        } catch (e: InternalError) {
            // The 403 reached the server and came back, so the error carries no network cause. The
            // server cause holds the status, the body's error and message, and the X-Trace-Id
            // header.
            assertFalse(e.matched(NetWorkError::class.java))
            val cause = e.convert(ServerError::class.java)!!
            assertEquals(403, cause.statusCode)
            assertEquals("access_denied", cause.error)
            assertEquals("Access denied", cause.message)
            assertEquals("trace-42", cause.traceId)
            // The top-level error mirrors the body's error field.
            assertEquals("access_denied", e.error)
        }
    }
}
