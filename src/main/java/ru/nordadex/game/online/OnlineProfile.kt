/*
 * Holds one player's saved server address, credential, name, confirmed identity and at most one
 * unconfirmed lobby or game command.
 */
package ru.nordadex.game.online

import ru.nordadex.game.protocol.GameCommand
import ru.nordadex.game.protocol.LobbyCommand
import ru.nordadex.game.protocol.PlayerIdentity

class OnlineProfile(
    val endpoint: String,
    val credential: String,
    val name: String,
    val identity: PlayerIdentity? = null,
    val pending: LobbyCommand? = null,
    val pendingGame: GameCommand? = null,
) {
    /**
     * Copies the profile with new values. The endpoint and credential always carry over.
     */
    fun with(
        identity: PlayerIdentity? = this.identity,
        pending: LobbyCommand? = this.pending,
        pendingGame: GameCommand? = this.pendingGame,
        name: String = this.name,
    ): OnlineProfile = OnlineProfile(endpoint, credential, name, identity, pending, pendingGame)

    /**
     * Keeps the credential and the other fields out of logs and string output.
     */
    override fun toString(): String = "OnlineProfile(private)"
}
