/*
 * A room member's identity and ready flag; waitingForSeat defaults to false.
 */
package ru.nordadex.game.protocol

data class LobbyMember(
    val identity: PlayerIdentity,
    val ready: Boolean,
    val waitingForSeat: Boolean = false
)
