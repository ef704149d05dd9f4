/*
 * Holds a snapshot of a session: its players, game state, revision, pending decision, and recorded
 * actions keyed by ActionKey.
 */
package ru.nordadex.game.protocol

data class CommandSession<out T>(
    val sessionId: String,
    val players: List<GamePlayer>,
    val game: T,
    val revision: Long = 0,
    val decision: DecisionWindow? = null,
    val journal: Map<ActionKey, RecordedAction> = emptyMap(),
) {
    /**
     * Any failing check throws IllegalArgumentException, so an invalid session cannot be
     * constructed.
     */
    init {
        require(sessionId.isNotBlank() && revision >= 0)
        // Player ids must be unique: two players with id "a" give 1 distinct id against a list
        // size of 2.
        require(players.map(GamePlayer::playerId).distinct().size == players.size)
        require(decision == null || players.any { it.playerId == decision.playerId })
    }
}
