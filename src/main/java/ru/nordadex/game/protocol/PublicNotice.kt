package ru.nordadex.game.protocol

/**
 * Notice for one player, with an id, title, subtitle and wealth flag.
 */
data class PublicNotice(
    val id: Int,
    val playerId: String,
    val title: String,
    val subtitle: String,
    val wealth: Boolean
)
