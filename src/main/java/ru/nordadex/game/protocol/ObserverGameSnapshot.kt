/*
 * Carries one observer-facing game state: the players, table cards, deck size and order cards,
 * plus reseat timing and ballot values that may each be null.
 */
package ru.nordadex.game.protocol

import ru.nordadex.game.rules.GamePhase

data class ObserverGameSnapshot(
    val sessionId: String,
    val revision: Long,
    val serverNowMillis: Long,
    val round: Int,
    val phase: GamePhase,
    val players: List<ObserverPlayer>,
    val activePlayerId: String,
    val startingPlayerId: String,
    val table: List<PublicTableCard>,
    val deckCount: Int,
    val orderCards: List<PublicOrderCard>,
    val publicPlayedCardId: String?,
    val nextReseatAt: Long?,
    val reseatRequestedAt: Long?,
    val reseatBallot: ReseatBallot?,
)
