/*
 * Advances a local card game one step at a time as a pure state reducer: each public function
 * takes a LocalGame and the current clock value and returns a new copy, or the same state when the
 * action does not apply. tick drives the timed flow through the phases ORDER, DEAL, PARTICIPATION,
 * TABLE_DEAL, ENTRY_PAYMENT, REVEAL, TURN, PLAY or CHOICE, CAPTURE, REST, DRAW, SCORE, COLLECT,
 * DISTRIBUTE and READY, while the human-facing functions inject player choices. Every phase change
 * goes through transition, which bumps serial and restarts the phase timer. The queued notices
 * gate tick: while a notice has not started or a participation notice is showing, the game does
 * not advance.
 */
package ru.nordadex.game.rules

import kotlin.random.Random

/**
 * Stateless: each function reads only its arguments and the helpers it calls, so a caller must
 * feed every returned state back in, and the game depends on that.
 */
object LocalGameReducer {
    /**
     * Switches fast mode while keeping progress visually continuous: the running participation
     * notice and the current phase keep the same fraction of their time already used.
     */
    fun toggleSpeed(s: LocalGame, now: Long): LocalGame {
        // Only the two participation-decision titles get their countdown rescaled; other notices
        // keep their absolute deadline.
        val participationNotice = s.notices.firstOrNull()?.title in setOf("Играю", "Ухожу")
        var updated = s.copy(fast = !s.fast)
        if (participationNotice && now >= s.noticeStartsAt) {
            val oldDuration = GameTiming.noticeDuration(s.fast, true)
            val newDuration = GameTiming.noticeDuration(updated.fast, true)
            // Clamped so that a deadline already passed gives 0 and a deadline stretched past the
            // old duration is cut to it.
            val remaining = (s.noticeDeadline - now).coerceIn(0, oldDuration)
            // Proportional rescale, e.g. old duration 4000, new 2000 and 3000 ms left gives 1500
            // ms left; noticeStartsAt then becomes now - 500, so start and deadline are again
            // exactly newDuration apart.
            val scaledRemaining = remaining * newDuration / oldDuration
            updated = updated.copy(
                noticeDeadline = now + scaledRemaining,
                noticeStartsAt = (now - (newDuration - scaledRemaining)).coerceAtLeast(0),
            )
        }
        // A phase with no finite duration has no timer to rescale, so only the fast flag and the
        // notice timing change.
        if (s.duration() == Long.MAX_VALUE) return updated
        val elapsed = (now - s.phaseStarted).coerceAtLeast(0)
        // Converts elapsed time between the two speeds, e.g. 1000 ms elapsed with scales 1.0
        // before and 0.5 after becomes 500 ms, and phaseStarted is moved back by that amount; the
        // clamp at 0 keeps phaseStarted from going negative.
        val elapsedAtFullSpeed =
            (elapsed * GameTiming.playbackScale(updated.fast) /
                GameTiming.playbackScale(s.fast)).toLong()
        return updated.copy(phaseStarted = (now - elapsedAtFullSpeed).coerceAtLeast(0))
    }

    /**
     * Single path for every phase change: resets phaseStarted to now, increments serial, and only
     * when entering PARTICIPATION gives a 30 000 ms decision deadline and sets
     * participationDeadlineSet; entering any other phase clears that flag.
     */
    private fun transition(s: LocalGame, phase: GamePhase, now: Long) = s.copy(
        phase = phase,
        phaseStarted = now,
        turnDeadline = if (phase == GamePhase.PARTICIPATION) now + 30_000 else s.turnDeadline,
        serial = s.serial + 1,
        participationDeadlineSet = phase == GamePhase.PARTICIPATION,
    )

    /**
     * Routes through ENTRY_PAYMENT whenever an entry payment recipient is set, otherwise goes
     * straight to REVEAL.
     */
    private fun revealAfterPayments(s: LocalGame, now: Long) = transition(
        s,
        if (s.entryPaymentRecipient != null) GamePhase.ENTRY_PAYMENT else GamePhase.REVEAL,
        now,
    )

    /**
     * Target of the index-th card in the unpaired five-player 28-card deal: positions 0..3 and
     * 14..17 go to the table (null), the other twenty go round-robin to players, so each of the
     * five gets four cards and the table eight.
     */
    fun dealTarget(index: Int): Int? = when {
        (index in 0..3) || (index in 14..17) -> null
        // E.g. index 9 gives (9 - 4) % 5 = 0 and index 20 gives (20 - 18) % 5 = 2.
        index in 4..13 -> (index - 4) % 5
        else -> (index - 18) % 5
    }

    /**
     * Decides who receives the next card from the deck, where null means the table.
     */
    fun dealRecipient(s: LocalGame): Int? = when {
        s.phase == GamePhase.TABLE_DEAL -> null
        // The paired target is a position in the seats list, so it is mapped back to a seat
        // number; startingPlayer must be among the seats, since indexOf gives -1 otherwise.
        s.pairedDeal -> pairedDealTarget(
            index = s.dealt,
            participants = s.seats.size,
            firstPlayer = s.seats.indexOf(s.startingPlayer),
        )?.let { s.seats[it] }
        // With more than five participants and no paired deal, cards go out in pairs, e.g. dealt =
        // 5 with six participants gives (5 / 2) % 6 = 2.
        s.participantCount == 5 -> dealTarget(s.dealt)
        else -> (s.dealt / 2) % s.participantCount
    }

    /**
     * Paired deal pattern repeated every 2 * participants + 4 cards: four single cards to the
     * table, then two cards to each participant in turn, starting with the one after firstPlayer.
     */
    fun pairedDealTarget(index: Int, participants: Int, firstPlayer: Int): Int? {
        // For five participants the cycle is 14 cards, and the full deal of participants * 4 + 8 =
        // 28 cards is exactly two cycles, so each participant gets four cards.
        val cycle = participants * 2 + 4
        val cyclePosition = index % cycle
        // E.g. participants 5, firstPlayer 0: positions 0..3 give null, 4 and 5 give player 1, 12
        // and 13 give (0 + 1 + 4) % 5 = 0.
        return if (cyclePosition < 4) null
        else (firstPlayer + 1 + (cyclePosition - 4) / 2) % participants
    }

    /**
     * A paired deal hands two cards at once to a player and one card at a time to the table, which
     * keeps dealt aligned with the two-card player slots of pairedDealTarget.
     */
    fun dealBatchSize(s: LocalGame) = if (s.pairedDeal && dealRecipient(s) != null) 2 else 1

