package ru.nordadex.game.protocol

/**
 * Bots are not subtracted from available seats, so available counts humans and waiting entrants
 * only; it can go negative above eight.
 */
data class OpenRoomSummary(
    val roomId: String,
    val name: String,
    val humans: Int,
    val waiting: Int,
    val bots: Int,
    val playing: Boolean,
) {
    // Seats still free for humans in a room of eight
    val available: Int
        get() = 8 - humans - waiting
}
