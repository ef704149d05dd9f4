/*
 * Reply to one lobby action, keyed by its action id; it counts as accepted only when error is
 * null.
 */
package ru.nordadex.game.protocol

data class LobbyReceipt(
    val actionId: String,
    val revision: Long,
    val error: LobbyError? = null,
    val roomId: String? = null,
    val code: String? = null,
    val sessionId: String? = null
) {
    val accepted: Boolean get() = error == null
}
