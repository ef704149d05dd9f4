package ru.nordadex.game.rules

/**
 * Groups cards by family lazily, so the source must be iterable more than once.
 */
class FullFamilyInHandFamilyGrouping(
    private val groupingBy: Iterable<CardSpec>,
) : Grouping<CardSpec, Int> {
    override fun sourceIterator(): Iterator<CardSpec> = groupingBy.iterator()
    override fun keyOf(element: CardSpec): Int = element.family
}
