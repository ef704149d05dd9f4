/*
 * Holds one tier's target, its reward, and a claimed flag.
 */
package ru.nordadex.game.protocol

data class AchievementTierView(
    val target: Int,
    val reward: Int,
    val claimed: Boolean,
)
