/*
 * Reads the reply that turns a short link into a web URL.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

/**
 * GET {gamer endpoint}/v1/goto/{short link}.
 */
class GetGotoLink {

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor and Gson leaves a
     * missing web_url empty, not null.
     */
    data class Response(
        @SerializedName("web_url")
        val webUrl: String = "",
    )
}
