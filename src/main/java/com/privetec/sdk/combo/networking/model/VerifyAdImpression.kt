/*
 * Describes the body of the verify-ad-impression call, serialized by Gson.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * POST /v1/client/verify-ad-impression.
 */
class VerifyAdImpression {

    /**
     * Shares ad_ticket, ad_platform and ad_context with RequestAdImpression.Request and adds
     * impression_id and origin_ad_platform; context may be null.
     */
    data class Request(
        @SerializedName("impression_id")
        val impressionId: String,
        @SerializedName("ad_ticket")
        val adTicket: String,
        @SerializedName("ad_platform")
        val adPlatform: String,
        @SerializedName("origin_ad_platform")
        val originAdPlatform: String,
        @SerializedName("ad_context")
        val context: ServerAdContext?,
    )
}
