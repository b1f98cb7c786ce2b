package com.privetec.sdk.core.networking

import com.privetec.sdk.core.networking.interceptor.RetryInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.TimeUnit

/**
 * Creates the Retrofit services. All of them share one OkHttp client, whose DNS lookups time out
 * through [HttpDns] and whose 5xx responses are retried by [RetryInterceptor].
 */
object ApiClient {
    private const val TIMEOUT_SECONDS = 15L

    // Every request passes a full @Url, so the base url is never used.
    private const val BASE_URL = "http://localhost/"

    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(HttpDns(TIMEOUT_SECONDS, TimeUnit.SECONDS))
            .addInterceptor(RetryInterceptor())
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .build()
    }

    fun <T> createService(service: Class<T>): T = retrofit.create(service)
}
