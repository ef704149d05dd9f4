/*
 * Defines the closed set of payloads a player command can carry; because the interface is sealed,
 * a `when` over CommandBody can be exhaustive.
 */
package ru.nordadex.game.protocol

sealed interface CommandBody {
    data object RequestTopUp : CommandBody
    data class Participate(val play: Boolean) : CommandBody
    data class PlayCard(val cardId: String) : CommandBody
    data class ChooseCapture(val tableCardId: String) : CommandBody
    data object ProposeReseat : CommandBody
    data class VoteReseat(val ballotId: String, val agree: Boolean) : CommandBody
    data object LeaveSession : CommandBody
    data object ReturnToGame : CommandBody
}
