/*
 * Holds one player's round outcome: its point parts, its chip parts and the total chip change.
 */
package ru.nordadex.game.rules

data class PlayerRoundResult(
    val playerId: String,
    val basePoints: Int,
    val yagiTransferPoints: Int,
    val additionalCombinationChips: Int,
    val blackCashChips: Int,
    val totalChipDelta: Int,
)
