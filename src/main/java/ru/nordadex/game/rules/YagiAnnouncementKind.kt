/*
 * Enumerates the four kinds of announcement that a YagiAnnouncement can carry.
 */
package ru.nordadex.game.rules

enum class YagiAnnouncementKind {
    TWICE,
    THRICE,
    YAGI,
    BLACK_CASH,
}
