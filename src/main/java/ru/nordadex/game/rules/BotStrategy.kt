/*
 * Decides how a card-game bot acts: whether to join a round, which hand card to play and which
 * table card to take when several match. Participation mixes a draw-odds penalty estimate with
 * hand strength, then blends it toward a fixed 0.55 as difficulty drops. Card choice scores each
 * candidate by simulating the play through InitialYagiPreparation and TableCardResolver and
 * valuing the capture with captureValue. On PRO, feedRisk subtracts for cards that would help an
 * opponent toward a yagi and filters candidates before scoring.
 */
package ru.nordadex.game.rules

import kotlin.random.Random

object BotStrategy {
    /**
     * Families counted as yagi progress both for the bot and, through feedRisk, as a danger when
     * an opponent could collect them.
     */
    private val familyYagi = setOf(4, 10, 11, 12)
    /**
     * Three three-card id groups; holding two of a group counts as yagi potential, and an opponent
     * holding one or two makes feeding the third risky.
     */
    private val ribbonSets = listOf(
        setOf("1-2", "2-2", "3-2"),
        setOf("4-2", "5-2", "6-2"),
        setOf("7-2", "9-2", "10-2"),
    )

    fun participationProbability(
        hand: List<CardSpec>,
        difficulty: BotDifficulty,
        requiredSkips: Int,
        acceptedCount: Int,
        revealedTwenties: Int = 0,
    ): Float {
        // Chance that none of the next four unseen cards is a twenty.
        val unseen = 48 - hand.size - revealedTwenties
        val twentiesNotInHand = (HatoDeck.cards.count { it.points == 20 } - hand.count { it.points == 20 } -
            revealedTwenties).coerceAtLeast(0)
        // Product over four draws without replacement, e.g. 40 unseen with 5 twenties gives
        // 35/40·34/39·33/38·32/37 ≈ 0.573, so a risk of about 0.427.
        var missChance = 1f
        repeat(4) { index ->
            missChance *= ((unseen - twentiesNotInHand - index).toFloat() / (unseen - index).toFloat())
                .coerceIn(0f, 1f)
        }
        val catchPenaltyRisk = 1f - missChance
        // Scaled by accepted players, capped at 1; e.g. 2 skips, 1 accepted, risk 0.427 gives
        // 2·4·0.427·0.4 ≈ 1.37.
        val expectedPenalty = requiredSkips * 4f * catchPenaltyRisk * ((acceptedCount + 1) / 5f).coerceAtMost(1f)
        val ids = hand.map { it.id }.toSet()
        val yagiPotential = hand.groupingBy { it.family }.eachCount().any { (family, count) ->
            family in familyYagi && count >= 2
        } || ribbonSets.any { set -> ids.count { it in set } >= 2 }
        // Base 0.40 plus 0.0075 per hand point, e.g. 40 points gives 0.70, plus 0.13 with yagi
        // potential.
        val value = 0.40f + hand.sumOf { it.points } * 0.0075f + if (yagiPotential) 0.13f else 0f
        val liveProbability = (value - expectedPenalty * 0.045f).coerceIn(0.12f, 0.88f)
        val attention = when (difficulty) {
            BotDifficulty.EASY -> 0.45f
            BotDifficulty.MEDIUM -> 0.80f
            BotDifficulty.PRO -> 1f
        }
        // Lower attention pulls the result toward 0.55; e.g. live 0.64 on MEDIUM gives 0.64·0.8 +
        // 0.2·0.55 ≈ 0.62.
        return liveProbability * attention + (1f - attention) * 0.55f
    }

    fun chooseParticipation(
        hand: List<CardSpec>,
        difficulty: BotDifficulty,
        requiredSkips: Int,
        acceptedCount: Int,
        revealedTwenties: Int = 0,
        randomValue: Float = Random.nextFloat(),
    ): Boolean {
        val probability = participationProbability(
            hand,
            difficulty,
            requiredSkips,
            acceptedCount,
            revealedTwenties,
        )
        // For a uniform randomValue in [0,1) this is true with chance equal to probability; with
        // 0.62, a value of 0.4 passes the 0.38 threshold.
        return randomValue >= 1f - probability
    }

