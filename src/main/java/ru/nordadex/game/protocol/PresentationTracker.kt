/*
 * Advances the frame a client shows by one feed. A first call needs a reset feed. Later feeds must
 * keep the same session and player. Stale feeds leave the frame unchanged and reset feeds replace
 * it. Otherwise the changes must continue the revision without gaps up to the latest frame.
 */
package ru.nordadex.game.protocol

object PresentationTracker {
    fun consume(current: PresentationFrame?, feed: PresentationFeed): PresentationUpdate {
        if (current == null) {
            require(feed.reset)
            return PresentationUpdate(feed.latest, emptyList())
        }
        require(
            current.snapshot.sessionId == feed.latest.snapshot.sessionId &&
                current.snapshot.selfPlayerId == feed.latest.snapshot.selfPlayerId
        )
        if (feed.latest.snapshot.revision <= current.snapshot.revision) {
            return PresentationUpdate(current, emptyList())
        }
        if (feed.reset) return PresentationUpdate(feed.latest, emptyList())
        // Example: current 5, changes 4 to 7, latest 7 gives fresh 6 and 7; if 6 were missing, the
        // loop check would fail.
        val fresh = feed.changes.filter { it.snapshot.revision > current.snapshot.revision }
        // New frames must continue the current revision without gaps
        var revision = current.snapshot.revision
        fresh.forEach {
            // addExact throws on overflow instead of wrapping.
            require(it.snapshot.revision == Math.addExact(revision, 1))
            revision = it.snapshot.revision
        }
        require(revision == feed.latest.snapshot.revision)
        // A notice is identified by its round and id; the one already shown is skipped
        val seen = current.visual.notice?.let { current.snapshot.round to it.id }
        val announcements = fresh
            .filter { frame ->
                val notice = frame.visual.notice
                notice != null && (frame.snapshot.round to notice.id) != seen
            }
            .distinctBy { requireNotNull(it.visual.notice).let { notice -> it.snapshot.round to notice.id } }
        return PresentationUpdate(feed.latest, fresh, announcements)
    }
}
