package ru.nordadex.game.protocol

/**
 * Pairs a numbered table place with a card id that may be null.
 */
data class PublicTableCard(
    val place: Int,
    val cardId: String?
)
