/*
 * Runs a scripted, repeatable version of LocalGame in which seat 0 is the learner. Every returned
 * state has its turn deadline pushed to Long.MAX_VALUE. Learner actions are passed to
 * LocalGameReducer only when they match the recommended card or choice; anything else returns the
 * state unchanged. Randomness for reducer calls is seeded from a hash of the whole state, so the
 * same state and inputs always lead to the same result.
 */
package ru.nordadex.game.rules

import kotlin.random.Random

object TutorialGame {
    const val SEED = 0x24b
    private const val ACTION_SEED = 5

    /**
     * Every tutorial game is built from a fresh Random(SEED).
     */
    fun new(now: Long) =
        LocalGame.new(BotDifficulty.MEDIUM, now, true, Random(SEED), 8).noHumanDeadline()

    fun tick(s: LocalGame, now: Long): LocalGame {
        if (!s.valid()) return s
        val state = s.noHumanDeadline()
        // Nothing is advanced in the READY, ENDED or ERROR phases, but the deadline-stripped state
        // is still returned.
        if (state.phase in setOf(GamePhase.READY, GamePhase.ENDED, GamePhase.ERROR)) return state
        // Seat 0 and seats 1 through participantCount minus 1 are passed to GameControl as
        // separate sets. The reducer's result is stripped of its deadline again.
        return LocalGameReducer.tick(state, now, state.randomFor(), GameControl(setOf(0), false, (1 until state.participantCount).toSet())).noHumanDeadline()
    }

    /**
     * Passing play = false, or hitting any blocking condition, returns s unchanged. Only joining
     * is forwarded, always for seat 0.
     */
    fun participate(s: LocalGame, play: Boolean, now: Long): LocalGame =
        if (
            !s.valid() || s.phase != GamePhase.PARTICIPATION || !s.humanTurn ||
            s.notices.isNotEmpty() || now < s.noticeStartsAt || s.participationForced ||
            !play
        ) s
        else LocalGameReducer.participateForSeat(s.noHumanDeadline(), 0, true, now, s.randomFor()).noHumanDeadline()

    fun play(s: LocalGame, id: String, now: Long): LocalGame {
        val current = s.takeIf { it.valid() && it.phase == GamePhase.TURN && it.humanTurn }
            ?: return s
        // Any card other than the recommended one is ignored, so the learner must follow the
        // script.
        if (id != recommendedCard(current)) return s
        return LocalGameReducer.playForSeat(s.noHumanDeadline(), 0, id, now).noHumanDeadline()
    }

    fun choose(s: LocalGame, id: String, now: Long): LocalGame {
        val current = s.takeIf { it.valid() && it.phase == GamePhase.CHOICE && it.humanTurn }
            ?: return s
        // Likewise, only the first offered choice is accepted.
        if (id != recommendedChoice(current)) return s
        return LocalGameReducer.chooseForSeat(s.noHumanDeadline(), 0, id, now).noHumanDeadline()
    }

    fun recommendedCard(s: LocalGame): String? =
        s.takeIf { it.valid() && it.phase == GamePhase.TURN && it.humanTurn }?.run {
            val hand = hands[0]
            // If seat 0 holds exactly four cards and has captured nothing, a family-10 card is
            // preferred when the table also shows one. In every other case the first card in the
            // hand is recommended.
            if (!(hand.size == 4 && captured[0].isEmpty())) hand.firstOrNull()?.id
            else hand.firstOrNull { it.family == 10 && table.any { card -> card.family == 10 } }?.id ?: hand.firstOrNull()?.id
        }

    fun recommendedChoice(s: LocalGame): String? =
        s.takeIf { it.valid() && it.phase == GamePhase.CHOICE && it.humanTurn }?.choices?.firstOrNull()?.id

    // The tutorial never times out the human player.
    private fun LocalGame.noHumanDeadline() =
        copy(turnDeadline = Long.MAX_VALUE)

    // Deterministic random derived from the whole game state, so the tutorial always plays out the same way.
    private fun LocalGame.randomFor() =
        Random(
            listOf(
                round, phase.ordinal, serial, activePlayer, startingPlayer, dealt, revealed, orderShown,
                participationDeadlineSet, seats, decidedSeats.orEmpty(),
                forcedSeats.orEmpty(), orderCards.map(CardSpec::id), hands.map { it.map(CardSpec::id) },
                captured.map { it.map(CardSpec::id) }, table.map(CardSpec::id), deck.map(CardSpec::id),
                pendingCard?.id, source.ordinal, chosenId, notices.map { it.player to it.title },
                entryPayments.orEmpty(),
            ).hashCode() xor ACTION_SEED
        )
}
