package ru.nordadex.game.protocol

/**
 * Pairs a player id with a card id that may be null.
 */
data class PublicOrderCard(
    val playerId: String,
    val cardId: String?
)
