/*
 * Holds one account record decoded by Gson, whose @SerializedName keys bind the snake_case JSON
 * fields to these properties.
 */
package com.privetec.sdk.combo.model.account

import com.google.gson.annotations.SerializedName

/**
 * idp is a raw string that IdP.fromDomain turns into a constant or null; fangchenmiTtl and the two
 * upush fields are var, so they can be replaced after creation while the other fields stay fixed.
 */
data class User(
    @SerializedName("combo_id")
    val comboId: String = "",
    @SerializedName("idp")
    val idp: String = "",
    @SerializedName("external_id")
    val externalId: String,
    @SerializedName("external_name")
    val externalName: String,
    @SerializedName("identity_token")
    val identityToken: String,
    @SerializedName("expires_at")
    val expiresAt: String,
    @SerializedName("real_name_required")
    val realNameRequired: Boolean,
    @SerializedName("real_name_ticket")
    val realNameTicket: String,
    @SerializedName("fangchenmi_ttl")
    var fangchenmiTtl: Int? = null,
    @SerializedName("is_sign_up")
    val isSignUp: Boolean = false,
    @SerializedName("is_new_user")
    val isNewUser: Boolean = false,
    @SerializedName("upush_aliases")
    var upushAliases: Map<String, String> = emptyMap(),
    @SerializedName("upush_tags")
    var upushTags: Array<String> = emptyArray()
)
