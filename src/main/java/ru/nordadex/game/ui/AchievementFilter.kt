/*
 * The achievement list filter options, each with its Russian display label.
 */
package ru.nordadex.game.ui

internal enum class AchievementFilter(val label: String) {
    ALL("Все"),
    CLAIMABLE("Можно получить"),
    ORDINARY("Обычные"),
    SPECIAL("Особые"),
}
