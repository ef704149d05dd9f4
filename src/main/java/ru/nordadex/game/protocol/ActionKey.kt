/*
 * Pairs a player id with an action id; equality compares both.
 */
package ru.nordadex.game.protocol

data class ActionKey(val playerId: String, val actionId: String)
