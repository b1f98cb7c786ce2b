package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * POST /v1/client/link-identity: links a third-party identity to the signed-in account.
 */
class LinkIdentity {

    data class Request(
        @SerializedName("identity_token")
        val identityToken: String,
        @SerializedName("idp")
        val idp: String,
        @SerializedName("credential")
        val credential: SignIn.TapTapCredential,
    )

    /**
     * The server's answer; its content is not used.
     */
    data class Response(
        @SerializedName("combo_id")
        val comboId: String? = null,
    )
}
