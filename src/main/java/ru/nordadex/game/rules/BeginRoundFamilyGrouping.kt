package ru.nordadex.game.rules

/**
 * Groups cards by family as a lazy Kotlin Grouping; the source is iterated again on every
 * aggregation.
 */
class BeginRoundFamilyGrouping(
    private val groupingBy: Iterable<CardSpec>,
) : Grouping<CardSpec, Int> {
    override fun sourceIterator(): Iterator<CardSpec> = groupingBy.iterator()
    override fun keyOf(element: CardSpec): Int = element.family
}