    /**
     * A hand holding all four cards of one family counts as a full family and makes the deal
     * invalid.
     */
    fun fullFamilyInHand(hands: List<List<CardSpec>>): Boolean =
        hands.any { cards -> cards.groupingBy { it.family }.eachCount().any { (_, n) -> n == 4 } }

    /**
     * Accepts a shuffled deck only if no hand and no table slot would receive all four cards of
     * one family, using the same position-to-target rules the deal later follows.
     */
    fun validDeal(
        cards: List<CardSpec>,
        participants: Int,
        paired: Boolean = false,
        firstPlayer: Int = 0,
    ): Boolean {
        // The paired check must use the same participants and firstPlayer that beginRound then
        // deals with, or the inspected hands would differ from the dealt ones.
        if (paired) {
            // Only the first participants * 4 + 8 cards are inspected; the rest of the deck stays
            // undealt.
            val targetedCards = (0 until participants * 4 + 8).map {
                pairedDealTarget(it, participants, firstPlayer)
            }
            // Each hand collects, in deck order, every position whose target is that player.
            val hands = (0 until participants).map { player ->
                targetedCards.indices
                    .filter { targetedCards[it] == player }
                    .map(cards::get)
            }
            // Table cards are the positions with a null target, eight in all for a full deal.
            val table = targetedCards.indices
                .filter { targetedCards[it] == null }
                .map(cards::get)
            // Same four-of-a-family rule as fullFamilyInHand, applied to the eight table cards.
            val tableHasGuaranteedPair =
                table.groupingBy { it.family }.eachCount().any { (_, n) -> n == 4 }
            return !fullFamilyInHand(hands) && !tableHasGuaranteedPair
        }
        // Unpaired layout: five players use dealTarget over the first 28 cards; otherwise the
        // first participants * 4 cards go out two at a time, e.g. with six participants cards 0
        // and 1 go to player 0 and cards 12 and 13 wrap back to player 0.
        val hands = (0 until participants).map { player ->
            if (participants == 5) {
                (0..27).filter { dealTarget(it) == player }.map(cards::get)
            } else {
                (0 until participants * 4).filter { it / 2 % participants == player }.map(cards::get)
            }
        }
        // For more than five participants the table is the eight cards that follow the hands.
        val table = if (participants == 5)
            (0..27).filter { dealTarget(it) == null }.map { cards[it] }
        else cards.drop(participants * 4).take(8)
        // A whole family on the table is treated the same as a full family in a hand: the deal is
        // rejected.
        val tableHasGuaranteedPair =
            table.groupingBy { it.family }.eachCount().any { (_, n) -> n == 4 }
        return !fullFamilyInHand(hands) && !tableHasGuaranteedPair
    }

    /**
     * Starts a new round: reshuffles until validDeal accepts the deck, clears per-round state for
     * participantCount seats and enters DEAL with the paired layout.
     */
    private fun beginRound(
        s: LocalGame,
        now: Long,
        random: Random,
        eligible: List<Int> = s.hands.indices.toList(),
    ): LocalGame {
        // The starter's position inside eligible is the firstPlayer that pairedDealTarget rotates
        // from.
        val firstPlayer = eligible.indexOf(s.startingPlayer)
        // Throws IllegalArgumentException unless the starter is eligible and between five and
        // participantCount seats are dealt in.
        require(firstPlayer >= 0 && eligible.size in 5..s.participantCount)
        // Keeps reshuffling until a deck passes validDeal, so the loop only ends once a shuffle is
        // valid.
        val cards = generateSequence {
            HatoDeck.cards.shuffled(random)
        }.first { validDeal(it, eligible.size, paired = true, firstPlayer) }
        // Recomputes the deal targets so the future table cards are known before any card is
        // dealt.
        val targetedCards = (0 until eligible.size * 4 + 8).map {
            pairedDealTarget(it, eligible.size, firstPlayer)
        }
        val table = targetedCards.indices
            .filter { targetedCards[it] == null }
            .map(cards::get)
        // Families present three times on the future table are declared before any card is shown.
        val triples = table.groupingBy { it.family }.eachCount()
            .filterValues { it == 3 }.keys.toSet()
        // The whole shuffled deck is stored and dealt out gradually by the DEAL branch of tick,
        // starting from dealt = 0.
        return transition(
            s.copy(
                activePlayer = s.startingPlayer,
                topUpCredits = List(s.participantCount) { 0 },
                hands = List(s.participantCount) { emptyList() },
                captured = List(s.participantCount) { emptyList() },
                table = emptyList(),
                deck = cards,
                dealt = 0,
                revealed = 0,
                initialTriples = triples,
                pendingCard = null,
                deltas = List(s.participantCount) { 0 },
                event = "Раздаём карты",
                roundSeats = eligible,
                decidedSeats = emptyList(),
                forcedSeats = emptyList(),
                tablePlaces = emptyMap(),
                entryPayments = List(s.participantCount) { 0 },
                forcedReveals = emptyMap(),
                pairedDeal = true,
            ),
            GamePhase.DEAL,
            now,
        )
    }

    /**
     * Human decision to play or sit out the round; ignored unless it is the human's turn in
     * PARTICIPATION, the decision is not forced and no notice is queued or pending.
     */
    fun participate(s: LocalGame, play: Boolean, now: Long): LocalGame {
        // Waiting for noticeStartsAt keeps a decision from landing during the gap between notices.
        if (s.phase != GamePhase.PARTICIPATION || !s.humanTurn ||
            s.participationForced || s.notices.isNotEmpty() || now < s.noticeStartsAt
        ) return s
        // Once a set deadline (above 0) has passed, the bot's choice replaces the submitted
        // answer.
        return decideParticipation(
            s,
            play = if (now >= s.turnDeadline && s.turnDeadline > 0)
                participationChoice(s)
            else
                play,
            now = now,
            random = Random.Default,
            dealEligibleSeats = null,
        )
    }

    /**
     * Seat-addressed variant of participate that takes the answer as given, with no deadline
     * override, and applies the caller's random source and eligible seats.
     */
    fun participateForSeat(
        s: LocalGame,
        seat: Int,
        play: Boolean,
        now: Long,
        random: Random,
        dealEligibleSeats: List<Int>? = null,
    ): LocalGame {
        // Only the active seat may decide, and the same phase, forced-decision and notice guards
        // as participate apply.
        if (seat != s.activePlayer || s.phase != GamePhase.PARTICIPATION ||
            s.participationForced || s.notices.isNotEmpty() || now < s.noticeStartsAt
        ) return s
        return decideParticipation(s, play, now, random, dealEligibleSeats)
    }

