/*
 * Holds one immutable snapshot of a local card game for five to eight participants, in which every
 * per-player list is indexed by participant number. Derived properties compute the seats in play,
 * table slots, the pending card's resolution and each phase's timing from the stored fields.
 * valid() checks that a snapshot is consistent: list sizes, seat membership, a complete 48-card
 * deck and the rules for the pending card. new() builds the opening ORDER state from one shuffled
 * order card per participant.
 */
package ru.nordadex.game.rules

import java.io.Serializable
import kotlin.random.Random

/**
 * The per-player lists default to five entries, but new() sizes them to the participant count, and
 * valid() rejects any list whose size differs from hands.size.
 */
data class LocalGame(
    val format: Int = 1,
    val difficulty: BotDifficulty = BotDifficulty.MEDIUM,
    val fast: Boolean = false,
    val round: Int = 1,
    val startingPlayer: Int = 0,
    val activePlayer: Int = 0,
    val balances: List<Int> = List(5) { 20 },
    val topUpUsed: List<Boolean> = List(5) { false },
    val topUpCredits: List<Int> = List(5) { 0 },
    val hands: List<List<CardSpec>> = List(5) { emptyList() },
    val captured: List<List<CardSpec>> = List(5) { emptyList() },
    val table: List<CardSpec> = emptyList(),
    val deck: List<CardSpec> = emptyList(),
    val orderCards: List<CardSpec> = emptyList(),
    val orderShown: Int = 0,
    val dealt: Int = 0,
    val revealed: Int = 0,
    val initialTriples: Set<Int> = emptySet(),
    val phase: GamePhase = GamePhase.ORDER,
    val phaseStarted: Long = 0,
    val turnDeadline: Long = 0,
    val serial: Int = 0,
    val pendingCard: CardSpec? = null,
    val source: CardSource = CardSource.HAND,
    val chosenId: String? = null,
    val notices: List<GameNotice> = emptyList(),
    val noticeDeadline: Long = 0,
    val noticeSerial: Int = 0,
    val leaving: Boolean = false,
    val deltas: List<Int> = List(5) { 0 },
    val event: String = "Определяем первый ход",
    val error: String? = null,
    val roundSeats: List<Int>? = null,
    val decidedSeats: List<Int>? = null,
    val forcedSeats: List<Int>? = null,
    val tablePlaces: Map<Int, Int>? = null,
    val entryPayments: List<Int>? = null,
    val forcedReveals: Map<Int, CardSpec>? = null,
    val pairedDeal: Boolean = false,
    val noticeStartsAt: Long = 0,
    val participationDeadlineSet: Boolean = false
) : Serializable {
    // Only the head of the queue is ever shown, and only once now reaches noticeStartsAt; later
    // notices stay hidden until earlier ones are removed from the list.
    fun visibleNotice(now: Long): GameNotice? =
        notices.firstOrNull()?.takeIf { now >= noticeStartsAt }

    // When roundSeats is null every participant is seated, so six participants give seats 0..5.
    val seats: List<Int> get() = roundSeats ?: hands.indices.toList()

    // Without stored places, slots are recomputed from the current table starting from an empty
    // layout.
    val places: Map<Int, Int> get() = tablePlaces ?: TableLayout.updatePlaces(table, emptyMap())
    val participantCount: Int get() = hands.size
    // Counts only seats not yet in decidedSeats, so this becomes true once five seats have
    // decided; with seven seats and five decided, the two undecided seats are within 7 - 5 = 2.
    val participationForced: Boolean get() = seats.size > 5 &&
        seats.count { it !in (decidedSeats ?: emptyList()) } <= seats.size - 5
    // Picks the first forced seat whose recorded payment is not exactly 20, and is null when there
    // are no forced seats or all have paid.
    val entryPaymentRecipient: Int? get() = (forcedSeats ?: emptyList())
        .firstOrNull { entryPayments?.getOrNull(it) != 20 }
    val settled: Boolean get() = phase == GamePhase.READY || phase == GamePhase.ENDED
    // Covers the scoring phases as well as the two settled phases.
    val settlement: Boolean get() = phase in setOf(
        GamePhase.SCORE, GamePhase.COLLECT, GamePhase.DISTRIBUTE, GamePhase.READY, GamePhase.ENDED
    )

    // Participant 0 is the human, and the human cannot act while leaving is set.
    val humanTurn: Boolean get() = activePlayer == 0 && !leaving

    // Choices exist only in CHOICE and are the table cards of the pending card's family.
    val choices: List<CardSpec>
        get() {
            val pending = pendingCard
            return if (phase != GamePhase.CHOICE) emptyList()
            else table.filter { it.family == pending?.family }
        }

    // A card played from the hand first tries the delayed capture for the initial yagi; if none
    // applies, the table resolver decides using the player's chosenId.
    val resolution: CardResolution?
        get() {
            val pending = pendingCard ?: return null
            val sequence = if (source == CardSource.HAND)
                InitialYagiPreparation.delayedCapture(pending, captured[activePlayer], table) else null
            return (sequence ?: TableCardResolver.resolve(pending, table, chosenId))
        }

    // Rounds up to whole seconds and clamps the result to 0..30, so 1,500 ms left shows 2 and a
    // passed deadline shows 0.
    fun remainingSeconds(now: Long): Int =
        ((turnDeadline - now + 999L) / 1000L).toInt().coerceIn(0, 30)

    // Returns the phase delay in milliseconds, scaled by the playback speed. Long.MAX_VALUE means
    // the phase waits for input and is left unscaled so it cannot overflow.
    fun duration(
        humanControlled: Boolean = humanTurn
    ): Long = when (phase) {
        // While order cards are still being shown each one takes 650 ms, and the final pause is
        // 1,200 ms.
        GamePhase.ORDER ->
            if (orderShown < participantCount) 650L else 1_200L
        GamePhase.DEAL, GamePhase.TABLE_DEAL -> 382L
        GamePhase.PARTICIPATION -> when {
            !humanControlled || participationForced -> 1_000L
            else -> Long.MAX_VALUE
        }
        GamePhase.REVEAL -> 600L
        GamePhase.ENTRY_PAYMENT -> 1_600L
        GamePhase.TURN -> when {
            humanControlled -> Long.MAX_VALUE
            else -> 800L
        }
        GamePhase.PLAY, GamePhase.CAPTURE -> 1_230L
        GamePhase.REST -> 420L
        GamePhase.DRAW -> 550L
        GamePhase.SCORE -> 1_800L
        GamePhase.COLLECT, GamePhase.DISTRIBUTE -> 2_700L
        else -> Long.MAX_VALUE
    }.let { delay ->
        if (delay == Long.MAX_VALUE) delay
        else (delay * GameTiming.playbackScale(fast)).toLong()
    }

    fun valid(): Boolean {
        val participants = participantCount
        // Only format 1 with five to eight participants is accepted.
        if (format != 1 || participants !in 5..8) return false
        if (captured.size != participants || balances.size != participants ||
            topUpUsed.size != participants || topUpCredits.size != participants ||
            deltas.size != participants) return false
        if (activePlayer !in hands.indices ||
            startingPlayer !in hands.indices || round < 1 || dealt !in 0..40 ||
            orderShown !in 0..participants || phaseStarted < 0) return false
        if (notices.any { it.player !in hands.indices }) return false
        if (seats.distinct().size != seats.size || seats.any { it !in hands.indices }) return false
        if (seats.size !in 5..participants) return false
        // After PARTICIPATION has ended, exactly five seats must remain in the round.
        if (phase !in setOf(
                GamePhase.ORDER, GamePhase.DEAL,
                GamePhase.TABLE_DEAL, GamePhase.PARTICIPATION
            ) && seats.size != 5) return false
        if (phase !in setOf(
                GamePhase.ORDER, GamePhase.DEAL, GamePhase.PARTICIPATION, GamePhase.ENDED
            ) && activePlayer !in seats) return false
        // During ENTRY_PAYMENT a recipient must exist and must not be a seat in the round.
        if (phase == GamePhase.ENTRY_PAYMENT &&
            entryPaymentRecipient.let { it == null || it in seats }) return false
        // Each table family needs its own slot in the range 0..11, and no slot may belong to a
        // family that is absent from the table.
        if (places.values.distinct().size != places.size ||
            places.values.any { it !in 0 until 12 } ||
            places.keys != table.map { it.family }.toSet()) return false
        // The ORDER phase returns early because no cards have been dealt yet; only the order cards
        // are checked.
        if (phase == GamePhase.ORDER) {
            return orderCards.size == participants &&
                orderCards.distinct().size == participants &&
                orderCards.all { it in HatoDeck.cards }
        }
        // Outside ORDER, hands, captures, table and deck together must hold all 48 deck cards,
        // each exactly once.
        val all = hands.flatten() + captured.flatten() + table + deck
        if (all.size != 48 ||
            all.map { it.id }.toSet().size != 48 ||
            all.toSet() != HatoDeck.cards.toSet()) return false
        val active = phase in setOf(
            GamePhase.PLAY, GamePhase.CAPTURE, GamePhase.CHOICE
        )
        val pending = pendingCard
        // Play phases need a pending card taken from the active hand or from the top of the deck;
        // other phases must have none.
        if (active) {
            if (pending == null) return false
            if (source == CardSource.HAND && pending !in hands[activePlayer]) return false
            if (source == CardSource.DECK && pending != deck.firstOrNull()) return false
            // CHOICE is valid only if the plain table resolution really needs a choice, and other
            // play phases must not need one.
            if (phase == GamePhase.CHOICE &&
                TableCardResolver.resolve(pending, table).choiceRequired.isEmpty()) return false
            if (phase != GamePhase.CHOICE &&
                resolution?.choiceRequired?.isNotEmpty() == true) return false
        } else if (pending != null) return false
        // Settlement requires an emptied game, and the deltas must sum to zero so that money is
        // only moved between players.
        if (settlement) {
            return table.isEmpty() && deck.isEmpty() && hands.all { it.isEmpty() } &&
                deltas.sum() == 0
        }
        return true
    }

    companion object {
        /**
         * Throws IllegalArgumentException outside 5..8 participants. Each order card is wrapped as
         * a one-card list for TurnOrderResolver, whose result becomes both the starting and the
         * active player.
         */
        fun new(
            difficulty: BotDifficulty,
            now: Long,
            fast: Boolean = false,
            random: Random = Random.Default,
            participants: Int = 5
        ): LocalGame {
            require(participants in 5..8)
            val order = HatoDeck.cards.shuffled(random).take(participants)
            val first = TurnOrderResolver.firstPlayer(order.map(::listOf))
            return LocalGame(
                difficulty = difficulty,
                fast = fast,
                startingPlayer = first,
                activePlayer = first,
                balances = List(participants) { 20 },
                topUpUsed = List(participants) { false },
                topUpCredits = List(participants) { 0 },
                hands = List(participants) { emptyList() },
                captured = List(participants) { emptyList() },
                orderCards = order,
                phaseStarted = now,
                deltas = List(participants) { 0 }
            )
        }

        /**
         * Fixed so that saved snapshots stay readable only as long as this value is left
         * unchanged.
         */
        private const val serialVersionUID = -3_390_587_824_836_511_681L
    }
}
