package com.privetec.sdk.seayooaccount.entity

import com.google.gson.annotations.SerializedName

/**
 * A credential issued by a carrier one-tap login provider, sent to the account API as is.
 */
interface Credential

data class TencentCloudCredential(
    @SerializedName("token") val token: String,
    @SerializedName("carrier") val carrier: String,
) : Credential

/**
 * The error JSON of the one-tap login SDK: {"code":…, "msg":…}.
 */
data class TencentCloudError(
    @SerializedName("code") val code: Int = 0,
    @SerializedName("msg") val msg: String = "",
)
