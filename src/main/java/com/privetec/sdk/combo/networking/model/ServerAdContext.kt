package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * Ad network data sent with an ad impression.
 */
abstract class ServerAdContext

data class ServerTopOnContext(
    @SerializedName("ecpm")
    val ecpm: Double,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("scenario_id")
    val scenarioId: String,
) : ServerAdContext()
