package com.privetec.sdk.api.utils

import com.privetec.sdk.api.model.ComboSDKError
import com.privetec.sdk.combo.model.error.InternalError

/**
 * What the game (and a web page through JSInterface) sees of an SDK error: its code, the player-readable text
 * and everything known for developers.
 */
fun convertError(error: InternalError): ComboSDKError = ComboSDKError(
    error = error.error,
    message = error.errorMsg,
    detailMessage = error.detailMessage,
)
