package com.privetec.sdk.api.model.options

import com.google.gson.annotations.SerializedName

/**
 * Setup keys reach the wrapper without lowercasing, so both spellings are read.
 */
data class ComboSDKSetupOptions(
    @SerializedName(value = "gameId", alternate = ["GameId"])
    val gameId: String = "",
    @SerializedName(value = "publishableKey", alternate = ["PublishableKey"])
    val publishableKey: String = "",
    @SerializedName(value = "endpoint", alternate = ["Endpoint"])
    val endpoint: String = "",
    @SerializedName(value = "extra", alternate = ["Extra"])
    val extra: Map<String, Any> = emptyMap(),
)
