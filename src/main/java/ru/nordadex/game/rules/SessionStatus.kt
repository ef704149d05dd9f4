/*
 * Status chosen by participant count; the session ends below five participants.
 */
package ru.nordadex.game.rules

enum class SessionStatus {
    ACTIVE,
    ENDED_NOT_ENOUGH_PLAYERS
}
