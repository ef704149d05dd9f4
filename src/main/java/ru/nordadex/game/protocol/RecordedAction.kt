/*
 * Holds a GameCommand together with a CommandReceipt as one value.
 */
package ru.nordadex.game.protocol

data class RecordedAction(val command: GameCommand, val receipt: CommandReceipt)