    /**
     * Bot participation decision from the active hand, difficulty, the number of seats beyond
     * five, how many current seats have already decided and how many 20-point cards were forced
     * into view.
     */
    private fun participationChoice(s: LocalGame, random: Random = Random.Default): Boolean =
        BotStrategy.chooseParticipation(
            s.hands[s.activePlayer],
            s.difficulty,
            s.seats.size - 5,
            s.seats.count { it in (s.decidedSeats ?: emptyList()) },
            (s.forcedReveals ?: emptyMap()).size,
            random.nextFloat(),
        )

    /**
     * Records one seat's play-or-pass decision, announces it with a notice, and either starts the
     * table phase once five seats remain, redeals, or hands the decision to the next undecided
     * seat.
     */
    private fun decideParticipation(
        s: LocalGame,
        play: Boolean,
        now: Long,
        random: Random,
        dealEligibleSeats: List<Int>?,
    ): LocalGame {
        val participant = s.activePlayer
        // A forced decision always counts as passing, whatever play says.
        val passes = !play || s.participationForced
        // Only a passing seat gives up its hand; a staying seat keeps its cards.
        val hand = if (passes) s.hands[participant] else emptyList()
        // The surrendered hand is inserted in the middle of the deck rather than on top or bottom.
        val midpoint = s.deck.size / 2
        // A forced pass holding a 20-point card marks the seat in forcedSeats, which later
        // produces the skip-round notice in REVEAL.
        val forcedSeats = if (s.participationForced && hand.any { it.points == 20 })
            (s.forcedSeats ?: emptyList()) + participant
        else s.forcedSeats ?: emptyList()
        // Only the first 20-point card of a forced hand is recorded for display in forcedReveals.
        val reveal = if (s.participationForced) hand.firstOrNull { it.points == 20 } else null
        // Null lists and maps from older states are treated as empty throughout this copy.
        val updated = s.copy(
            hands = s.hands.mapIndexed { seat, cards ->
                if (seat == participant && passes) emptyList() else cards
            },
            deck = s.deck.take(midpoint) + hand + s.deck.drop(midpoint),
            event = if (passes) "Игрок пропускает кон" else "Игрок остаётся играть",
            roundSeats = if (passes) s.seats - participant else s.seats,
            decidedSeats = (s.decidedSeats ?: emptyList()) + participant,
            forcedSeats = forcedSeats,
            forcedReveals = (s.forcedReveals ?: emptyMap()) +
                (reveal?.let { mapOf(participant to it) } ?: emptyMap()),
        ).let { updatedState ->
            notice(
                s = updatedState,
                player = participant,
                title = if (passes) "Ухожу" else "Играю",
                text = if (reveal != null) "Показываю двадцатку" else "",
                now = now,
            )
        }
        // Exactly five seats left ends the participation stage.
        if (updated.seats.size == 5) {
            // Before the table is dealt, the eight cards about to go there are the top of the
            // deck.
            val roundTable = if (updated.table.isEmpty()) updated.deck.take(8) else updated.table
            // A whole family among those eight table cards forces a complete redeal instead of
            // continuing.
            if (roundTable.groupingBy { it.family }.eachCount().any { (_, n) -> n == 4 }) {
                return beginRound(
                    updated,
                    now,
                    random,
                    dealEligibleSeats ?: s.hands.indices.toList(),
                )
            }
            // The next starter is the first remaining seat found going round from the current
            // startingPlayer, e.g. starting 3 with seat 3 gone and seat 4 remaining gives 4.
            val nextPlayer = (0 until s.participantCount)
                .map { (s.startingPlayer + it) % s.participantCount }
                .first(updated.seats::contains)
            // dealt restarts at 0 for TABLE_DEAL counting, and every remaining seat is marked
            // decided.
            val waitingState = updated.copy(
                startingPlayer = nextPlayer,
                activePlayer = nextPlayer,
                dealt = 0,
                decidedSeats = ((updated.decidedSeats ?: emptyList()) + updated.seats).distinct(),
            )
            // If eight cards are already on the table, dealing is skipped and play goes to
            // payments or reveal.
            return if (updated.table.size == 8) {
                revealAfterPayments(waitingState, now)
            } else {
                transition(waitingState, GamePhase.TABLE_DEAL, now)
            }
        }
        // Seats still in play that have not answered yet in this pass.
        val undecidedActiveSeats = updated.seats.filterNot { it in (updated.decidedSeats ?: emptyList()) }
        val nextDecisionAvailable = undecidedActiveSeats.isNotEmpty()
        // When nobody is left undecided, decidedSeats is cleared so a new pass of decisions
        // starts.
        val nextDecided = if (nextDecisionAvailable) updated.decidedSeats ?: emptyList() else emptyList()
        // The next active seat is the first one after the current participant, wrapping round,
        // that is still in play and not yet decided.
        return transition(
            updated.copy(
                activePlayer = (1..s.participantCount).map {
                    (participant + it) % s.participantCount
                }.first { it in updated.seats && it !in nextDecided },
                decidedSeats = nextDecided,
            ),
            GamePhase.PARTICIPATION,
            now,
        )
    }

    /**
     * Appends a notice with a fresh serial id; only a notice entering an empty queue gets its own
     * start and deadline, while later ones wait for dismissNotice to time them.
     */
    private fun notice(
        s: LocalGame,
        player: Int,
        title: String,
        text: String,
        now: Long,
        wealth: Boolean = false,
    ): LocalGame {
        val nextId = s.noticeSerial + 1
        // A notice never starts before the currently scheduled start.
        val eventTime = maxOf(now, s.noticeStartsAt)
        // If the queue already had notices, the head's timing is left untouched.
        val queueWasEmpty = s.notices.isEmpty()
        val remaining = s.notices + GameNotice(nextId, player, title, text, wealth)
        return s.copy(
            notices = remaining,
            noticeStartsAt = if (queueWasEmpty) eventTime else s.noticeStartsAt,
            noticeDeadline = if (queueWasEmpty) {
                // Participation-decision titles use their own duration, selected by the second
                // argument.
                eventTime + GameTiming.noticeDuration(
                    s.fast,
                    title in setOf("Играю", "Ухожу"),
                )
            } else {
                s.noticeDeadline
            },
            noticeSerial = nextId,
        )
    }

