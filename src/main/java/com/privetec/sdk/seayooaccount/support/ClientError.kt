package com.privetec.sdk.seayooaccount.support

/**
 * Errors the SDK itself reports for account requests.
 */
enum class ClientError(val error: String) {
    NET_ERROR("network_error"),
    INVALID_TOKEN("client_invalid_token"),
}
