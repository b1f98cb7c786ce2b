package com.privetec.sdk.combo.model.error

import com.privetec.sdk.combo.model.error.cause.base.BaseCause

/**
 * The error every SDK operation fails with. Its cause (possibly nested in other InternalErrors)
 * tells what happened; the game receives it as error, message and detailMessage.
 */
class InternalError : Exception {

    constructor(cause: Throwable) : super(cause)

    constructor(message: String) : super(message)

    constructor(message: String, cause: Throwable) : super(message, cause)

    /**
     * The first BaseCause in the cause chain, or null.
     */
    val baseCause: BaseCause?
        get() {
            var current: Throwable? = cause
            while (current != null) {
                if (current is BaseCause) return current
                if (current.cause === current) return null
                current = current.cause
            }
            return null
        }

    /**
     * Short error code, e.g. "network_error", or the server's error code.
     */
    val error: String
        get() = baseCause?.error?.takeIf { it.isNotEmpty() } ?: "internal_error"

    /**
     * Readable message: the cause's description, else this error's own message.
     */
    val errorMsg: String
        get() = baseCause?.description?.takeIf { it.isNotEmpty() }
            ?: super.message?.takeIf { cause == null || it != cause.toString() }
            ?: ""

    /**
     * Everything known about the error, for developers.
     */
    val detailMessage: String
        get() = toString()

    override fun toString(): String {
        val own = super.message?.takeIf { cause == null || it != cause.toString() }
        return "InternalError(" + listOfNotNull(own?.let { "message = $it" }, cause?.let { "cause = $it" })
            .joinToString(", ") + ")"
    }
}
