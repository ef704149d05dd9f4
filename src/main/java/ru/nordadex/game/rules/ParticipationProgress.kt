/*
 * Counts entries that are playing and decided against a fixed target of five ready, and counts
 * playing entries still undecided.
 */
package ru.nordadex.game.rules

data class ParticipationProgress(
    val needed: Int,
    val waiting: Int,
) {
    val waitingAfterYou: Int get() = (waiting - 1).coerceAtLeast(0)
    /**
     * Waiting entries beyond those needed: waiting 4 with needed 3 gives 1, and it never goes
     * below 0.
     */
    val mustSkip: Int get() = (waiting - needed).coerceAtLeast(0)

    companion object {
        fun from(playing: List<Boolean>, decided: List<Boolean>): ParticipationProgress {
            require(playing.size == decided.size)
            val playingReady = playing.indices.count { playing[it] && decided[it] }
            // Example: two playing and decided entries give needed 3; seven give 0, because of the
            // floor at zero.
            val needed = (5 - playingReady).coerceAtLeast(0)
            val waiting = playing.indices.count { playing[it] && !decided[it] }
            return ParticipationProgress(needed = needed, waiting = waiting)
        }
    }
}
