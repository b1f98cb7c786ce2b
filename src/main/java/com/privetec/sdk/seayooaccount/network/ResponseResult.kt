package com.privetec.sdk.seayooaccount.network

/**
 * HTTP status and body text of one account API reply.
 */
data class ResponseResult(val statusCode: Int, val data: String?)
