/*
 * Turns successive LocalGame snapshots into GameFeedback cues, each a sound with an optional
 * vibration, by comparing each snapshot with the one before it. observe checks three things in
 * order: a change of serial, round or phase for phase cues, a new visible notice id for notice
 * cues, and the waiting state for turn and countdown cues. All four fields carry state between
 * calls. reset reseeds them without emitting anything, and the first observe on an empty planner
 * does the same.
 */
package ru.nordadex.game.rules

class GameFeedbackPlanner {
    /**
     * Last snapshot seen; while null, the next observe only seeds state and returns nothing.
     */
    private var previous: LocalGame? = null
    /**
     * Round and turnDeadline pair already announced, so a TURN cue plays once per decision.
     */
    private var decision: Pair<Int, Long>? = null
    /**
     * Id of the notice that last produced cues, so a notice that stays visible across calls sounds
     * only once.
     */
    private var noticeId: Int? = null
    /**
     * Last remaining-seconds value, the baseline for countdown ticks; it falls back to 30 when
     * there is no state.
     */
    private var timerSecond: Int = 30

    /**
     * Marks the current notice, decision and second as already announced, so resuming mid-turn
     * emits no cues; a null state clears everything.
     */
    fun reset(state: LocalGame?, now: Long) {
        previous = state
        noticeId = state?.visibleNotice(now)?.id
        decision = state?.takeIf { it.waiting(now) }?.let { it.round to it.turnDeadline }
        timerSecond = state?.remainingSeconds(now) ?: 30
    }

    fun observe(s: LocalGame, now: Long): List<GameFeedback> {
        // reset returns Unit, so let turns the seeding call into an empty result.
        val old = previous ?: return reset(s, now).let { emptyList() }
        val result = mutableListOf<GameFeedback>()
        // Serial and round count as well as phase, so entering the same phase in a new round still
        // cues.
        val phaseChanged = old.serial != s.serial || old.round != s.round || old.phase != s.phase
        if (phaseChanged) when (s.phase) {
            GamePhase.ORDER, GamePhase.DEAL, GamePhase.TABLE_DEAL -> {
                result += GameFeedback(FeedbackSound.DEAL)
                // Example: PARTICIPATION to DEAL within round 3 adds PAHATO, but READY to DEAL or
                // a DEAL that starts a new round does not.
                if (s.phase == GamePhase.DEAL && old.phase !in setOf(GamePhase.ORDER, GamePhase.DEAL, GamePhase.READY) && old.round == s.round) {
                    result += GameFeedback(FeedbackSound.PAHATO)
                }
            }
            // The phase can stay REVEAL while serial changes, and this guard keeps that from
            // replaying the sound.
            GamePhase.REVEAL -> if (old.phase != GamePhase.REVEAL) result += GameFeedback(FeedbackSound.REVEAL)
            GamePhase.PLAY -> {
                // A present resolution with no captured cards gives DISCARD; a null resolution or
                // any capture gives PLACE.
                val sound = if (s.resolution?.capturedCards?.isEmpty() == true) {
                    FeedbackSound.DISCARD
                } else {
                    FeedbackSound.PLACE
                }
                val vibration = FeedbackVibration.PLAY.takeIf { s.humanTurn && s.source == CardSource.HAND }
                result += GameFeedback(sound, vibration)
            }
            GamePhase.CAPTURE -> result += GameFeedback(
                FeedbackSound.CAPTURE,
                FeedbackVibration.CAPTURE.takeIf { s.humanTurn },
            )
            GamePhase.ENTRY_PAYMENT -> result += GameFeedback(
                FeedbackSound.CHIPS,
                FeedbackVibration.TWENTY.takeIf { s.entryPaymentRecipient == 0 && !s.leaving },
            )
            GamePhase.COLLECT -> result += GameFeedback(FeedbackSound.CHIPS)
            GamePhase.DISTRIBUTE -> {
                // Vibrates only on a positive chip delta for player 0.
                val vibration = FeedbackVibration.WIN.takeIf { s.deltas[0] > 0 && !s.leaving }
                result += GameFeedback(FeedbackSound.CHIPS, vibration)
            }
            else -> Unit
        }
        s.visibleNotice(now)?.takeIf { it.id != noticeId }?.let { notice ->
            noticeId = notice.id
            // Titles and yagi names not matched here yield no sound.
            val sound = when(notice.title) {
                "ТРИЖДЫ" -> FeedbackSound.THRICE
                "ПИ-ЯГИ" -> FeedbackSound.PI
                "ТОНТОЙ-ЯГИ" -> FeedbackSound.TONTOI
                "ДВАЖДЫ" -> when(YagiNames.display(notice.subtitle)) {
                    "Годори" -> FeedbackSound.GODORI_TWICE
                    else -> FeedbackSound.TWICE
                }
                "Ухожу" -> FeedbackSound.TWENTY.takeIf { notice.player in s.forcedReveals.orEmpty() }
                "ЯГИ" -> when(YagiNames.display(notice.subtitle)) {
                    Yagi.FAMILY_4.displayName -> FeedbackSound.CHOI
                    Yagi.FAMILY_10.displayName -> FeedbackSound.PUN
                    Yagi.FAMILY_12.displayName -> FeedbackSound.PI
                    "Огван" -> FeedbackSound.OGWAN
                    "Годори" -> FeedbackSound.GODORI
                    "Ёнджом-яги" -> FeedbackSound.YEONJOM
                    else -> null
                }
                else -> null
            }
            // Only these five sounds may vibrate, and only for player 0 while not leaving.
            val haptic = sound in setOf(FeedbackSound.TONTOI, FeedbackSound.PI, FeedbackSound.PUN, FeedbackSound.CHOI, FeedbackSound.THRICE)
            if (sound != null) result += GameFeedback(sound, FeedbackVibration.YAGI.takeIf { haptic && notice.player == 0 && !s.leaving })
            // Checked apart from the sound mapping, so it can add a cue even when sound is null.
            if (notice.title.startsWith("ПОПОЛНЕНИЕ") && notice.player == 0 && !s.leaving) {
                result += GameFeedback(FeedbackSound.CHIPS, FeedbackVibration.TWENTY)
            }
        }
        if (s.waiting(now)) {
            val current = s.round to s.turnDeadline
            // A new pair announces the turn once and restarts the countdown baseline.
            if (decision != current) {
                decision = current
                timerSecond = s.remainingSeconds(now)
                result += GameFeedback(FeedbackSound.TURN, FeedbackVibration.TURN)
            } else {
                val remaining = s.remainingSeconds(now)
                // Example: a drop from 11 to 10 adds TIMER; if the next call still reads 10,
                // nothing plays.
                if (remaining < timerSecond && remaining in setOf(15, 10, 5, 3, 2, 1)) {
                    result += GameFeedback(FeedbackSound.TIMER)
                }
                timerSecond = remaining
            }
        }
        previous = s
        return result
    }

    private fun LocalGame.waiting(now: Long): Boolean {
        // A queued notice, or a notice start time still in the future, postpones turn and timer
        // cues.
        if (!humanTurn || notices.isNotEmpty() || now < noticeStartsAt) return false
        return phase in setOf(GamePhase.TURN, GamePhase.CHOICE) || 
            (phase == GamePhase.PARTICIPATION && !participationForced && participationDeadlineSet)
    }
}
