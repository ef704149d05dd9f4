package ru.nordadex.game.ui

import ru.nordadex.game.rules.CardSpec

/**
 * Private to this file, so only code in this file can build one. The card stays null unless one is
 * passed, and wealth stays false.
 */
private data class TableAnnouncement(
    val id: Int,
    val title: String,
    val subtitle: String,
    val wealth: Boolean = false,
    val card: CardSpec? = null,
)
