package ru.nordadex.game.rules

/**
 * Lazy family grouping of cards; each aggregation call starts a fresh iterator.
 */
class ValidDealSecondFamilyGrouping(
    private val groupingBy: Iterable<CardSpec>,
) : Grouping<CardSpec, Int> {
    override fun sourceIterator(): Iterator<CardSpec> = groupingBy.iterator()
    override fun keyOf(element: CardSpec): Int = element.family
}
