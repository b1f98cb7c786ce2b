/*
 * Update options with one flag, forceUpdate, which is false when absent and read from either key
 * spelling.
 */
package com.privetec.sdk.api.model.options

import com.google.gson.annotations.SerializedName

data class ComboSDKUpdateGameOptions(
    @SerializedName(value = "forceUpdate", alternate = ["ForceUpdate"])
    val forceUpdate: Boolean = false,
)
