/*
 * Resolves hostnames for OkHttp with a time limit. Each lookup runs the blocking system resolver
 * on its own single-thread executor and waits at most timeout in unit. Any failure, including a
 * timeout, is rethrown as DnsLookupException with the original cause.
 */
package com.privetec.sdk.core.networking

import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

import okhttp3.Dns

class HttpDns(
    private val timeout: Long,
    private val unit: TimeUnit
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            val task = FutureTask(Callable { InetAddress.getAllByName(hostname).asList() })
            val executorService = Executors.newSingleThreadExecutor()
            executorService.execute(task)
            // shutdown only stops new work, so a lookup that times out keeps running until the
            // resolver returns.
            executorService.shutdown()
            return task.get(timeout, unit)
        } catch (e: Exception) {
            throw DnsLookupException("Broken system behaviour for dns lookup of $hostname").also { it.initCause(e) }
        }
    }
}