    /**
     * Removes the head notice once it has started and schedules the next one after a fixed gap,
     * also when the queue becomes empty.
     */
    fun dismissNotice(s: LocalGame, now: Long): LocalGame =
        if (s.notices.isEmpty() || now < s.noticeStartsAt) s
        else {
            // Notices are shown strictly in queue order, oldest first.
            val remaining = s.notices.drop(1)
            // The gap is counted from the dismissal time, not from the old deadline.
            val nextStart = now + GameTiming.noticeGapMillis
            // After a decision notice the phase timer, and in PARTICIPATION the 30 000 ms
            // deadline, restart from the next start, so the next decider gets full time.
            val participationDecision = s.notices.first().title in setOf("Играю", "Ухожу")
            s.copy(
                notices = remaining,
                noticeStartsAt = nextStart,
                phaseStarted = if (participationDecision) nextStart else s.phaseStarted,
                turnDeadline = if (participationDecision && s.phase == GamePhase.PARTICIPATION)
                    nextStart + 30_000
                else s.turnDeadline,
                noticeDeadline = nextStart + GameTiming.noticeDuration(
                    s.fast,
                    remaining.firstOrNull()?.title in setOf("Играю", "Ухожу"),
                ),
            )
        }

    /**
     * Human card play; only valid in TURN when it is the human's turn, and the card is looked up
     * in hand 0.
     */
    fun play(s: LocalGame, cardId: String, now: Long): LocalGame =
        if (s.phase != GamePhase.TURN || !s.humanTurn) s
        else {
            // singleOrNull returns null for a missing id, and also when more than one card matches
            // it; both leave the state unchanged.
            val card = s.hands[0].singleOrNull { it.id == cardId } ?: return s
            // A play made after the deadline is marked automatic, so a needed table choice is made
            // by the bot.
            startPlay(s, card, CardSource.HAND, now, automatic = now >= s.turnDeadline)
        }

    /**
     * Seat-addressed card play for a human-controlled seat; the seat must be active in TURN and
     * hold exactly one card with that id.
     */
    fun playForSeat(s: LocalGame, seat: Int, cardId: String, now: Long): LocalGame {
        if (seat != s.activePlayer || s.phase != GamePhase.TURN) return s
        val card = s.hands[seat].singleOrNull { it.id == cardId } ?: return s
        return startPlay(
            s,
            card,
            CardSource.HAND,
            now,
            automatic = false,
            humanControlled = true,
        )
    }

    /**
     * Puts a card into play: works out what it would take from the table, lets the bot choose a
     * table match when the player will not choose, and enters CHOICE or PLAY.
     */
    private fun startPlay(
        s: LocalGame,
        card: CardSpec,
        source: CardSource,
        now: Long,
        automatic: Boolean,
        humanControlled: Boolean = s.humanTurn,
    ): LocalGame {
        val opponents = s.captured.filterIndexed { index, _ -> index != s.activePlayer }
        // Hand cards are first checked by InitialYagiPreparation.delayedCapture; a null result, or
        // any deck card, falls back to TableCardResolver.
        val resolution = if (source == CardSource.HAND) {
            InitialYagiPreparation.delayedCapture(
                card, s.captured[s.activePlayer], s.table,
            )
        } else {
            null
        } ?: TableCardResolver.resolve(card, s.table)
        // No choice is made here when the resolution needs none, or when a human will choose
        // interactively; a timed-out human play still gets a bot choice.
        val choice = if (resolution.choiceRequired.isEmpty() || (humanControlled && !automatic)) null
        else BotStrategy.chooseTableMatch(
            matches = resolution.choiceRequired,
            ownCaptured = s.captured[s.activePlayer],
            difficulty = s.difficulty,
            opponentsCaptured = opponents,
            playedCard = card,
        )
        // CHOICE is only entered when a choice is needed and none was made, so the PLAY branch of
        // tick and commitPlay later read s.resolution.
        val phase = if (resolution.choiceRequired.isNotEmpty() && choice == null)
            GamePhase.CHOICE
        else
            GamePhase.PLAY
        return transition(
            s.copy(
                pendingCard = card,
                source = source,
                chosenId = choice,
                event = when {
                    phase == GamePhase.CHOICE -> "Выберите карту в центре"
                    automatic && s.humanTurn -> "Время вышло — автоматический ход"
                    else -> "Разыгрываем карту"
                },
            ),
            phase,
            now,
        )
    }

    /**
     * Human pick among the offered table cards; an id not in choices leaves the state unchanged.
     */
    fun choose(s: LocalGame, id: String, now: Long): LocalGame {
        if (s.phase != GamePhase.CHOICE || id !in s.choices.map { it.id }) return s
        // After the deadline, or while leaving, the bot's pick replaces the submitted id.
        val resolvedChoice = if (now >= s.turnDeadline || s.leaving) BotStrategy.chooseTableMatch(
            matches = s.choices,
            ownCaptured = s.captured[s.activePlayer],
            difficulty = s.difficulty,
            opponentsCaptured = s.captured.filterIndexed { index, _ -> index != s.activePlayer },
            playedCard = s.pendingCard,
        ) else id
        return transition(s.copy(chosenId = resolvedChoice), GamePhase.PLAY, now)
    }

    /**
     * Seat-addressed table pick; takes the id as given once the seat is active and the id is
     * offered.
     */
    fun chooseForSeat(s: LocalGame, seat: Int, id: String, now: Long): LocalGame {
        if (seat != s.activePlayer || s.phase != GamePhase.CHOICE ||
            id !in s.choices.map { it.id }
        ) return s
        return transition(s.copy(chosenId = id), GamePhase.PLAY, now)
    }

    /**
     * Leaving ends the game at once only from READY; mid-round it sets leaving so the bot finishes
     * the round and DISTRIBUTE then goes to ENDED.
     */
    fun leave(s: LocalGame, now: Long) = when {
        s.phase == GamePhase.ENDED -> s
        // A game that has already ended is returned unchanged.
        s.phase == GamePhase.READY -> transition(s.copy(leaving = true), GamePhase.ENDED, now)
        else -> s.copy(
            leaving = true,
            event = "Бот доигрывает ваш кон",
        )
    }

    /**
     * Human top-up for seat 0, refused once leaving has been set.
     */
    fun topUp(s: LocalGame, now: Long): LocalGame =
        if (s.leaving) s else topUpForSeat(s, 0, now)

