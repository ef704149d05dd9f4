package ru.nordadex.game.rules

/**
 * Groups cards by family; the source iterable is re-read on every aggregation.
 */
class ValidDealFamilyGrouping(
    private val groupingBy: Iterable<CardSpec>,
) : Grouping<CardSpec, Int> {
    override fun sourceIterator(): Iterator<CardSpec> = groupingBy.iterator()
    override fun keyOf(element: CardSpec): Int = element.family
}
