/*
 * Purchase options holding one order token, read from the key orderToken or OrderToken.
 */
package com.privetec.sdk.api.model.options

import com.google.gson.annotations.SerializedName

data class ComboSDKPurchaseOptions(
    @SerializedName(value = "orderToken", alternate = ["OrderToken"])
    val orderToken: String = "",
)
