/*
 * Holds one player's round input; every field after the card points defaults to empty, false or
 * zero.
 */
package ru.nordadex.game.rules

data class PlayerRoundInput(
    val playerId: String,
    val capturedCardPoints: Int,
    val yagi: Set<Yagi> = emptySet(),
    val hasBlackCash: Boolean = false,
    val additionalCombinationChipsPerOpponent: Int = 0,
)