    fun chooseCard(
        hand: List<CardSpec>,
        table: List<CardSpec>,
        ownCaptured: List<CardSpec>,
        opponentsCaptured: List<List<CardSpec>>,
        difficulty: BotDifficulty,
        randomValue: Float = Random.nextFloat(),
        randomIndex: Int? = null,
    ): CardSpec? {
        if (hand.isEmpty()) return null
        val candidates = if (difficulty == BotDifficulty.PRO) {
            // PRO first drops cards that would be left on the table where an opponent could use
            // them.
            val noOpponentCapture = hand.filterNot {
                feedsOpponent(it, table, ownCaptured, opponentsCaptured)
            }
            // Also drops unmatched discards that would give up the bot's own yagi chance; only
            // table matches or delayed captures keep such cards.
            val safe = noOpponentCapture.filterNot { card ->
                table.none { it.family == card.family } &&
                    InitialYagiPreparation.delayedCapture(card, ownCaptured, table) == null &&
                    protectsOwnYagi(card, hand, ownCaptured, opponentsCaptured.flatten())
            }
            // If nothing survives, the feed filter is abandoned and only own-yagi protectors are
            // excluded, finally falling back to the whole hand.
            safe.ifEmpty {
                val expendable = hand.filterNot {
                    protectsOwnYagi(it, hand, ownCaptured, opponentsCaptured.flatten())
                }
                expendable.ifEmpty { hand }
            }
        } else {
            hand
        }
        val best = candidates
            .map { it to score(it, table, ownCaptured, opponentsCaptured, difficulty) }
            .maxByOrNull { it.second }!!.first
        // With a single option there is nothing to get wrong.
        if (candidates.size == 1) return best
        // Weaker bots sometimes play a card other than the best one.
        if (randomValue < difficulty.mistakeChance) {
            // The best card is excluded so a mistake always plays something else.
            val imperfectChoices = candidates.filterNot { it.id == best.id }
            val index = randomIndex ?: Random.nextInt(imperfectChoices.size)
            // floorMod keeps any supplied index in range, e.g. -1 with three choices selects index
            // 2.
            return imperfectChoices[Math.floorMod(index, imperfectChoices.size)]
        }
        return best
    }

    private fun feedsOpponent(
        card: CardSpec,
        table: List<CardSpec>,
        own: List<CardSpec>,
        opponents: List<List<CardSpec>>,
    ): Boolean {
        // A card that captures is never left lying on the table, so it cannot feed anyone.
        if (table.any { it.family == card.family } ||
            InitialYagiPreparation.delayedCapture(card, own, table) != null
        ) return false
        // Each opponent is tested with the bot's and the other opponents' captures treated as
        // unavailable.
        return opponents.indices.any { index ->
            feedRisk(card, opponents[index], own + opponents.filterIndexed { current, _ -> current != index }.flatten()) > 0
        }
    }

    private fun protectsOwnYagi(
        card: CardSpec,
        hand: List<CardSpec>,
        own: List<CardSpec>,
        unavailable: List<CardSpec>,
    ): Boolean {
        // The card itself counts when it is still in hand, so two owned cards can include it.
        val owned = hand + own
        val protectsFamily = card.family in familyYagi && unavailable.none { it.family == card.family } &&
            owned.count { it.family == card.family } >= 2
        return protectsFamily || ribbonSets.any { set ->
            card.id in set && unavailable.none { it.id in set } && owned.count { it.id in set } >= 2
        }
    }

    fun chooseTableMatch(
        matches: List<CardSpec>,
        ownCaptured: List<CardSpec>,
        difficulty: BotDifficulty,
        opponentsCaptured: List<List<CardSpec>> = emptyList(),
        playedCard: CardSpec? = null,
    ): String {
        // Throws IllegalArgumentException on an empty list.
        require(matches.isNotEmpty())
        // Values the played card together with each match; ties keep the earliest match.
        return matches.maxByOrNull {
            captureValue(listOfNotNull(playedCard, it), ownCaptured, opponentsCaptured, difficulty)
        }!!.id
    }

