/*
 * Seat states; only HUMAN_ACTIVE receives cards in the next round.
 */
package ru.nordadex.game.rules

enum class SeatStatus {
    HUMAN_ACTIVE,
    BOT_FINISHING_ROUND,
    RESERVED_FOR_RECONNECT,
    REMOVED
}
