package com.privetec.sdk.core.networking.interceptor

import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 需要自行配置重试次数和重试间隔
 *
 * @param maxRetry 最大重试次数
 * @param retryInterval 重试间隔
 */
internal class RetryInterceptor(private val maxRetry: Int = 5, private val retryInterval: Long = 0L) : Interceptor {

    private val tag: String = "DefaultInterceptor #"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val builder = originalRequest.newBuilder()
        val request = builder.build()
        var response = chain.proceed(request)
        var tryCount = 0
        // Only 5xx responses are retried, at most maxRetry times, so up to maxRetry + 1 calls;
        // with the default 5 that is six.
        while (response.code in 500..599 && tryCount < maxRetry) {
            tryCount++
            response.close()
            // All instances share one scheduler thread, which only waits out the interval: the call
            // itself runs on this thread, so a slow retry does not hold up other calls' retries.
            val future = scheduler.schedule(Callable {}, retryInterval, TimeUnit.MILLISECONDS)
            try {
                future.get()
                response = chain.proceed(request)
            } catch (e: Exception) {
                // Interruption or a failure inside proceed is surfaced as IOException, the type
                // OkHttp callers handle.
                throw IOException("Retry failed", e)
            }
        }
        return response
    }

    companion object {
        val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    }
}
