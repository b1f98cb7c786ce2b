/*
 * Ad request options; Gson reads each key in lower or upper camel case, and placementId defaults
 * to empty.
 */
package com.privetec.sdk.api.model.options

import com.google.gson.annotations.SerializedName

data class AdsOptions(
    @SerializedName(value = "placementId", alternate = ["PlacementId"])
    val placementId: String = "",
    @SerializedName(value = "scenarioId", alternate = ["ScenarioId"])
    val scenarioId: String? = null,
)
