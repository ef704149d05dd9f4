package ru.nordadex.game.online

import ru.nordadex.game.protocol.CommandError

/**
 * The server handled a game command and refused it on game grounds; the message is the text shown
 * to the player.
 */
class ConfirmedGameRejection(val error: CommandError) : Exception(gameError(error))
