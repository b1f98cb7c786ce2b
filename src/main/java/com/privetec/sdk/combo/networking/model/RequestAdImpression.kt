/*
 * Describes the body of the request-ad-impression call, serialized by Gson.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * POST /v1/client/request-ad-impression.
 */
class RequestAdImpression {

    /**
     * context is declared as the abstract ServerAdContext, so Gson writes the fields of its
     * runtime subclass, such as ServerTopOnContext, under ad_context; it may be null.
     */
    data class Request(
        @SerializedName("ad_ticket")
        val adTicket: String,
        @SerializedName("ad_platform")
        val adPlatform: String,
        @SerializedName("placement_id")
        val placementId: String,
        @SerializedName("external_placement_id")
        val externalPlacementId: String,
        @SerializedName("ad_context")
        val context: ServerAdContext?,
    )
}
