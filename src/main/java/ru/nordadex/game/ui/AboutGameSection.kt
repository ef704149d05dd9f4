/*
 * A titled text section, followed by captioned card groups, with none by default.
 */
package ru.nordadex.game.ui

data class AboutGameSection(
    val title: String,
    val body: String,
    val cardGroups: List<AboutCardGroup> = emptyList(),
)
