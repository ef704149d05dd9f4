/*
 * Value type holding a player's id and name; equality compares both.
 */
package ru.nordadex.game.protocol

data class PlayerIdentity(val playerId: String, val name: String)
