/*
 * Gson model for a short-link configuration response, with each field bound to a snake_case JSON
 * key. Missing keys keep their defaults, because every parameter has a default and Kotlin then
 * generates a no-argument constructor that Gson can use.
 */
package com.privetec.sdk.combo.networking.model

import com.google.gson.annotations.SerializedName

class GetShortLinkConfig {
    data class Response(
        @SerializedName("game_id")
        val gameId: String = "",
        @SerializedName("link_type")
        val linkType: String = "",
        @SerializedName("open_with")
        val openWith: String = "",
        @SerializedName("show_navigation_bar")
        val isShowNavigationBar: Boolean = true,
        @SerializedName("orientation")
        val orientation: String = "",
        @SerializedName("required_game_data")
        val requiredGameData: List<String> = emptyList()
    )
}
