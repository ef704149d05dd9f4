/*
 * Pairs one lobby request with its action id and an optional room id.
 */
package ru.nordadex.game.protocol

data class LobbyCommand(
    val actionId: String,
    val body: LobbyBody,
    val roomId: String? = null
)
