package ru.nordadex.game.online

import ru.nordadex.game.protocol.CommandReceipt
import ru.nordadex.game.protocol.GameCommand
import ru.nordadex.game.protocol.PlayerSnapshot
import ru.nordadex.game.protocol.PresentationCursor
import ru.nordadex.game.protocol.PresentationFeed

/**
 * The game side of the server as OnlineGameSession uses it; every call is a blocking round trip.
 */
interface GameGateway {
    fun sendGame(command: GameCommand): CommandReceipt
    fun heartbeat()
    fun events(cursor: PresentationCursor): PresentationFeed
    fun gameSnapshot(): PlayerSnapshot
}
