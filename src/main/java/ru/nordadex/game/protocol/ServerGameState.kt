/*
 * Carries a table's whole server-side state as one immutable value: the LocalGame, the random seed
 * and step, the decision window, the round and reseat timers, the presentation frames and several
 * player sets.
 */
package ru.nordadex.game.protocol

import kotlin.random.Random
import ru.nordadex.game.rules.LocalGame

/**
 * Only local and randomSeed are required. random() multiplies randomStep before the xor, so each
 * step gives a different reproducible seed.
 */
data class ServerGameState(
    val local: LocalGame,
    val randomSeed: Long,
    val randomStep: Long = 0L,
    val turn: DecisionWindow? = null,
    val decisionSequence: Long = 0L,
    val nextRoundAt: Long? = null,
    val presentation: Map<String, List<PresentationFrame>> = emptyMap(),
    val pendingLeaves: Set<String> = emptySet(),
    val formerPlayerIds: Set<String> = emptySet(),
    val connections: Map<String, ConnectionSeat> = emptyMap(),
    val roundEligiblePlayerIds: Set<String> = emptySet(),
    val nextReseatAt: Long? = null,
    val reseatSequence: Long = 0L,
    val reseatBallot: ReseatBallot? = null,
    val reseatRequestedAt: Long? = null,
    val botAssistedPlayers: Set<String> = emptySet(),
) {
    // Deterministic generator derived from the seed and the current step.
    fun random() = Random(randomSeed xor randomStep * -7046029254386353131L)
}
