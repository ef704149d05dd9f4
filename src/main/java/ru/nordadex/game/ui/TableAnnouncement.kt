package ru.nordadex.game.ui

import ru.nordadex.game.rules.CardSpec

/**
 * A table banner. The card stays null unless one is passed, and wealth stays false.
 */
internal data class TableAnnouncement(
    val id: Int,
    val title: String,
    val subtitle: String,
    val wealth: Boolean = false,
    val card: CardSpec? = null,
)
