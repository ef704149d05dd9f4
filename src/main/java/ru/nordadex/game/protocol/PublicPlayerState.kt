package ru.nordadex.game.protocol

/**
 * Exposes one player's publicly visible state, giving only a hand count rather than the hand's
 * cards.
 */
data class PublicPlayerState(
    val player: GamePlayer,
    val seat: Int,
    val balance: Int,
    val handCount: Int,
    val capturedCardIds: List<String>,
    val playingRound: Boolean,
    val participationDecided: Boolean,
    val settlementDelta: Int,
    val shownForcedCardId: String?
)
