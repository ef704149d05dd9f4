/*
 * Reasons a lobby action is refused, reported through a receipt's error field.
 */
package ru.nordadex.game.protocol

enum class LobbyError {
    ACTION_ID_REUSED,
    ALREADY_IN_ROOM,
    ROOM_NOT_FOUND,
    ROOM_FULL,
    NOT_IN_ROOM,
    STALE_ROOM,
    GAME_IN_PROGRESS
}
