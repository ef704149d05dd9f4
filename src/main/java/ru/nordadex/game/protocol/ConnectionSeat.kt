/*
 * Records when a seat was last seen, an optional loss time and a next-round flag.
 */
package ru.nordadex.game.protocol

data class ConnectionSeat(
    val lastSeenAt: Long,
    val lostAt: Long? = null,
    val waitsForNextRound: Boolean = false
)
