/*
 * Describes one pending decision: which player owes which kind of answer for a turn, from a server
 * start time. Its visible and hard deadlines come from TurnDeadlinePolicy and that start time.
 */
package ru.nordadex.game.protocol

import ru.nordadex.game.rules.TurnDeadlinePolicy

data class DecisionWindow(
    val turnId: String,
    val playerId: String,
    val kind: DecisionKind,
    val startedAtServerMillis: Long
) {
    init {
        require(turnId.isNotBlank() && playerId.isNotBlank())
        // Upper bound keeps the derived deadlines from overflowing a Long.
        require(startedAtServerMillis in 0..Long.MAX_VALUE - 33_000L)
    }

    /**
     * These are computed on each read, not stored, so copies with a changed start time always get
     * matching deadlines.
     */
    val visibleDeadlineServerMillis: Long
        get() = TurnDeadlinePolicy.visibleDeadlineMillis(startedAtServerMillis)
    val hardDeadlineServerMillis: Long
        get() = TurnDeadlinePolicy.hardDeadlineMillis(startedAtServerMillis)
}
