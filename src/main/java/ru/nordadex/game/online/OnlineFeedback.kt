/*
 * Turns presentation updates from the online game into sound and vibration cues. ingest takes each
 * update. It queues announcement frames for later and returns phase cues for animation frames
 * whose phase changed and is still live. due is then polled with the clock to release queued
 * announcements once their notice start time passes. timer is polled to give countdown ticks
 * during the viewer's own decision. All three share the last phase key, the decision window and
 * the last remaining second, which reset and resetTiming clear.
 */
package ru.nordadex.game.online

import ru.nordadex.game.protocol.PlayerSnapshot
import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.protocol.PresentationUpdate
import ru.nordadex.game.protocol.PublicNotice
import ru.nordadex.game.rules.CardSource
import ru.nordadex.game.rules.FeedbackSound
import ru.nordadex.game.rules.FeedbackVibration
import ru.nordadex.game.rules.GameFeedback
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.Yagi
import ru.nordadex.game.rules.YagiNames

internal class OnlineFeedback {
    /**
     * Session, phase and phase start of the last frame seen; an animation frame cues only when its
     * key differs from this.
     */
    private var phase: Triple<String, GamePhase, Long>? = null
    private var window: String? = null
    /**
     * Announcement frames waiting for their notice start time, keyed by session, round and notice
     * id; a later frame with the same key replaces the queued one but keeps its place in the
     * queue.
     */
    private val pending = linkedMapOf<Triple<String, Int, Int>, PresentationFrame>()
    /**
     * Keys already released by due, so a repeated announcement is not queued again.
     */
    private val emitted = linkedSetOf<Triple<String, Int, Int>>()
    /**
     * Session, round, player, title and subtitle of yagi announcements already voiced, so the same
     * yagi under another notice id plays once.
     */
    private val yagiEmitted = linkedSetOf<List<Any?>>()
    /**
     * Remaining seconds from the last timer check; a tick needs the count to drop below this.
     */
    private var second = 30

    fun reset() { resetTiming(); pending.clear(); emitted.clear(); yagiEmitted.clear() }

    /**
     * Clears only turn and phase tracking; queued announcements and both dedup sets survive.
     */
    fun resetTiming() { phase = null; window = null; second = 30 }

    /**
     * Returns only animation cues; announcements come out later through due.
     */
    fun ingest(update: PresentationUpdate, now: Long): List<GameFeedback> {
        update.announcements.forEach { frame ->
            val id = frame.visual.notice!!.id
            val key = Triple(frame.snapshot.sessionId, frame.snapshot.round, id)
            if (key !in emitted) pending[key] = frame
        }
        val animationCues = update.animations.mapNotNull { frame ->
            val key = Triple(frame.snapshot.sessionId, frame.snapshot.phase, frame.visual.phaseStartedAt)
            // phase advances on every animation frame, even one that is not live, so consecutive
            // frames of one phase cue at most once.
            val changed = key != phase
            phase = key
            if (changed && live(frame, now)) cue(
                frame.snapshot,
                frame.snapshot.activePlayerId == frame.snapshot.selfPlayerId,
                frame.visual.source == CardSource.HAND,
                now
            ) else null
        }
        // Records the current frame's key after the animations, so the next update's first
        // animation is compared with what is on screen now.
        phase = Triple(
            update.current.snapshot.sessionId,
            update.current.snapshot.phase,
            update.current.visual.phaseStartedAt
        )
        val decision = ownDecision(update.current.snapshot, now)
        // The window is seeded only when no animation is playing; seeding second with the current
        // remaining time stops timer from ticking for time already passed.
        if (update.animations.isEmpty() && decision != null && window != decision.turnId) {
            window = decision.turnId
            second = remainingSeconds(update.current.snapshot, now)
        }
        return animationCues
    }

    fun timer(view: PlayerSnapshot, now: Long): GameFeedback? {
        val decision = ownDecision(view, now) ?: return null
        val next = remainingSeconds(view, now)
        // A new turn only seeds the count, so its first check never ticks.
        if (window != decision.turnId) { window = decision.turnId; second = next; return null }
        // A tick sounds only when the count drops into a listed value: with second 16 and next 15
        // it cues, and a second call still at 15 does not.
        val cue = GameFeedback(FeedbackSound.TIMER).takeIf { next < second && next in setOf(15, 10, 5, 3, 2, 1) }
        second = next
        return cue
    }

