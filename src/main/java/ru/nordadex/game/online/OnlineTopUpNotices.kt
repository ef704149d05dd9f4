/*
 * Turns top-up announcements from presentation updates into player messages and shows them one at
 * a time. ingest keeps only notices whose title starts with the top-up prefix and queues each
 * session, round and id key once. visible takes the next queued message once the current one has
 * shown for five seconds.
 */
package ru.nordadex.game.online

import ru.nordadex.game.protocol.PresentationUpdate

class OnlineTopUpNotices {
    private val seen = linkedSetOf<Triple<String, Int, Int>>()
    private val pending = ArrayDeque<String>()
    private var text: String? = null
    private var until = 0L

    fun ingest(update: PresentationUpdate) {
        update.announcements.forEach { frame ->
            val notice = frame.visual.notice ?: return@forEach
            if (!notice.title.startsWith("ПОПОЛНЕНИЕ")) return@forEach
            if (seen.add(Triple(frame.snapshot.sessionId, frame.snapshot.round, notice.id))) {
                // The key is already recorded, so a notice whose player is missing from the
                // snapshot is dropped for good.
                val player = frame.snapshot.players.firstOrNull { it.player.playerId == notice.playerId }?.player?.name ?: return@forEach
                pending += "$player пополнил бубышки на 20"
            }
        }
        // The linked set keeps insertion order, so the oldest keys go first.
        while (seen.size > 64) seen.remove(seen.first())
    }

    fun visible(now: Long): String? {
        if (text == null || now >= until) {
            text = pending.removeFirstOrNull()
            until = now + 5000
        }
        return text
    }
}
