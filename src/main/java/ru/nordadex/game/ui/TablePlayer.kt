/*
 * Pairs a player name with a human flag that defaults to false.
 */
package ru.nordadex.game.ui

data class TablePlayer(
    val name: String,
    val isHuman: Boolean = false,
)
