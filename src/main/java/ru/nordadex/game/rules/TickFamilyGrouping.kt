package ru.nordadex.game.rules

/**
 * Lazy grouping by family; nothing is counted until an aggregation runs.
 */
class TickFamilyGrouping(
    private val groupingBy: Iterable<CardSpec>,
) : Grouping<CardSpec, Int> {
    override fun sourceIterator(): Iterator<CardSpec> = groupingBy.iterator()
    override fun keyOf(element: CardSpec): Int = element.family
}
