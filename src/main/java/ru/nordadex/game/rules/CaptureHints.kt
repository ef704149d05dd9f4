/*
 * Picks hand and table cards that share a family for highlighting; handIds builds on tableIds, so
 * both are empty whenever the turn and time check in tableIds fails.
 */
package ru.nordadex.game.rules

object CaptureHints {
    fun handIds(hand: List<CardSpec>, table: List<CardSpec>, ownTurn: Boolean, now: Long, deadline: Long): Set<String> {
        val target = tableIds(hand, table, ownTurn, now, deadline)
        val families = table.filter { it.id in target }.map { it.family }.toSet()
        return hand.filter { it.family in families }.map { it.id }.toSet()
    }

    fun tableIds(hand: List<CardSpec>, table: List<CardSpec>, ownTurn: Boolean, now: Long, deadline: Long): Set<String> {
        // Hints appear only during the last 15 seconds of the player's own turn.
        if (!ownTurn || deadline <= now || deadline - now > 15_000) return emptySet()
        val families = hand.map { it.family }.toSet()
        return table.filter { it.family in families }.map { it.id }.toSet()
    }
}