    fun due(now: Long): List<GameFeedback> = buildList {
        val iterator = pending.iterator()
        while (iterator.hasNext()) {
            val (key, frame) = iterator.next()
            // Entries not yet due stay queued, and later entries are still checked because start
            // times need not be in order.
            if (now < frame.visual.noticeStartsAt) continue
            // Marked emitted before the yagi check, so a suppressed duplicate is not requeued
            // either.
            iterator.remove(); emitted += key
            val notice = frame.visual.notice!!
            if (notice.isYagiAnnouncement() && !yagiEmitted.add(
                    listOf(frame.snapshot.sessionId, frame.snapshot.round, notice.playerId, notice.title, notice.subtitle)
                )
            ) continue
            cue(
                frame.snapshot,
                notice.playerId == frame.snapshot.selfPlayerId,
                false,
                now,
                notice
            )?.let(::add)
        }
        // Linked sets keep insertion order, so first() drops the oldest key.
        while (emitted.size > 64) emitted.remove(emitted.first())
        while (yagiEmitted.size > 128) yagiEmitted.remove(yagiEmitted.first())
    }

    /** Picks the cue for a notice if one is given, otherwise for the snapshot's phase. */
    private fun cue(
        view: PlayerSnapshot,
        own: Boolean,
        hand: Boolean,
        now: Long,
        notice: PublicNotice? = null
    ): GameFeedback? {
        if (notice != null) {
            // For two titles the subtitle, passed through YagiNames.display, picks the sound
            // variant.
            val sound = when (notice.title) {
                "ТОНТОЙ-ЯГИ" -> FeedbackSound.TONTOI
                "ДВАЖДЫ" -> if (YagiNames.display(notice.subtitle) == "Годори") FeedbackSound.GODORI_TWICE else FeedbackSound.TWICE
                "ЯГИ" -> when (YagiNames.display(notice.subtitle)) {
                    Yagi.FAMILY_4.displayName -> FeedbackSound.CHOI
                    Yagi.FAMILY_10.displayName -> FeedbackSound.PUN
                    Yagi.FAMILY_12.displayName -> FeedbackSound.PI
                    "Огван" -> FeedbackSound.OGWAN
                    "Годори" -> FeedbackSound.GODORI
                    "Ёнджом-яги" -> FeedbackSound.YEONJOM
                    else -> null
                }
                "ПИ-ЯГИ" -> FeedbackSound.PI
                "ТРИЖДЫ" -> FeedbackSound.THRICE
                "Ухожу" -> FeedbackSound.TWENTY.takeIf { view.players.any { it.player.playerId == notice.playerId && it.shownForcedCardId != null } }
                else -> if (notice.title.startsWith("ПОПОЛНЕНИЕ")) FeedbackSound.CHIPS else null
            }
            return sound?.let {
                // Notice vibration is given only for the viewer's own notice, and only for the
                // listed sounds.
                val vibration = if (notice.playerId != view.selfPlayerId) null else when (it) {
                    FeedbackSound.TONTOI,
                    FeedbackSound.PUN,
                    FeedbackSound.CHOI,
                    FeedbackSound.PI,
                    FeedbackSound.THRICE -> FeedbackVibration.YAGI
                    FeedbackSound.TWENTY,
                    FeedbackSound.CHIPS -> FeedbackVibration.TWENTY
                    else -> null
                }
                GameFeedback(it, vibration)
            }
        }
        // Without a notice the sound follows the phase; turn-type phases sound only while
        // ownDecision finds a decision for the viewer at now.
        val sound = when (view.phase) {
            GamePhase.REVEAL -> FeedbackSound.REVEAL
            GamePhase.PLAY -> FeedbackSound.PLACE
            GamePhase.CAPTURE -> FeedbackSound.CAPTURE
            GamePhase.ORDER,
            GamePhase.DEAL,
            GamePhase.TABLE_DEAL -> FeedbackSound.DEAL
            GamePhase.ENTRY_PAYMENT,
            GamePhase.COLLECT,
            GamePhase.DISTRIBUTE -> FeedbackSound.CHIPS
            GamePhase.TURN,
            GamePhase.PARTICIPATION -> FeedbackSound.TURN.takeIf { ownDecision(view, now) != null }
            else -> null
        } ?: return null
        // Capture vibrates only for own moves, and a placement only when it is own and from the
        // hand; the turn cue always vibrates because it exists only for the viewer's decision.
        val vibration = when (sound) {
            FeedbackSound.CAPTURE -> FeedbackVibration.CAPTURE.takeIf { own }
            FeedbackSound.PLACE -> FeedbackVibration.PLAY.takeIf { own && hand }
            FeedbackSound.TURN -> FeedbackVibration.TURN
            else -> null
        }
        return GameFeedback(sound, vibration)
    }

    companion object {
        /**
         * A frame is live from its phase start until its duration elapses, and Long.MAX_VALUE
         * means no end: start 1000 with duration 500 is live at 1499 but not at 1500 or 999.
         */
        fun live(frame: PresentationFrame, now: Long): Boolean =
            now >= frame.visual.phaseStartedAt &&
                (frame.visual.phaseDurationMillis == Long.MAX_VALUE || now - frame.visual.phaseStartedAt < frame.visual.phaseDurationMillis)
    }
}
