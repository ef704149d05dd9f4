/*
 * Moves a seat through departure, round end and reconnect. A departure during a round first hands
 * the seat to a bot, and onRoundFinished later applies the stored reason. An explicit leave ends
 * in REMOVED, while a lost connection reserves the seat.
 */
package ru.nordadex.game.rules

object SeatLifecycle {
    val activeHuman = SeatState(SeatStatus.HUMAN_ACTIVE)

    fun onDeparture(
        roundInProgress: Boolean,
        reason: DepartureReason
    ): SeatState = if (roundInProgress) {
        SeatState(SeatStatus.BOT_FINISHING_ROUND, reason)
    } else {
        reason.stateAfterRound()
    }

    fun onRoundFinished(state: SeatState): SeatState = when (state.status) {
        SeatStatus.BOT_FINISHING_ROUND -> requireNotNull(state.departureReason).stateAfterRound()
        else -> state
    }

    /**
     * A lost connection restores activeHuman even while a bot is still finishing the round, and
     * the reason is cleared. An explicit leave never restores the seat.
     */
    fun onReconnect(state: SeatState): SeatState = when (state.departureReason) {
        DepartureReason.CONNECTION_LOST -> if (state.status == SeatStatus.REMOVED) {
            state
        } else {
            activeHuman
        }
        else -> state
    }

    fun receivesCardsInNextRound(state: SeatState): Boolean =
        state.status == SeatStatus.HUMAN_ACTIVE

    private fun DepartureReason.stateAfterRound(): SeatState = when (this) {
        DepartureReason.EXPLICIT_LEAVE -> SeatState(SeatStatus.REMOVED, DepartureReason.EXPLICIT_LEAVE)
        DepartureReason.CONNECTION_LOST -> SeatState(SeatStatus.RESERVED_FOR_RECONNECT, DepartureReason.CONNECTION_LOST)
    }
}