    /**
     * Credits a seat's balance, either 20 for free or reserveAmount taken from the seat's own
     * reserve, and announces it with a notice.
     */
    fun topUpForSeat(
        s: LocalGame,
        seat: Int,
        now: Long,
        reserveAmount: Int = 0,
    ): LocalGame {
        // reserveAmount outside 0..20 throws IllegalArgumentException.
        require(reserveAmount in 0..20)
        // Refused for an unknown seat, during settlement unless the phase is READY, or when
        // SessionLifecycle.canTopUp rejects the seat's balance and usage flag.
        if (seat !in s.hands.indices ||
            s.settlement && s.phase != GamePhase.READY ||
            !SessionLifecycle.canTopUp(s.balances[seat], s.topUpUsed[seat])
        ) return s
        // 0 selects the free top-up of 20; topUpUsed becomes true only for that free kind and
        // false after a reserve top-up.
        val amount = reserveAmount.takeIf { it > 0 } ?: 20
        return notice(
            s = s.copy(
                balances = s.balances.toMutableList().apply {
                    set(seat, Math.addExact(this[seat], amount))
                },
                topUpUsed = s.topUpUsed.toMutableList().apply { set(seat, reserveAmount == 0) },
                topUpCredits = s.topUpCredits.toMutableList().apply {
                    set(seat, this[seat] + amount)
                },
            ),
            player = seat,
            title = "ПОПОЛНЕНИЕ +$amount",
            text = if (reserveAmount > 0) "Из своего запаса" else "Бесплатно",
            now = now,
        )
    }

    /**
     * Starts the next round from READY; the new starter is the seat with the best last-round
     * delta, found going round from the previous starter.
     */
    fun nextRound(s: LocalGame, now: Long, random: Random = Random.Default): LocalGame =
        if (s.phase != GamePhase.READY || s.leaving || s.notices.isNotEmpty()) s
        else {
            // best is taken only over seats in the finished round; other seats are ignored.
            val best = s.seats.maxOf { s.deltas[it] }
            beginRound(
                s.copy(
                    round = s.round + 1,
                    startingPlayer = (0 until s.participantCount)
                        .map { (s.startingPlayer + it) % s.participantCount }
                        .first { it in s.seats && s.deltas[it] == best },
                ),
                now,
                random,
            )
        }

    /**
     * Like nextRound, but only the given seats are dealt in; they must be distinct, sorted and
     * valid indices, or IllegalArgumentException is thrown.
     */
    fun nextRoundWithEligibleSeats(
        s: LocalGame,
        eligible: List<Int>,
        now: Long,
        random: Random,
    ): LocalGame {
        require(s.phase == GamePhase.READY && s.notices.isEmpty() && !s.leaving)
        // Sorted and distinct order lets beginRound use positions in eligible as deal positions.
        require(eligible == eligible.distinct().sorted() &&
            eligible.all { it in s.hands.indices })
        // Same best-delta starter as nextRound, e.g. starter 2, six seats, best delta at seats 1
        // and 4: rotation 2, 3, 4 picks 4.
        val starter = (0 until s.participantCount)
            .map { (s.startingPlayer + it) % s.participantCount }
            .first { it in s.seats && s.deltas[it] == s.seats.maxOf(s.deltas::get) }
        // If the best seat is not eligible, the start moves on to the next eligible seat going
        // round.
        val nextStarter = (0 until s.participantCount)
            .map { (starter + it) % s.participantCount }
            .first(eligible::contains)
        return beginRound(
            s.copy(round = s.round + 1, startingPlayer = nextStarter),
            now, random, eligible,
        )
    }

    // Оставшиеся места перенумеровываются в порядке списка remaining.
    fun nextRoundWithSeats(
        s: LocalGame,
        remaining: List<Int>,
        now: Long,
        random: Random,
        eligible: List<Int> = remaining.indices.toList(),
    ): LocalGame {
        // Same preconditions as the other round starters, plus five to participantCount remaining
        // seats, distinct, sorted and valid.
        require(s.phase == GamePhase.READY && s.notices.isEmpty() && !s.leaving)
        // remaining lists old seat numbers; eligible lists new positions within remaining.
        require(remaining.size in 5..s.participantCount &&
            remaining == remaining.distinct().sorted() &&
            remaining.all { it in s.hands.indices })
        // The starter is first chosen in old numbering, as in nextRound.
        val starter = (0 until s.participantCount)
            .map { (s.startingPlayer + it) % s.participantCount }
            .first { it in s.seats && s.deltas[it] == s.seats.maxOf(s.deltas::get) }
        // Moves on until a seat is both kept and, at its new position, eligible.
        val nextStarter = (0 until s.participantCount)
            .map { (starter + it) % s.participantCount }
            .first { it in remaining && remaining.indexOf(it) in eligible }
        // Balances and top-up flags are carried over in remaining order, hands and captures are
        // sized to the new seat count, and the order display is reset.
        return beginRound(
            s.copy(
                round = s.round + 1,
                startingPlayer = remaining.indexOf(nextStarter),
                activePlayer = remaining.indexOf(nextStarter),
                balances = remaining.map { s.balances[it] },
                topUpUsed = remaining.map { s.topUpUsed[it] },
                hands = List(remaining.size) { emptyList() },
                captured = List(remaining.size) { emptyList() },
                orderCards = emptyList(),
                orderShown = 0,
            ),
            now,
            random,
            eligible,
        ).also { require(it.valid()) }
    }

    /**
     * Ends a turn: scores the round when every hand and the deck are empty, stops in ERROR if the
     * points do not add up or cards are still on the table, otherwise passes the turn on.
     */
    private fun finishTurn(s: LocalGame, now: Long): LocalGame {
        // The round ends only after both hands and deck run out; cards left on the table are then
        // treated as an inconsistency.
        val roundFinished = s.hands.all(List<CardSpec>::isEmpty) && s.deck.isEmpty()
        // All captured points together must equal HatoDeck.totalPoints before scoring is allowed.
        return if (roundFinished &&
            (s.table.isNotEmpty() || s.captured.flatten().sumOf { it.points } != HatoDeck.totalPoints)
        ) {
            transition(
                s.copy(
                    error = "Сумма захвата не равна 250 или на столе остались карты. Расчёт остановлен.",
                ),
                GamePhase.ERROR,
                now,
            )
        } else if (roundFinished) {
            // Each seat in the round is scored from its captures; player ids are seat numbers as
            // strings so the results can be matched back.
            val scores = RoundScorer.score(
                s.seats.map { player ->
                    PlayerRoundInput(
                        playerId = player.toString(),
                        capturedCardPoints = s.captured[player].sumOf(CardSpec::points),
                        yagi = YagiDetector.detect(s.captured[player]),
                        hasBlackCash = YagiDetector.hasBlackCash(s.captured[player]),
                        additionalCombinationChipsPerOpponent = AdditionalCombinations.detect(s.captured[player])
                            .sumOf { it.paymentChipsFromEachOpponent },
                    )
                },
            )
            // Deltas are kept for every seat index, with 0 for seats absent from the scores.
            transition(
                s.copy(
                    deltas = s.hands.indices.map { player ->
                        scores.firstOrNull { it.playerId == player.toString() }
                            ?.totalChipDelta ?: 0
                    },
                    event = "Кон завершён",
                ),
                GamePhase.SCORE,
                now,
            )
        } else {
            // Passes the turn to the next seat in round order, wrapping after the fifth seat.
            val nextIndex = (s.seats.indexOf(s.activePlayer) + 1) % 5
            transition(
                s.copy(
                    activePlayer = s.seats[nextIndex],
                    turnDeadline = now + 30_000,
                    event = if (s.seats[nextIndex] == 0 && !s.leaving)
                        "Ваш ход"
                    else
                        "Ход следующего игрока",
                ),
                GamePhase.TURN,
                now,
            )
        }
    }

