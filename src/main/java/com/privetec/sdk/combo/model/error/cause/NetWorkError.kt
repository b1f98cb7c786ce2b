package com.privetec.sdk.combo.model.error.cause

import com.privetec.sdk.R
import com.privetec.sdk.combo.model.error.cause.base.BaseCause
import com.privetec.sdk.core.utils.ApplicationContextProvider
import com.privetec.sdk.core.utils.getStringById

/**
 * The request could not reach the server or its answer could not be read.
 * @param url the requested address
 * @param cause the exception thrown by the network call
 */
class NetWorkError(
    val url: String = "",
    override val cause: Throwable? = null,
) : BaseCause() {

    override val error: String get() = "network_error"

    /**
     * Localized "network error" text shown to the user (plain English before the app context exists).
     */
    override val description: String
        get() = if (ApplicationContextProvider.autoContext == null) "Network error"
        else getStringById(R.string.combo_network_error_message)

    override fun toString(): String {
        return "NetWorkError(url = $url, cause = $cause)"
    }
}
