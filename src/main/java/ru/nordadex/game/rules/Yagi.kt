/*
 * Lists the yagi combinations, each with a payment taken from every opponent and a display label.
 */
package ru.nordadex.game.rules

enum class Yagi(
    val paymentPointsFromEachOpponent: Int,
    val displayName: String,
    val isRibbonSet: Boolean = false,
) {
    FAMILY_4(20, "Чой-яги — ирис, камыш"),
    FAMILY_10(20, "Пуй-Яги — октябрь, клён"),
    FAMILY_12(30, "Пи-яги — декабрь, дождь"),
    /**
     * Only the three ribbon sets set isRibbonSet to true; the family entries keep the false
     * default.
     */
    RED_POETRY_RIBBONS(30, "Красные полоски с надписями", isRibbonSet = true),
    BLUE_RIBBONS(30, "Синие полоски с надписями", isRibbonSet = true),
    PLAIN_RIBBONS(30, "Красные полоски без надписей", isRibbonSet = true),
}
