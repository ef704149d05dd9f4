package ru.nordadex.game.online

import ru.nordadex.game.protocol.PublicNotice

/**
 * Matches the whole title exactly and case-sensitively, so a title with extra text or other casing
 * is not treated as an announcement.
 */
internal fun PublicNotice.isYagiAnnouncement(): Boolean =
    title in setOf("ЯГИ", "ПИ-ЯГИ", "ТОНТОЙ-ЯГИ", "ДВАЖДЫ", "ТРИЖДЫ")
