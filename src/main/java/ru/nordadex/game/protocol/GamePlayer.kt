/*
 * A session member whose kind defaults to HUMAN, the only kind allowed to send commands.
 */
package ru.nordadex.game.protocol

data class GamePlayer(
    val playerId: String,
    val name: String,
    val kind: PlayerKind = PlayerKind.HUMAN
) {
    init {
        require(playerId.isNotBlank())
    }
}
