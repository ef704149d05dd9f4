/*
 * Keeps an in-memory quick-chat bubble and last-send time per session and player pair. Each
 * exchange first expires bubbles older than LIFETIME_MILLIS and cooldowns older than
 * COOLDOWN_MILLIS. It then stores the actor's new phrase, if any, and returns the session's live
 * bubbles for current members.
 */
package ru.nordadex.game.protocol

class QuickChatRelay {
    private val bubbles = mutableMapOf<Pair<String, String>, ChatBubble>()
    private val lastSent = mutableMapOf<Pair<String, String>, Long>()

    fun exchange(
        sessionId: String,
        actor: String,
        members: Set<String>,
        phrase: QuickChatPhrase?,
        now: Long,
    ): ChatFeed {
        require(actor in members && now >= 0)
        bubbles.entries.removeIf { now - it.value.sentAt >= LIFETIME_MILLIS }
        lastSent.entries.removeIf { now - it.value >= COOLDOWN_MILLIS }
        val key = sessionId to actor
        phrase?.let {
            // With a send at 0, a new phrase at 9_999 fails, and at 10_000 the entry has already
            // expired.
            require(lastSent[key]?.let { previous -> now - previous >= COOLDOWN_MILLIS } ?: true)
            // Only one bubble is kept per player, so a new phrase replaces the old one.
            bubbles[key] = ChatBubble(actor, it, now); lastSent[key] = now
        }
        return ChatFeed(sessionId, now, bubbles.filter { it.key.first == sessionId && it.key.second in members }.values.toList())
    }

    companion object {
        const val LIFETIME_MILLIS = 4_000L
        const val COOLDOWN_MILLIS = 10_000L
    }
}
