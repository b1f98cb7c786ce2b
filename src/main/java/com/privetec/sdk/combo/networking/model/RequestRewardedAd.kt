/*
 * Describes the request and reply of the request-rewarded-ad call, both mapped by Gson through
 * SerializedName keys.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * POST /v1/client/request-rewarded-ad.
 */
class RequestRewardedAd {

    /**
     * All four fields are required, and show_instantly is sent as a JSON boolean.
     */
    data class Request(
        @SerializedName("placement_id")
        val placementId: String,
        @SerializedName("ad_platform")
        val adPlatform: String,
        @SerializedName("identity_token")
        val identityToken: String,
        @SerializedName("show_instantly")
        val showInstantly: Boolean,
    )

    /**
     * All fields default to null, so Kotlin adds a no-arg constructor that Gson uses, and any key
     * the server leaves out stays null; expires_at is read as a number into Long.
     */
    data class Response(
        @SerializedName("impression_id")
        val impressionId: String? = null,
        @SerializedName("external_placement_id")
        val externalPlacementId: String? = null,
        @SerializedName("expires_at")
        val expiresAt: Long? = null,
        @SerializedName("ad_ticket")
        val adTicket: String? = null,
    )
}
