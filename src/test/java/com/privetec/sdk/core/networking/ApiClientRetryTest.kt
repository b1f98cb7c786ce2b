/*
 * Runs ApiService GET calls built by ApiClient.createService against a local HttpServer and counts
 * the requests that arrive. serve sets the status for each hit and returns a URL. Each test then
 * asserts on the final response code and on the hit count, which is the first try plus the
 * retries. The numbers fix the retry rule: a 5xx answer is retried, five times at most, and a 4xx
 * is not retried. One call waiting on a retry must also not block another call's retry.
 */
package com.privetec.sdk.core.networking

import com.privetec.sdk.core.networking.service.ApiService
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * ApiClient's services retry 5xx answers through RetryInterceptor; a local server on 127.0.0.1
 * answers with the given status codes in turn (the last one repeats).
 */
class ApiClientRetryTest {
    /**
     * Incremented on the server's handler thread and read by the test thread, hence atomic.
     */
    private val hits = AtomicInteger()
    private lateinit var server: HttpServer

    private fun serve(vararg codes: Int): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val n = hits.getAndIncrement()
            val body = "answer $n".toByteArray()
            // Hit n gets codes[n] until the list runs out, then the last code. For example,
            // serve(503, 502, 200) answers 503, then 502, then 200 from the third hit on.
            exchange.sendResponseHeaders(codes[minOf(n, codes.size - 1)], body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The handler ignores the path; only host and port decide where the call goes.
        return "http://127.0.0.1:${server.address.port}/v1/client/parameters"
    }

    @After
    fun stop() {
        server.stop(0)
    }

    private fun get(url: String) = runBlocking {
        ApiClient.createService(ApiService::class.java).get(url, mapOf("game_id" to "g"))
    }

    @Test
    fun retriesA5xxUntilTheServerAnswers() {
        val response = get(serve(503, 502, 200))
        assertEquals(200, response.code())
        assertEquals("answer 2", runBlocking { response.responseString() })
        // Three hits: the first try and two retries, after which the 200 body from hit 2 is
        // returned.
        assertEquals(3, hits.get())
    }

    @Test
    fun stopsAfterFiveRetries() {
        val response = get(serve(500))
        assertEquals(500, response.code())
        // Six hits: one try and five retries. After that the last 500 comes back as the response
        // instead of being thrown.
        assertEquals(6, hits.get())
    }

    @Test
    fun aSlowRetryDoesNotHoldUpAnotherCallsRetry() {
        // Each path answers 500 first; the slow path's retry then waits until the test releases it.
        val slowRetryArrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A cached pool lets the slow handler block on release while the fast request runs on
        // another thread. The default executor runs handlers one at a time on the server's own
        // thread.
        server.executor = Executors.newCachedThreadPool()
        val answered = ConcurrentHashMap.newKeySet<String>()
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            // add returns true only the first time a path is seen, so each path gets 500 once and
            // 200 on its retry.
            val code = if (answered.add(path)) 500 else 200
            if (path == "/slow" && code == 200) {
                slowRetryArrived.countDown()
                release.await(30, TimeUnit.SECONDS)
            }
            // -1 sends the status with no response body.
            exchange.sendResponseHeaders(code, -1)
            exchange.close()
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val slow = thread { get("$base/slow") }
        try {
            // Waits until the slow call's retry is parked inside the handler, so the fast call
            // starts while that retry is held.
            slowRetryArrived.await(10, TimeUnit.SECONDS)
            var fastCode = 0
            val fast = thread { fastCode = get("$base/fast").code() }
            // If the fast call waited behind the slow retry, join would give up after 10 seconds
            // and fastCode would still be 0.
            fast.join(10_000)
            assertEquals(200, fastCode)
        } finally {
            // Released in finally so the slow handler and thread can finish even when the assert
            // fails.
            release.countDown()
            slow.join(10_000)
        }
    }

    @Test
    fun doesNotRetryA4xx() {
        val response = get(serve(404, 200))
        assertEquals(404, response.code())
        // One hit: the 404 is returned at once and the 200 queued after it is never requested.
        assertEquals(1, hits.get())
    }
}
