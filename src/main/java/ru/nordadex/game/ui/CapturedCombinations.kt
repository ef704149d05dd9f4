package ru.nordadex.game.ui

import ru.nordadex.game.rules.AdditionalCombinations
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.YagiDetector

/**
 * Возвращает названия комбинаций (яку и дополнительных), найденных среди забранных карт.
 */
fun capturedCombinationNames(cards: Collection<CardSpec>): List<String> = buildList {
    // Order sets the list: yagi names first, then the black-cash entry, then additional
    // combinations; each yagi adds its own entry.
    YagiDetector.detect(cards).forEach { add(shortYagiName(it)) }
    if (YagiDetector.hasBlackCash(cards)) add("Тон-той яги")
    AdditionalCombinations.detect(cards).forEach { add(it.displayName) }
}
