package com.privetec.sdk.seayoostore.presenter

import com.privetec.sdk.combo.model.error.InternalError
import com.privetec.sdk.combo.model.error.cause.ServerError

/**
 * The views take a failure as (code, msg): the error's code (the server's error code, or its HTTP
 * status when it sent none; "network_error" when the server was not reached) and its readable
 * message.
 */
internal fun InternalError.toPaymentFailure(): Pair<String, String> {
    val serverError = baseCause as? ServerError
    val code = if (serverError != null && serverError.error.isEmpty()) {
        serverError.statusCode.toString()
    } else {
        error
    }
    return Pair(code, errorMsg)
}
