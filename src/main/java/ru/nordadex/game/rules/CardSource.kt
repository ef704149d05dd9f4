/*
 * Marks whether a card is taken from a hand or the deck.
 */
package ru.nordadex.game.rules

enum class CardSource { HAND, DECK }
