/*
 * Acknowledges one action at a session revision; it counts as accepted only when error is null.
 */
package ru.nordadex.game.protocol

data class CommandReceipt(
    val sessionId: String,
    val actionId: String,
    val revision: Long,
    val error: CommandError? = null,
) {
    val accepted: Boolean get() = error == null
}
