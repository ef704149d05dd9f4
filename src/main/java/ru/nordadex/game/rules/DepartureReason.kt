/*
 * Distinguishes a participant leaving on purpose from a lost connection.
 */
package ru.nordadex.game.rules

enum class DepartureReason {
    EXPLICIT_LEAVE,
    CONNECTION_LOST,
}
