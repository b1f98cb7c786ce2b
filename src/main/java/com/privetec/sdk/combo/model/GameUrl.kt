package com.privetec.sdk.combo.model

/**
 * Game pages configured in the server parameters (game_url_*).
 */
enum class GameUrl {
    USER_AGREEMENT,
    PRIVACY_POLICY,
    PRIVACY_CHILDREN,
    THIRD_PARTY,
    FANGCHENMI,
}