    private fun score(
        card: CardSpec,
        table: List<CardSpec>,
        ownCaptured: List<CardSpec>,
        opponentsCaptured: List<List<CardSpec>>,
        difficulty: BotDifficulty,
    ): Int {
        val choice = table.filter { it.family == card.family }
        // An explicit match is picked only when exactly two table cards share the family;
        // otherwise the resolver receives null.
        val chosen = choice.takeIf { it.size == 2 }?.maxByOrNull {
            captureValue(listOf(card, it), ownCaptured, opponentsCaptured, difficulty)
        }?.id
        // Simulate the play through the table resolver.
        val result = InitialYagiPreparation.delayedCapture(card, ownCaptured, table)
            ?: TableCardResolver.resolve(card, table, chosen)
        var value = captureValue(result.capturedCards, ownCaptured, opponentsCaptured, difficulty)
        // Only uncapturing PRO plays pay the summed feed risk of every opponent.
        if (difficulty == BotDifficulty.PRO && result.capturedCards.isEmpty()) {
            value -= opponentsCaptured.indices.sumOf { index ->
                feedRisk(
                    card,
                    opponentsCaptured[index],
                    ownCaptured + opponentsCaptured.filterIndexed { current, _ -> current != index }.flatten(),
                )
            }
        }
        return value
    }

    private fun feedRisk(card: CardSpec, opponent: List<CardSpec>, unavailable: List<CardSpec>): Int {
        var risk = 0
        val sameFamily = opponent.count { it.family == card.family }
        // Family risk applies only while no unavailable pile holds that family; zero or four
        // same-family cards add nothing.
        if (card.family in familyYagi && unavailable.none { it.family == card.family }) {
            risk += when (sameFamily) {
                1 -> 16
                2 -> 28
                3 -> 90
                else -> 0
            }
        }
        ribbonSets.firstOrNull { card.id in it }?.let { set ->
            if (unavailable.none { it.id in set }) {
                // Distinct ids, so duplicates in the opponent pile are not double counted; holding
                // two of the group gives 80.
                val ribbons = opponent.map { it.id }.toSet().count { it in set }
                risk += when (ribbons) {
                    1 -> 18
                    2 -> 80
                    else -> 0
                }
            }
        }
        return risk
    }

    private fun captureValue(
        capture: List<CardSpec>,
        ownCaptured: List<CardSpec>,
        opponentsCaptured: List<List<CardSpec>>,
        difficulty: BotDifficulty,
    ): Int {
        val basePoints = capture.sumOf { it.points }
        // EASY bots see only raw points, ignoring yagi progress.
        if (difficulty == BotDifficulty.EASY) return basePoints
        val newCards = ownCaptured + capture
        val unavailable = opponentsCaptured.flatten()
        // Counts yagi present only after the capture, plus one for newly reached black cash.
        val completedYagi = (YagiDetector.detect(newCards) - YagiDetector.detect(ownCaptured)).size +
            if (YagiDetector.hasBlackCash(newCards) && !YagiDetector.hasBlackCash(ownCaptured)) 1 else 0
        val progress = YagiDetector.newlyReachedTwoRibbons(ownCaptured, newCards, unavailable).size
        // Five per newly added card of an uncontested yagi family, e.g. two family-4 cards add 10.
        val familyProgress = capture.map { it.family }.distinct().sumOf { family ->
            if (family in familyYagi && unavailable.none { it.family == family }) {
                (newCards.count { it.family == family } - ownCaptured.count { it.family == family }) * 5
            } else 0
        }
        // A completed yagi outweighs any ordinary point difference at 100 each.
        return completedYagi * 100 + basePoints + progress * 24 + familyProgress
    }
}
