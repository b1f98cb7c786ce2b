/*
 * Describes the body of the create-complain-ticket request as a Kotlin type whose properties Gson
 * writes under their SerializedName keys.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * POST /v1/client/create-complain-ticket.
 */
class CreateComplainTicket {

    /**
     * The identity token and all three target fields are required, while server_id, role_id and
     * role_name are nullable; a Gson at default settings leaves null fields out of the JSON.
     */
    data class Request(
        @SerializedName("identity_token")
        val identityToken: String,
        @SerializedName("target_type")
        val targetType: String,
        @SerializedName("target_id")
        val targetId: String,
        @SerializedName("target_name")
        val targetName: String,
        @SerializedName("server_id")
        val serverId: String?,
        @SerializedName("role_id")
        val roleId: String?,
        @SerializedName("role_name")
        val roleName: String?,
    )
}
