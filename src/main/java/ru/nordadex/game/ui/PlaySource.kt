/*
 * Says whether a play came from the hand or the deck.
 */
package ru.nordadex.game.ui

internal enum class PlaySource { HAND, DECK }