    /**
     * Applies the pending play: requires pendingCard and resolution to be set, or the !! throws;
     * updates hand, deck and table, adds captures, queues combination notices and enters REST.
     */
    private fun commitPlay(s: LocalGame, now: Long): LocalGame {
        // The played card is removed from the active hand only for hand plays; deck plays drop the
        // top of the deck instead.
        val playedCard = s.pendingCard!!
        val resolution = s.resolution!!
        // Places are updated from the post-play table so existing cards keep their positions.
        val places = TableLayout.updatePlaces(resolution.tableCards, s.places)
        // Hand removal uses list minus, which removes the first equal card only.
        val hands = if (s.source == CardSource.HAND)
            s.hands.mapIndexed { seat, cards ->
                if (seat == s.activePlayer) cards - playedCard else cards
            }
        else s.hands
        val placedState = s.copy(
            hands = hands,
            table = resolution.tableCards,
            deck = if (s.source == CardSource.DECK) s.deck.drop(1) else s.deck,
            pendingCard = null,
            chosenId = null,
            tablePlaces = places,
            event = if (resolution.capturedCards.isEmpty())
                "Карта остаётся на столе"
            else
                "Захват ${resolution.capturedCards.size} карт",
        )
        // Every commit goes to REST; captures only add the captured cards and any announcements.
        return transition(
            if (resolution.capturedCards.isNotEmpty()) {
                val previousCapture = s.captured[s.activePlayer]
                val updatedCapture = previousCapture + resolution.capturedCards
                var capturedState = placedState.copy(
                    captured = s.captured.mapIndexed { seat, cards ->
                        if (seat == s.activePlayer) updatedCapture else cards
                    },
                )
                // Announcements are based on the difference between the captures before and after
                // this play, and also get all opponents' captures combined.
                YagiAnnouncementPlanner.afterCapture(
                    beforeCapture = previousCapture,
                    afterCapture = updatedCapture,
                    opponentsCaptured = s.captured.filterIndexed { seat, _ -> seat != s.activePlayer }
                        .flatten(),
                ).forEach { event ->
                    capturedState = notice(
                        s = capturedState,
                        player = s.activePlayer,
                        title = when (event.kind) {
                            YagiAnnouncementKind.TWICE -> "ДВАЖДЫ"
                            YagiAnnouncementKind.THRICE -> "ТРИЖДЫ"
                            YagiAnnouncementKind.YAGI ->
                                if (event.yagi == Yagi.FAMILY_12) "ПИ-ЯГИ" else "ЯГИ"
                            YagiAnnouncementKind.BLACK_CASH -> "ТОНТОЙ-ЯГИ"
                        },
                        text = event.combination?.displayName
                            ?: event.yagi?.displayName
                            ?: "Тон-той яги",
                        now = now,
                        wealth = event.kind != YagiAnnouncementKind.TWICE,
                    )
                }
                capturedState
            } else {
                placedState
            },
            GamePhase.REST,
            now,
        )
    }

