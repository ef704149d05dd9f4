/*
 * A caption paired with the cards listed under it.
 */
package ru.nordadex.game.ui

import ru.nordadex.game.rules.CardSpec

data class AboutCardGroup(
    val caption: String,
    val cards: List<CardSpec>,
)
