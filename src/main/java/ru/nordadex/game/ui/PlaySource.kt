package ru.nordadex.game.ui

/**
 * Where a played card is taken from: the hand or the deck.
 */
private enum class PlaySource { HAND, DECK }
