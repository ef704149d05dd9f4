/*
 * Describes one achievement: display text, special flag, card ids, Long progress, tiers.
 */
package ru.nordadex.game.protocol

data class AchievementView(
    val id: String,
    val title: String,
    val description: String,
    val special: Boolean,
    val artCardIds: List<String>,
    val progress: Long,
    val tiers: List<AchievementTierView>,
)
