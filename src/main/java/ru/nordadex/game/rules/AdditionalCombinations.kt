/*
 * Lists the three bonus sets and reports which of them a collection of captured cards completes,
 * keeping the order of all.
 */
package ru.nordadex.game.rules

object AdditionalCombinations {
    val fiveTwenties = AdditionalCombination(
        "five-twenties",
        "Огван",
        setOf("1-1", "3-1", "8-1", "11-1", "12-1"),
        10,
    )

    val threeBirds = AdditionalCombination(
        "three-birds",
        "Годори",
        setOf("2-1", "5-1", "8-2"),
        6,
    )

    val tenBlanks = AdditionalCombination(
        "ten-blanks",
        "Ёнджом-яги",
        HatoDeck.cards.filter { it.points == 0 }.map { it.id }.toSet(),
        6,
        minimumCardCount = 10,
        cardPointValue = 0,
    )

    val all = listOf(fiveTwenties, threeBirds, tenBlanks)

    fun detect(capturedCards: Collection<CardSpec>): List<AdditionalCombination> = all.filter { it.isComplete(capturedCards) }
}
