/*
 * Describes one player as an observer sees them: seat, balance, hand size rather than hand cards,
 * captured card ids and connection flags.
 */
package ru.nordadex.game.protocol

data class ObserverPlayer(
    val player: GamePlayer,
    val seat: Int,
    val balance: Int,
    val handCount: Int,
    val capturedCardIds: List<String>,
    val playingRound: Boolean,
    val participationDecided: Boolean,
    val settlementDelta: Int,
    val shownForcedCardId: String?,
    val connected: Boolean,
    val returning: Boolean,
    val leaving: Boolean,
)
