/*
 * Holds per-round seat roles and timing: human seats, automatic top-up seats, deal-eligible seats
 * and whether turn deadlines get network grace; validate checks these seats against a LocalGame's
 * hands.
 */
package ru.nordadex.game.rules

/** Participant control and timing rules for one round. */
data class GameControl(
    val humanSeats: Set<Int>,
    val networkDeadlines: Boolean = false,
    val automaticTopUpSeats: Set<Int>? = null,
    val dealEligibleSeats: List<Int>? = null,
) {
    fun isHuman(seat: Int) = seat in humanSeats

    fun validate(game: LocalGame) {
        require(humanSeats.all { it in game.hands.indices })
        require(automaticTopUpSeats?.all { it in game.hands.indices } ?: true)
        dealEligibleSeats?.let { eligible ->
            require(
                eligible.size in 5..game.participantCount &&
                    eligible == eligible.distinct().sorted() &&
                    eligible.all { it in game.hands.indices },
            )
        }
    }

    /**
     * Without an explicit set, every non-human seat tops up automatically.
     */
    fun topsUpAutomatically(seat: Int) =
        automaticTopUpSeats?.contains(seat) ?: !isHuman(seat)

    /**
     * Network deadlines get 3 s of grace and expire only after it, so deadline 10000 expires at
     * 13001, but locally at 10000.
     */
    fun expired(game: LocalGame, now: Long): Boolean =
        if (networkDeadlines) now > Math.addExact(game.turnDeadline, 3_000L) else now >= game.turnDeadline

    companion object {
        fun local(game: LocalGame): GameControl = GameControl(
            humanSeats = if (game.leaving) emptySet() else setOf(0),
            automaticTopUpSeats = game.hands.indices.drop(1).toSet(),
        )
    }
}
