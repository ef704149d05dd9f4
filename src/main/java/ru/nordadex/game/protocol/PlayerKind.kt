/*
 * Two constants distinguishing human players from bots.
 */
package ru.nordadex.game.protocol

enum class PlayerKind { HUMAN, BOT }
