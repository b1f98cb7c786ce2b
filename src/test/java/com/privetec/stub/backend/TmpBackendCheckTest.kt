package com.privetec.stub.backend

import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpBackendCheckTest {
    @Test
    fun answers() {
        val b = StubBackend().start()
        val r = OkHttpClient().newCall(Request.Builder().url("${b.baseUrl}/v1/client/parameters?game_id=demo_game&distro=x")
            .header("Authorization", Credentials.basic(b.gameId, b.publishableKey)).build()).execute()
        val body = r.body!!.string()
        println("TMPCHECK ${r.code} ${r.header("x-trace-id")} ${body.take(120)}")
        assertTrue(body.contains(b.baseUrl))
        b.stop()
    }
}
