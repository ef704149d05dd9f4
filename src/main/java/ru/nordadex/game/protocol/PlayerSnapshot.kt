/*
 * Carries one player's view of a game session: public state of all players and the table, plus
 * that player's own hand, pending card and choices, with a helper that rotates the seat list to
 * start at that player.
 */
package ru.nordadex.game.protocol

import ru.nordadex.game.rules.GamePhase

data class PlayerSnapshot(
    val sessionId: String,
    val revision: Long,
    val serverNowMillis: Long,
    val selfPlayerId: String,
    val round: Int,
    val phase: GamePhase,
    val players: List<PublicPlayerState>,
    val activePlayerId: String,
    val startingPlayerId: String,
    val ownHandCardIds: List<String>,
    val ownTopUpUsedDuringDebt: Boolean,
    val table: List<PublicTableCard>,
    val deckCount: Int,
    val orderCards: List<PublicOrderCard>,
    val publicPlayedCardId: String?,
    val ownPendingCardId: String?,
    val ownCaptureChoiceIds: List<String>,
    val decision: DecisionWindow?,
    val protocolVersion: Int = GAME_PROTOCOL_VERSION,
    val leavingPlayerIds: Set<String> = emptySet(),
    val disconnectedPlayerIds: Set<String> = emptySet(),
    val returningPlayerIds: Set<String> = emptySet(),
    val reseatBallot: ReseatBallot? = null,
    val nextReseatAt: Long? = null,
    val reseatRequestedAt: Long? = null,
) {
    fun playersFromSelf(): List<PublicPlayerState> {
        // Throws IllegalArgumentException when selfPlayerId matches no player.
        val selfIndex = players.indexOfFirst { it.player.playerId == selfPlayerId }.also { require(it >= 0) }
        // Seat order is kept: for A, B, C, D with self C at index 2, the result is C, D, A, B.
        return players.drop(selfIndex) + players.take(selfIndex)
    }
}