    /**
     * Main clock driver: called repeatedly with the current time, it applies at most one step,
     * first for pending deadlines and notices, then for the current phase once its duration has
     * passed.
     */
    fun tick(
        s: LocalGame,
        now: Long,
        random: Random = Random.Default,
        control: GameControl = GameControl.local(s),
    ): LocalGame {
        // Validation runs before anything else, so an inconsistent state is rejected before being
        // advanced.
        control.validate(s)
        val human = control.isHuman(s.activePlayer)
        // Deadline expiry is decided by the control, not by comparing turnDeadline directly here.
        val turnExpired = control.expired(s, now)
        // Человеку на этапе участия сначала выставляется срок решения.
        if (s.phase == GamePhase.PARTICIPATION && human && !s.participationForced &&
            !s.participationDeadlineSet
        ) {
            return s.copy(
                participationDeadlineSet = true,
                turnDeadline = now + 30_000,
            )
        }
        // With five seats left, queued "play" decision notices are dropped without being shown,
        // and the next deadline is reset if the head was one.
        if (s.seats.size == 5 && s.notices.any { it.title == "Играю" }) {
            val updatedNotices = s.notices.filterNot { it.title == "Играю" }
            // Only when the head notice is removed does the deadline move; otherwise the head's
            // deadline stays.
            val nextDeadline = if (s.notices.firstOrNull()?.title == "Играю")
                now + GameTiming.noticeMillis
            else s.noticeDeadline
            return s.copy(
                phaseStarted = if (updatedNotices.isEmpty()) now else s.phaseStarted,
                notices = updatedNotices,
                noticeDeadline = nextDeadline,
            )
        }
        // A REVEAL state with a payment recipient is sent to ENTRY_PAYMENT before anything is
        // revealed.
        if (s.phase == GamePhase.REVEAL && s.entryPaymentRecipient != null) {
            return revealAfterPayments(s, now)
        }
        // Nothing advances before the scheduled notice start, which holds the gap after each
        // dismissal.
        if (now < s.noticeStartsAt) return s
        // An expired head notice is dismissed alone in this step; the game moves on only in later
        // ticks.
        if (s.notices.isNotEmpty() && now >= s.noticeDeadline) return dismissNotice(s, now)
        // While a participation or twenty-point notice is showing, the game waits for it to
        // expire.
        if (s.notices.firstOrNull()?.title in setOf("Играю", "Ухожу", "Двадцатка")) {
            return s
        }
        // A human's participation decision is made by the bot only once the deadline has expired.
        if (s.phase == GamePhase.PARTICIPATION && human && !s.participationForced) {
            if (!turnExpired) return s
            val decision = participationChoice(s, random)
            return decideParticipation(
                s,
                decision,
                now,
                random,
                control.dealEligibleSeats,
            )
        }
        // Bots choose a table match at once; humans only once their deadline has expired.
        if (s.phase == GamePhase.CHOICE && (!human || turnExpired)) {
            return chooseForSeat(
                s,
                s.activePlayer,
                BotStrategy.chooseTableMatch(
                    matches = s.choices,
                    ownCaptured = s.captured[s.activePlayer],
                    difficulty = s.difficulty,
                    opponentsCaptured = s.captured.filterIndexed { index, _ -> index != s.activePlayer },
                    playedCard = s.pendingCard,
                ),
                now,
            )
        }
        // An expired human turn plays the lowest-point card; an empty hand ends the turn instead.
        if (s.phase == GamePhase.TURN && human) {
            if (!turnExpired) return s
            // minByOrNull picks the first card with the lowest points.
            val automatic = s.hands[s.activePlayer].minByOrNull(CardSpec::points)
                ?: return finishTurn(s, now)
            return startPlay(
                s,
                automatic,
                CardSource.HAND,
                now,
                automatic = true,
                humanControlled = true,
            )
        }
        // Everything below waits until the current phase's duration has elapsed since
        // phaseStarted.
        if (now - s.phaseStarted < s.duration(human)) return s
        return when (s.phase) {
            // Reveals the seat order one seat per step, then deals the first round.
            GamePhase.ORDER ->
                if (s.orderShown < s.participantCount) {
                    transition(
                        s.copy(orderShown = s.orderShown + 1),
                        GamePhase.ORDER,
                        now,
                    )
                } else {
                    // Eligible seats come from the control when it gives them, otherwise every
                    // seat.
                    beginRound(
                        s,
                        now,
                        random,
                        eligible = control.dealEligibleSeats ?: s.hands.indices.toList(),
                    )
                }

            // Deals one step from the top of the deck: two cards to a player in the paired layout,
            // otherwise one card, with table cards shown at once.
            GamePhase.DEAL -> {
                // Computed from the state before this step, so dealt tells which slot comes next.
                val recipient = dealRecipient(s)
                val batch = s.deck.take(dealBatchSize(s))
                // Only cards going to the table become visible on it; player cards go into hands.
                val visibleTable = if (recipient == null) s.table + batch else s.table
                val dealtState = s.copy(
                    hands = s.hands.mapIndexed { ownerIndex, ownerHand ->
                        if (recipient == ownerIndex) ownerHand + batch else ownerHand
                    },
                    table = visibleTable,
                    deck = s.deck.drop(batch.size),
                    tablePlaces = TableLayout.updatePlaces(visibleTable, s.places),
                    dealt = s.dealt + batch.size,
                )
                // The paired deal ends after seats.size * 4 + 8 cards, e.g. 28 for five seats;
                // five seats reveal at once, larger groups decide participation first.
                if (s.pairedDeal) {
                    // Counted with >= so a final two-card batch that reaches the total is seen as
                    // complete.
                    val pairedComplete = dealtState.dealt >= s.seats.size * 4 + 8
                    return transition(
                        dealtState,
                        when {
                            !pairedComplete -> GamePhase.DEAL
                            s.seats.size == 5 -> GamePhase.REVEAL
                            else -> GamePhase.PARTICIPATION
                        },
                        now,
                    )
                }
                // Unpaired deals are complete at 28 cards for five participants, otherwise at four
                // cards per participant with the table dealt later.
                val complete = dealtState.dealt ==
                    if (s.participantCount == 5) 28
                    else s.participantCount * 4
                val fiveSeat = s.participantCount == 5
                // Resets dealt so TABLE_DEAL can count its eight table cards from zero.
                val nextState =
                    if (complete && s.participantCount > 5) {
                        dealtState.copy(dealt = 0)
                    } else dealtState
                transition(
                    nextState,
                    when {
                        !complete -> GamePhase.DEAL
                        fiveSeat -> GamePhase.REVEAL
                        else -> GamePhase.TABLE_DEAL
                    },
                    now,
                )
            }
            // Bot participation decision once the phase delay has elapsed.
            GamePhase.PARTICIPATION -> {
                val decision = participationChoice(s, random)
                decideParticipation(
                    s,
                    decision,
                    now,
                    random,
                    control.dealEligibleSeats,
                )
            }

            // Deals one card per step from the top of the deck to the table until eight are down.
            GamePhase.TABLE_DEAL -> {
                val card = s.deck.first()
                val newTable = s.table + card
                val reserved = s.copy(
                    table = newTable,
                    deck = s.deck.drop(1),
                    dealt = s.dealt + 1,
                    tablePlaces = TableLayout.updatePlaces(newTable, s.places),
                )
                // With five seats left the table is finished, so play moves to payments and
                // reveal; otherwise participation starts after the eighth card.
                if (reserved.dealt >= 8 && s.seats.size == 5) {
                    return revealAfterPayments(reserved, now)
                }
                transition(
                    reserved,
                    if (reserved.dealt < 8) GamePhase.TABLE_DEAL else GamePhase.PARTICIPATION,
                    now,
                )
            }

            // Applies the entry payments for the round in one step; requires a recipient, or
            // requireNotNull throws.
            GamePhase.ENTRY_PAYMENT -> {
                val recipient = requireNotNull(s.entryPaymentRecipient)
                // Computes a balance change for each seat index from the participant count, the
                // paying seats and the recipient.
                val deltas = EntryPaymentTimeline.deltas(
                    participants = s.participantCount,
                    payers = s.seats,
                    recipient = recipient,
                )
                // Balances, top-up flags and accumulated entry payments are all updated with the
                // same deltas; a missing entryPayments list counts as zeros.
                val paymentState = s.copy(
                    balances = s.balances.zip(deltas, Int::plus),
                    topUpUsed = s.hands.indices.map {
                        // The top-up flag is recomputed from the balance before and after the
                        // payment.
                        SessionLifecycle.topUpUsedAfterBalanceChange(
                            s.balances[it], s.balances[it] + deltas[it], s.topUpUsed[it],
                        )
                    },
                    entryPayments = s.hands.indices.map {
                        (s.entryPayments?.getOrNull(it) ?: 0) + deltas[it]
                    },
                )
                revealAfterPayments(paymentState, now)
            }

            // The first REVEAL step shows all eight table cards at once and resets the table
            // places.
            GamePhase.REVEAL -> if (s.revealed < 8) {
                transition(
                    s.copy(
                        revealed = 8,
                        tablePlaces = TableLayout.initialPlaces(s.table),
                    ),
                    GamePhase.REVEAL,
                    now,
                )
            } else {
                // Each later step lets InitialYagiPreparation either request a redeal, change the
                // table, or accept it.
                val opening = InitialYagiPreparation.step(s.table, s.hands, s.deck, random)
                // A redeal restarts the round with a fresh shuffle and the same eligible seats.
                if (opening.redeal) {
                    beginRound(
                        s,
                        now,
                        random,
                        eligible = control.dealEligibleSeats ?: s.hands.indices.toList(),
                    )
                } else if (opening.table != s.table) {
                    // A changed table stays in REVEAL, so the next step checks the new table
                    // again.
                    transition(
                        s.copy(
                            table = opening.table,
                            deck = opening.deck,
                            tablePlaces = TableLayout.updatePlaces(opening.table, s.places),
                            event = "Меняем карту начальной тройки",
                        ),
                        GamePhase.REVEAL,
                        now,
                    )
                } else {
                    // Accepted table: triples are recomputed from the final table, reserved cards
                    // join each seat's captures in order, and the first turn gets a 30 000 ms
                    // deadline.
                    val openedState = s.copy(
                        table = opening.table,
                        deck = opening.deck,
                        tablePlaces = TableLayout.updatePlaces(
                            opening.table,
                            TableLayout.initialPlaces(s.table),
                        ),
                        initialTriples = opening.table.groupingBy { it.family }
                            .eachCount()
                            .filterValues { it == 3 }
                            .keys
                            .toSet(),
                        captured = s.captured.zip(opening.reserved) { captured, reserved ->
                            captured + reserved
                        },
                        turnDeadline = now + 30_000,
                        event = if (s.humanTurn) "Ваш ход" else "Первый ход",
                    )
                    // Each seat that was forced to pass holding a 20-point card gets one queued
                    // notice.
                    val withForcedNotices = (s.forcedSeats ?: emptyList()).fold(openedState) { current, seat ->
                        notice(
                            s = current,
                            player = seat,
                            title = "ПРОПУСК КОНА +20",
                            text = "За двадцатиточковую карту · по 4 от каждого игрока",
                            now = now,
                        )
                    }
                    // Play starts in TURN with startingPlayer still active from the deal.
                    transition(withForcedNotices, GamePhase.TURN, now)
                }
            }

            // Bot turn: BotStrategy picks a card from its hand; no card means the turn is
            // finished.
            GamePhase.TURN -> {
                val decidedCard = BotStrategy.chooseCard(
                    hand = s.hands[s.activePlayer],
                    table = s.table,
                    ownCaptured = s.captured[s.activePlayer],
                    opponentsCaptured = s.captured.filterIndexed { index, _ -> index != s.activePlayer },
                    difficulty = s.difficulty,
                    randomValue = random.nextFloat(),
                    randomIndex = random.nextInt(4),
                )
                // A null choice, e.g. from an empty hand, goes straight to finishTurn.
                if (decidedCard == null) {
                    finishTurn(s, now)
                } else {
                    startPlay(
                        s,
                        decidedCard,
                        CardSource.HAND,
                        now,
                        automatic = false,
                        humanControlled = human,
                    )
                }
            }
            // A capturing play gets an extra CAPTURE step before it is committed; a non-capturing
            // play is committed at once.
            GamePhase.PLAY ->
                if (s.resolution!!.capturedCards.isNotEmpty()) {
                    transition(s, GamePhase.CAPTURE, now)
                } else {
                    commitPlay(s, now)
                }

            // The capture is applied after the CAPTURE phase has run its duration.
            GamePhase.CAPTURE -> commitPlay(s, now)
            // After a hand card, the top deck card is played next in DRAW; after a deck card, or
            // with an empty deck, the turn ends.
            GamePhase.REST ->
                if (s.source == CardSource.HAND && s.deck.isNotEmpty()) {
                    transition(s, GamePhase.DRAW, now)
                } else {
                    finishTurn(s, now)
                }

            // Plays the top deck card through the same path as a hand card, with source DECK so
            // commitPlay drops it from the deck.
            GamePhase.DRAW -> {
                if (s.deck.isEmpty()) {
                    finishTurn(s, now)
                } else {
                    startPlay(
                        s,
                        s.deck.first(),
                        CardSource.DECK,
                        now,
                        automatic = turnExpired,
                        humanControlled = human,
                    )
                }
            }

            // Scoring waits for announcements to clear, then goes through COLLECT and DISTRIBUTE.
            GamePhase.SCORE -> {
                // Пока есть оповещения, итог остаётся на экране.
                if (s.notices.isNotEmpty()) return s
                transition(s, GamePhase.COLLECT, now)
            }
            // COLLECT only holds the screen for its duration before money moves.
            GamePhase.COLLECT -> transition(s, GamePhase.DISTRIBUTE, now)
            // Applies round deltas to balances, updates top-up flags, refills automatically
            // topped-up seats, then returns to READY or ENDED if leaving.
            GamePhase.DISTRIBUTE -> {
                // Each seat's top-up flag is recomputed from its balance change, as for entry
                // payments.
                val settled = s.copy(
                    balances = s.balances.zip(s.deltas, Int::plus),
                    topUpUsed = s.hands.indices.map {
                        SessionLifecycle.topUpUsedAfterBalanceChange(
                            s.balances[it], s.balances[it] + s.deltas[it], s.topUpUsed[it],
                        )
                    },
                )
                // next is threaded through each refill so notices and balances add up.
                var next = settled
                // Only seats the control marks for automatic top-up are refilled, in index order.
                s.hands.indices.filter { control.topsUpAutomatically(it) }.forEach { seat ->
                    val refill = SessionLifecycle.botTopUp(next.balances[seat])
                    // A zero refill adds no notice and leaves the balance as settled.
                    if (refill.amount > 0) {
                        next = notice(
                            s = next.copy(
                                balances = next.balances.toMutableList().apply {
                                    set(seat, refill.balance)
                                },
                                topUpCredits = next.topUpCredits.toMutableList().apply {
                                    set(seat, this[seat] + refill.amount)
                                },
                            ),
                            player = seat,
                            title = "ПОПОЛНЕНИЕ +${refill.amount}",
                            text = "${refill.payments} × 20 бубышек",
                            now = now,
                        )
                    }
                }
                // A leaving game ends here, after the bot has played the round to the end.
                transition(
                    next,
                    if (s.leaving) GamePhase.ENDED else GamePhase.READY,
                    now,
                )
            }
            else -> s
        }
    }
}
