/*
 * Groups table, captured and choice-pending cards; capturedFamily is the first captured card's
 * family, or null when nothing was captured.
 */
package ru.nordadex.game.rules

data class CardResolution(
    val tableCards: List<CardSpec>,
    val capturedCards: List<CardSpec> = emptyList(),
    val choiceRequired: List<CardSpec> = emptyList(),
) {
    val capturedFamily: Int? = capturedCards.firstOrNull()?.family
}
