package com.privetec.sdk.combo.model

/**
 * Options of a game update, handed to the module that offers Feature.UPDATE_GAME.
 * @property forceUpdate true when the game cannot be played without the update
 */
data class UpdateGameOptions(
    val forceUpdate: Boolean = false,
)
