/*
 * Describes the body of the create-gift-code-ticket request, written to JSON by Gson.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * POST /v1/client/create-gift-code-ticket.
 */
class CreateGiftCodeTicket {

    /**
     * Unlike the complaint ticket, server and role id are required here, and server_id goes out as
     * a JSON number.
     */
    data class Request(
        @SerializedName("identity_token")
        val identityToken: String,
        @SerializedName("server_id")
        val serverId: Int,
        @SerializedName("role_id")
        val roleId: String,
        @SerializedName("role_name")
        val roleName: String?,
    )
}
