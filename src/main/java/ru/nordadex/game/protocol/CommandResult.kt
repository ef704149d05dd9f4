/*
 * Pairs the session state after a command with its receipt; replayed defaults to false.
 */
package ru.nordadex.game.protocol

data class CommandResult<out T>(
    val session: CommandSession<T>,
    val receipt: CommandReceipt,
    val replayed: Boolean = false,
)
