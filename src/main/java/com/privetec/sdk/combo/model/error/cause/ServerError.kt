package com.privetec.sdk.combo.model.error.cause

import com.privetec.sdk.combo.model.error.cause.base.BaseCause

/**
 * The server answered with an error.
 * @param url the requested address
 * @param statusCode the HTTP status code
 * @param error the server's error code, "" when the body had none
 * @param message the server's message, "" when the body had none
 * @param traceId the x-trace-id header of the response
 */
class ServerError(
    val url: String,
    val statusCode: Int,
    override val error: String = "",
    override val message: String = "",
    val traceId: String = "",
    override val cause: Throwable? = null,
) : BaseCause() {

    override val description: String get() = message

    override fun toString(): String {
        return "ServerError(url = $url, statusCode = $statusCode, error = $error, message = $message, " +
                "traceId = $traceId, cause = $cause)"
    }
}
