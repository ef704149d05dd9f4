/*
 * Holds one client request, whose session, action id and turn id GameCommandProcessor checks
 * before the body is applied.
 */
package ru.nordadex.game.protocol

data class GameCommand(
    val sessionId: String,
    val actionId: String,
    val turnId: String?,
    val body: CommandBody,
    val protocolVersion: Int = GAME_PROTOCOL_VERSION
)
