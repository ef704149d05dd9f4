/*
 * Turns presentation updates into one caption for the table, limited to the current session and
 * round. ingest drops stale queued frames, refreshes the Играю/Ухожу participation frame and
 * queues unseen notices. visible gives participation priority inside its server time window.
 * Otherwise it shows queued notices in order, each no earlier than its server start time, for 3.5
 * seconds of monotonic time. activeFrame exposes the frame behind the caption being shown.
 */
package ru.nordadex.game.online

import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.protocol.PresentationUpdate
import ru.nordadex.game.protocol.PublicNotice
import ru.nordadex.game.rules.YagiNames

/**
 * Deduplication key; for most notices the subtitle also carries the notice id.
 */
private data class OnlineYagiNoticeKey(
    val session: String,
    val round: Int,
    val player: String,
    val title: String,
    val subtitle: String,
)

/** Queues public table notices of the current round and picks the text to show. */
class OnlineYagiNotices {
    private val seen = linkedSetOf<OnlineYagiNoticeKey>()
    private val pending = ArrayDeque<PresentationFrame>()
    private var text: String? = null
    private var until = 0L
    private var participation: PresentationFrame? = null
    var activeFrame: PresentationFrame? = null
        private set

    fun ingest(update: PresentationUpdate, serverNow: Long = Long.MAX_VALUE) {
        val table = update.current.snapshot
        // Once the table moves to another session or round, frames queued for the old one are
        // discarded.
        pending.removeAll { it.snapshot.sessionId != table.sessionId || it.snapshot.round != table.round }
        if (activeFrame?.let { it.snapshot.sessionId != table.sessionId || it.snapshot.round != table.round } == true) {
            activeFrame = null
            text = null
        }
        updateParticipation(update.current)
        // With the default serverNow no deadline can exceed it, so only announcements are
        // considered.
        val liveOutcome = update.current.takeIf { it.visual.noticeDeadline > serverNow }
        (update.announcements + listOfNotNull(liveOutcome)).forEach { frame ->
            val notice = frame.visual.notice ?: return@forEach
            // Participation notices are handled apart, and "Двадцатка" is never queued.
            if (isParticipation(notice) || notice.title == "Двадцатка") return@forEach
            if (frame.snapshot.sessionId != table.sessionId || frame.snapshot.round != table.round) return@forEach
            // Yagi announcements are keyed without the id, so a repeat in the same round shows
            // once; other notices with distinct ids each queue.
            val subtitle = if (notice.isYagiAnnouncement()) notice.subtitle else "${notice.id}:${notice.subtitle}"
            if (seen.add(OnlineYagiNoticeKey(frame.snapshot.sessionId, frame.snapshot.round, notice.playerId, notice.title, subtitle))) {
                pending += frame
            }
        }
        while (seen.size > 128) seen.remove(seen.first())
    }

    private fun updateParticipation(frame: PresentationFrame) {
        val notice = frame.visual.notice
        // Recomputed on every ingest from the current frame; an active participation clears any
        // caption so it takes over.
        participation = notice?.takeIf(::isParticipation)?.let { frame }
        if (participation != null) {
            activeFrame = null
            text = null
        } else if (activeFrame?.visual?.notice?.let(::isParticipation) == true) {
            activeFrame = null
            text = null
        }
    }

    fun visible(monotonicNow: Long, serverNow: Long): String? {
        participation?.let { hold ->
            val noticeStart = hold.visual.noticeStartsAt
            // The window is start ≤ serverNow < deadline: with start 100 and deadline 200, 150
            // shows the caption and 200 releases the hold.
            if (serverNow < hold.visual.noticeDeadline && noticeStart <= serverNow) {
                activeFrame = hold
                val notice = requireNotNull(hold.visual.notice)
                val player = hold.snapshot.players.firstOrNull { it.player.playerId == notice.playerId }?.player?.name
                return "${player ?: ""} · ${if (notice.title == "Ухожу") "Пропускаю кон" else notice.title}"
            }
            activeFrame = null
            // Before its start the hold returns nothing, which also blocks the queue.
            if (serverNow < hold.visual.noticeStartsAt) return null
            participation = null
        }
        if (text != null && monotonicNow < until) return text
        text = null
        activeFrame = null
        val next = pending.firstOrNull() ?: return null
        // A head frame that is not yet due blocks every later frame.
        if (serverNow < next.visual.noticeStartsAt) return null
        pending.removeFirst()
        val notice = requireNotNull(next.visual.notice)
        activeFrame = next
        val player = next.snapshot.players.firstOrNull { it.player.playerId == notice.playerId }?.player?.name
        // Blank parts are filtered out, so a missing player leaves no empty segment.
        text = listOf(player ?: "", YagiNames.display(notice.title), YagiNames.display(notice.subtitle))
            .filter(String::isNotBlank)
            .joinToString(" · ")
        until = monotonicNow + 3500L
        return text
    }

    private fun isParticipation(notice: PublicNotice) =
        notice.title == "Играю" || notice.title == "Ухожу"
}

internal fun PublicNotice.isYagiAnnouncement(): Boolean =
    title in setOf("ЯГИ", "ПИ-ЯГИ", "ТОНТОЙ-ЯГИ", "ДВАЖДЫ", "ТРИЖДЫ")
