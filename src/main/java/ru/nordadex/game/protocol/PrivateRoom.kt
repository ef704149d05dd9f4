/*
 * Describes a private room with its members, bots and optional session, and answers whether it can
 * start and who is waiting for a seat.
 */
package ru.nordadex.game.protocol

data class PrivateRoom(
    val roomId: String,
    val code: String,
    val members: List<LobbyMember>,
    val sessionId: String? = null,
    val bots: List<PlayerIdentity> = emptyList(),
    val visibility: RoomVisibility = RoomVisibility.CLOSED
) {
    /**
     * True only when no session exists, there are one to eight members, and every member is ready.
     */
    val readyForStart: Boolean
        get() = sessionId == null && members.size in 1..8 && members.all { it.ready }

    fun waiting(playerId: String): Boolean =
        members.any { it.identity.playerId == playerId && it.waitingForSeat }
}
