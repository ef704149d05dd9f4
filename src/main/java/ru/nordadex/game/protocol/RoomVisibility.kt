/*
 * Two-state flag for whether a room is closed or open.
 */
package ru.nordadex.game.protocol

enum class RoomVisibility { CLOSED, OPEN }
