/*
 * Lists open room summaries together with a revision number for the whole directory.
 */
package ru.nordadex.game.protocol

data class OpenRoomDirectory(
    val revision: Long,
    val rooms: List<OpenRoomSummary>,
)
