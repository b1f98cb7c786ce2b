package com.privetec.sdk.seayooaccount.support

/**
 * Error codes of the account API that the SDK acts on.
 */
enum class ServerError(val error: String) {
    /** The stored login token was refused; the remembered account cannot log in with it again. */
    INVALID_TOKEN("invalid_token"),
}
