/*
 * Describes the body and reply of the gift-code redemption call; Gson maps each property to its
 * SerializedName key.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * POST /v1/client/redeem-gift-code.
 */
class RedeemGiftCode {

    /**
     * Sends the code with the account token and a required server and role; server_id is a JSON
     * number, and only role_name may be null.
     */
    data class Request(
        @SerializedName("identity_token")
        val identityToken: String,
        @SerializedName("gift_code")
        val giftCode: String,
        @SerializedName("server_id")
        val serverId: Int,
        @SerializedName("role_id")
        val roleId: String,
        @SerializedName("role_name")
        val roleName: String?,
    )

    /**
     * The server's answer; success is all that counts.
     */
    data class Response(
        @SerializedName("gift_code")
        val giftCode: String? = null,
    )
}
