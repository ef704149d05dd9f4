package ru.nordadex.game.rules

/**
 * Lazy Kotlin Grouping of cards by family; each eachCount or fold call iterates the source again.
 */
class DecideParticipationFamilyGrouping(
    private val groupingBy: Iterable<CardSpec>,
) : Grouping<CardSpec, Int> {
    override fun sourceIterator(): Iterator<CardSpec> = groupingBy.iterator()
    override fun keyOf(element: CardSpec): Int = element.family
}
