/*
 * Bundles a claim flag, an integer balance and achievement views.
 */
package ru.nordadex.game.protocol

data class AchievementSnapshot(
    val canClaim: Boolean,
    val balance: Int,
    val entries: List<AchievementView>,
)
