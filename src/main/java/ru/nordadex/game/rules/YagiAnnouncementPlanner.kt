/*
 * Works out which announcements a move earns by comparing the player's captured cards before and
 * after it, and picks the card that stands for an announcement. afterCapture asks YagiDetector and
 * AdditionalCombinations about both snapshots and adds announcements in a fixed order: three-birds
 * pair, completed combinations, two-ribbon pairs, ribbon-set yagi, other yagi, then black cash.
 * representativeCard first tries additional combinations, then falls back to yagi families.
 */
package ru.nordadex.game.rules

/** Builds announcements from capture snapshots before/after the move. */
object YagiAnnouncementPlanner {
    /**
     * Selects the captured card that represents the announced combination or yagi.
     * It is the highest-point card of the set; ties use the lower family, then the position from top.
     */
    fun representativeCard(
        title: String,
        subtitle: String,
        captured: Collection<CardSpec>,
    ): CardSpec? {
        // A combination whose display name matches returns right away, giving null if none of its
        // cards were captured.
        AdditionalCombinations.all.find { it.displayName == subtitle }?.let { combination ->
            return captured.filter { it.id in combination.cardIds }.sortedWith(
                compareByDescending<CardSpec> { it.points }
                    .thenBy { it.family }
                    .thenBy { it.positionFromTop },
            ).firstOrNull()
        }
        // The subtitle goes through YagiNames.display before it is compared with yagi display
        // names.
        val yagi = Yagi.entries.find { it.displayName == YagiNames.display(subtitle) }
        val families = when (yagi) {
            Yagi.FAMILY_4 -> setOf(4)
            Yagi.FAMILY_10 -> setOf(10)
            Yagi.FAMILY_12 -> setOf(12)
            Yagi.RED_POETRY_RIBBONS -> setOf(1, 2, 3)
            Yagi.PLAIN_RIBBONS -> setOf(4, 5, 6)
            Yagi.BLUE_RIBBONS -> setOf(7, 9, 10)
            // With no matching yagi, only this exact title maps to family 11; any other title
            // gives an empty set and so a null result.
            null -> if (title == "ТОНТОЙ-ЯГИ") setOf(11) else emptySet()
        }
        return captured.filter {
            // For ribbon-set yagi only cards at positionFromTop 2 count; a null yagi skips this
            // check.
            it.family in families && (yagi?.isRibbonSet != true || it.positionFromTop == 2)
        }.sortedWith(
            compareByDescending<CardSpec> { it.points }
                .thenBy { it.family }
                .thenBy { it.positionFromTop },
        ).firstOrNull()
    }

    fun afterCapture(
        beforeCapture: Collection<CardSpec>,
        afterCapture: Collection<CardSpec>,
        opponentsCaptured: Collection<CardSpec> = emptyList(),
    ): List<YagiAnnouncement> {
        val twoRibbons = YagiDetector.newlyReachedTwoRibbons(beforeCapture, afterCapture, opponentsCaptured)
        // The difference keeps only yagi that were not already detected before the move.
        val newYagi = YagiDetector.detect(afterCapture) - YagiDetector.detect(beforeCapture)
        val result = mutableListOf<YagiAnnouncement>()

        val birds = AdditionalCombinations.threeBirds
        // Ids are deduplicated first, so repeated cards cannot inflate the count.
        val beforeBirds = beforeCapture.map(CardSpec::id).toSet().count(birds.cardIds::contains)
        val afterBirds = afterCapture.map(CardSpec::id).toSet().count(birds.cardIds::contains)
        // This fires only when the count rises to exactly 2 and the opponent holds no bird: 1 to 2
        // fires, but 1 to 3 does not.
        if (beforeBirds < 2 && afterBirds == 2 && opponentsCaptured.none { it.id in birds.cardIds }) {
            result += YagiAnnouncement(YagiAnnouncementKind.TWICE, combination = birds)
        }
        for (combination in AdditionalCombinations.all.filter {
            !it.isComplete(beforeCapture) && it.isComplete(afterCapture)
        }) {
            result += YagiAnnouncement(YagiAnnouncementKind.YAGI, combination = combination)
        }
        for (yagi in Yagi.entries.filter(twoRibbons::contains)) {
            result += YagiAnnouncement(YagiAnnouncementKind.TWICE, yagi)
        }
        // Ribbon-set yagi are announced as THRICE, and the others as YAGI below.
        for (yagi in Yagi.entries.filter { it in newYagi && it.isRibbonSet }) {
            result += YagiAnnouncement(YagiAnnouncementKind.THRICE, yagi)
        }
        for (yagi in Yagi.entries.filter { it in newYagi && !it.isRibbonSet }) {
            result += YagiAnnouncement(YagiAnnouncementKind.YAGI, yagi)
        }
        // Black cash is announced only on the move where it first appears.
        if (!YagiDetector.hasBlackCash(beforeCapture) && YagiDetector.hasBlackCash(afterCapture)) {
            result += YagiAnnouncement(YagiAnnouncementKind.BLACK_CASH)
        }
        return result
    }
}
