/*
 * Pairs an achievement id with an integer tier target value.
 */
package ru.nordadex.game.protocol

data class AchievementClaim(
    val achievementId: String,
    val target: Int,
)
