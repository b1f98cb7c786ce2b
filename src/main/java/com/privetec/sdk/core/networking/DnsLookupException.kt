package com.privetec.sdk.core.networking

import java.net.UnknownHostException

/**
 * Thrown by [HttpDns] when a lookup fails or times out; an UnknownHostException, as OkHttp's Dns
 * contract expects.
 */
class DnsLookupException(message: String) : UnknownHostException(message)
