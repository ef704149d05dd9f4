package ru.nordadex.game.online

import ru.nordadex.game.protocol.LobbyCommand
import ru.nordadex.game.protocol.LobbyReceipt
import ru.nordadex.game.protocol.LobbySnapshot
import ru.nordadex.game.protocol.OpenRoomDirectory
import ru.nordadex.game.protocol.PlayerIdentity

/**
 * The lobby side of the server as OnlineSession uses it; every call is a blocking round trip.
 */
interface LobbyGateway {
    fun register(name: String): PlayerIdentity
    fun identity(): PlayerIdentity
    fun snapshot(): LobbySnapshot
    fun openRooms(): OpenRoomDirectory
    fun send(command: LobbyCommand): LobbyReceipt
}
