package com.privetec.sdk.combo.model.ad

/**
 * The stages of showing an ad reported to the game.
 */
enum class ShowAdStatus {
    START,
    CLICKED,
    CLOSED,
    REWARDED,
}
