/*
 * Declares four room-entry constants, visible only inside this module.
 */
package ru.nordadex.game.online

internal enum class RoomEntry {
    CHOOSE,
    CREATE,
    DIRECTORY,
    CODE,
}
