/*
 * Times each turn on the server clock: players see a 30-second countdown, while actions are still
 * accepted for 3 seconds after it ends.
 */
package ru.nordadex.game.rules

object TurnDeadlinePolicy {
    const val visibleTurnSeconds: Int = 30
    const val networkGraceSeconds: Int = 3
    const val reconnectWindowSeconds: Int = 30

    fun visibleDeadlineMillis(turnStartedAtServerMillis: Long): Long =
        turnStartedAtServerMillis + visibleTurnSeconds * millisPerSecond

    fun hardDeadlineMillis(turnStartedAtServerMillis: Long): Long =
        visibleDeadlineMillis(turnStartedAtServerMillis) + networkGraceSeconds * millisPerSecond

    /**
     * A receipt exactly at the hard deadline still counts: a turn starting at 0 accepts actions up
     * to 33000.
     */
    fun acceptsAction(turnStartedAtServerMillis: Long, receivedAtServerMillis: Long): Boolean =
        receivedAtServerMillis <= hardDeadlineMillis(turnStartedAtServerMillis)

    fun visibleSecondsLeft(turnStartedAtServerMillis: Long, estimatedServerNowMillis: Long): Int {
        val remainingMillis = (visibleDeadlineMillis(turnStartedAtServerMillis) - estimatedServerNowMillis)
            .coerceAtLeast(0L)
        // Rounds up, so 29001 ms left shows 30, and only a deadline already reached shows 0.
        return ((remainingMillis + millisPerSecond - 1L) / millisPerSecond).toInt()
    }

    private const val millisPerSecond = 1_000L
}
