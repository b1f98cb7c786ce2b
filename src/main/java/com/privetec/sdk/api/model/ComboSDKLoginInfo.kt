package com.privetec.sdk.api.model

/**
 * What the game learns of the logged-in user; written to Unity with Gson under these names.
 */
data class ComboSDKLoginInfo(
    val comboId: String,
    val identityToken: String,
    val idp: String,
    val externalId: String,
    val externalName: String,
)
