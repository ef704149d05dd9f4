/*
 * Pairs an announcement kind with an optional yagi or combination, both null by default.
 */
package ru.nordadex.game.rules

data class YagiAnnouncement(
    val kind: YagiAnnouncementKind,
    val yagi: Yagi? = null,
    val combination: AdditionalCombination? = null,
)
