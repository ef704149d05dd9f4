/*
 * Holds a tutorial prompt's id and text; family defaults to false and cards to empty.
 */
package ru.nordadex.game.ui

import ru.nordadex.game.rules.CardSpec

data class TutorialPrompt(
    val id: String,
    val title: String,
    val text: String,
    val family: Boolean = false,
    val cards: List<CardSpec> = emptyList(),
)
