/*
 * Runs the server side of a card-game session on top of the local rules engine: every function
 * takes a `CommandSession<ServerGameState>` and returns a new one built from data-class copies.
 * `receive` applies player commands through `GameCommandProcessor`, while `advance` is the
 * time-driven step that expires heartbeat leases, runs reseat voting, changes the roster and then
 * deals or ticks the round. The helpers `reconcile` (current human decision window), `schedule`
 * (next deal time) and `validate` (structural invariants) run after changes, which are then
 * recorded through `GamePresentationProjector`. Seat-indexed lists in `LocalGame` must stay
 * aligned with `players`, so every roster change rebuilds them in the same seat order.
 */
package ru.nordadex.game.protocol

import java.util.UUID
import ru.nordadex.game.rules.GameControl
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.HatoDeck
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.LocalGameReducer
import ru.nordadex.game.rules.SessionLifecycle
import ru.nordadex.game.rules.TurnOrderResolver

object ServerGameReducer {
    /**
     * A connection counts as lost once this many milliseconds pass after `lastSeenAt` with no
     * heartbeat; for example, `lastSeenAt` 10_000 gives `lostAt` 15_000.
     */
    const val HEARTBEAT_LEASE_MILLIS = 5_000L
    /**
     * Grace period after a loss; once it passes, `waitsForNextRound` is set and the seat is
     * bot-controlled until the next round. For example, `lostAt` 15_000 starts the wait at 45_000.
     */
    const val QUICK_RETURN_MILLIS = 30_000L
    /**
     * A human joining the table, with the wallet balance and top-up flag that `prepareArrivals`
     * writes into the seat lists.
     */
    data class Arrival(val player: GamePlayer, val wallet: OnlineWallet)
    /**
     * Names the exact bot seat a human takes over in `replaceFillers`, plus the wallet that
     * replaces the bot's balance and top-up flag.
     */
    data class FillerReplacement(val botId: String, val player: GamePlayer, val wallet: OnlineWallet)
    /**
     * Result of `autoTopUpSettledDebt`: the session and, per player id, the reserve amount
     * actually consumed by a top-up.
     */
    data class AutomaticTopUps(
        val session: CommandSession<ServerGameState>,
        val reserveDebits: Map<String, Int>,
    )
    /**
     * The id is a name-based UUID of the session id and the departed player's id, so the same
     * departure always yields the same bot id. The display name uses the 1-based seat number.
     */
    fun replacementBot(sessionId: String, departed: GamePlayer, seat: Int): GamePlayer {
        /**
         * `nameUUIDFromBytes` is deterministic, so repeated roster passes produce the same bot for
         * the same departed player.
         */
        val stableId = UUID.nameUUIDFromBytes(
            "$sessionId:replacement:${departed.playerId}".toByteArray(Charsets.UTF_8)
        ).toString()
        return GamePlayer(stableId, "Бот ${seat + 1}", PlayerKind.BOT)
    }

    /**
     * Applies automatic top-ups only between rounds, when the phase is READY, settlement is set
     * and no notices remain. The result is the session plus the reserve amounts that were drawn.
     */
    fun autoTopUpSettledDebt(
        state: CommandSession<ServerGameState>,
        reserves: Map<String, Int>,
        now: Long,
    ): AutomaticTopUps {
        val game = state.game
        val local = game.local
        // Outside a settled, notice-free READY state, no top-up is attempted and no debits are
        // reported.
        if (local.phase != GamePhase.READY || !local.settlement || local.notices.isNotEmpty()) {
            return AutomaticTopUps(state, emptyMap())
        }
        // `next` is threaded through the loop, so each seat's eligibility check sees the balances
        // left by earlier seats' top-ups.
        var next = local
        val debits = mutableMapOf<String, Int>()
        // Only human seats with a negative balance that `SessionLifecycle.canTopUp` accepts are
        // processed; all other seats are skipped.
        state.players.forEachIndexed { seat, player ->
            if (
                player.kind != PlayerKind.HUMAN ||
                next.balances[seat] >= 0 ||
                !SessionLifecycle.canTopUp(next.balances[seat], next.topUpUsed[seat])
            ) return@forEachIndexed
            // The reserve is clamped to 0..20: a missing entry gives 0, and 35 gives 20.
            val reserve = (reserves[player.playerId] ?: 0).coerceIn(0, 20)
            val toppedUp = LocalGameReducer.topUpForSeat(next, seat, now, reserve)
            // A debit is recorded only when the top-up changed the game and a positive reserve was
            // used. A refused top-up or a zero reserve leaves the debits empty for that player.
            if (toppedUp != next) {
                next = toppedUp
                if (reserve > 0) debits[player.playerId] = reserve
            }
        }
        // Nothing changed, so the revision is not bumped.
        if (next == local) return AutomaticTopUps(state, emptyMap())
        return AutomaticTopUps(
            GamePresentationProjector.record(
                state.copy(
                    game = game.copy(local = next, nextRoundAt = null),
                    revision = Math.addExact(state.revision, 1L),
                ).also(::validate),
                now,
            ),
            debits,
        )
    }

    /**
     * Marks every human as leaving, for example when the whole human side abandons the session.
     * Seats are not removed here; `advance` does that at the next round boundary.
     */
    fun abandonHumans(
        state: CommandSession<ServerGameState>,
        now: Long,
    ): CommandSession<ServerGameState> {
        // An ended game and an already-complete leave set both return the state unchanged, so
        // repeated calls do not bump the revision.
        if (state.game.local.phase == GamePhase.ENDED) return state
        val humans = state.players.filter { it.kind == PlayerKind.HUMAN }.map { it.playerId }.toSet()
        if (state.game.pendingLeaves.containsAll(humans)) return state
        val requested = state.game.copy(pendingLeaves = state.game.pendingLeaves + humans)
        // `reconcile` runs after the leave set grows because leavers become bot-controlled, which
        // can drop the current human decision window.
        val (reconciled, voting) = reconcile(requested, state.sessionId, state.players, now)
        return GamePresentationProjector.record(
            state.copy(game = reconciled, revision = Math.addExact(state.revision, 1L), decision = voting),
            now,
        )
    }

    /**
     * Seats incoming humans, each taking a randomly chosen bot seat first; any remaining arrivals
     * are appended as new seats. With 2 bots and 3 arrivals, two bots are replaced and one seat is
     * added. The final table must hold between `minimumParticipants` and 8 players.
     */
    private fun prepareArrivals(
        state: CommandSession<ServerGameState>,
        arrivals: List<Arrival>,
        now: Long,
    ): CommandSession<ServerGameState> {
        // Arrival ids must be unique, human, not already seated and not in `formerPlayerIds`;
        // otherwise `require` throws.
        require(arrivals.map { it.player.playerId }.distinct().size == arrivals.size)
        require(arrivals.all {
            it.player.kind == PlayerKind.HUMAN &&
                it.player.playerId !in state.players.map { player -> player.playerId } &&
                it.player.playerId !in state.game.formerPlayerIds
        })
        // The bot order comes from `state.game.random()`, so which bot each arrival replaces
        // depends on the game's random state.
        val bots = state.players.filter { it.kind == PlayerKind.BOT }.shuffled(state.game.random())
        // Arrivals are paired with bots in list order; `take` limits the pairing to the number of
        // bots.
        val replacements = arrivals.take(bots.size).zip(bots).associate { (arrival, bot) -> bot.playerId to arrival }
        val extraArrivals = arrivals.drop(bots.size)
        val nextPlayers = state.players.map { replacements[it.playerId]?.player ?: it } +
            extraArrivals.map { it.player }
        require(nextPlayers.size in SessionLifecycle.minimumParticipants..8)
        val old = state.game.local
        // Per-seat values follow the player list exactly: a replaced bot's seat takes the
        // arrival's wallet, a kept seat keeps its value, and appended seats come last.
        val balances = state.players.mapIndexed { seat, player ->
            replacements[player.playerId]?.wallet?.balance ?: old.balances[seat]
        } + extraArrivals.map { it.wallet.balance }
        val toppedUp = state.players.mapIndexed { seat, player ->
            replacements[player.playerId]?.wallet?.topUpUsed ?: old.topUpUsed[seat]
        } + extraArrivals.map { it.wallet.topUpUsed }
        // Appended seats get zero top-up credits and deltas and empty hands and captures, so every
        // per-seat list matches `nextPlayers.size`.
        val local = old.copy(
            balances = balances,
            topUpUsed = toppedUp,
            topUpCredits = old.topUpCredits + List(extraArrivals.size) { 0 },
            deltas = old.deltas + List(extraArrivals.size) { 0 },
            hands = old.hands + List(extraArrivals.size) { emptyList() },
            captured = old.captured + List(extraArrivals.size) { emptyList() },
            roundSeats = old.seats,
        )
        return state.copy(
            players = nextPlayers,
            game = state.game.copy(
                local = local,
                presentation = emptyMap(),
                connections = nextPlayers
                    .filter { it.kind == PlayerKind.HUMAN }
                    .associate { player ->
                        player.playerId to (state.game.connections[player.playerId] ?: ConnectionSeat(now))
                    },
                // Arrivals that take a bot's seat inherit its eligibility for the current round.
                roundEligiblePlayerIds = state.game.roundEligiblePlayerIds
                    .map { id -> replacements[id]?.player?.playerId ?: id }
                    .toSet(),
            ),
        )
    }

    /**
     * Swaps named bots for humans just after a round has started, from a settled READY `before` to
     * `next` in ORDER or DEAL of the following round. Seat count and order are unchanged; only the
     * players and their wallet fields change.
     */
    fun replaceFillers(
        before: CommandSession<ServerGameState>,
        next: CommandSession<ServerGameState>,
        replacements: List<FillerReplacement>,
        now: Long,
    ): CommandSession<ServerGameState> {
        // Without replacements, or when no new round began between the two states, `next` is
        // returned untouched.
        if (replacements.isEmpty() || next.game.local.round == before.game.local.round) return next
        require(
            before.game.local.phase == GamePhase.READY &&
                before.game.local.notices.isEmpty(),
        )
        // The round must have advanced by exactly one, and `next` must still be in ORDER or DEAL.
        require(
            next.game.local.round == before.game.local.round + 1 &&
                next.game.local.phase in setOf(GamePhase.ORDER, GamePhase.DEAL),
        )
        require(replacements.map { it.botId }.distinct().size == replacements.size)
        require(replacements.map { it.player.playerId }.distinct().size == replacements.size)
        // Each bot must exist as a bot in both states, and each incoming player must be a human
        // who is neither seated nor former.
        require(replacements.all { replacement ->
            replacement.player.kind == PlayerKind.HUMAN &&
                before.players.any { it.playerId == replacement.botId && it.kind == PlayerKind.BOT } &&
                next.players.any { it.playerId == replacement.botId && it.kind == PlayerKind.BOT } &&
                replacement.player.playerId !in next.players.map { it.playerId } &&
                replacement.player.playerId !in next.game.formerPlayerIds
        })
        val byBot = replacements.associateBy { it.botId }
        val players = next.players.map { byBot[it.playerId]?.player ?: it }
        // Balances and top-up flags are taken from the replacement wallet for swapped seats and
        // from `next` for all other seats.
        val balances = next.players.mapIndexed { seat, old ->
            byBot[old.playerId]?.wallet?.balance ?: next.game.local.balances[seat]
        }
        val toppedUp = next.players.mapIndexed { seat, old ->
            byBot[old.playerId]?.wallet?.topUpUsed ?: next.game.local.topUpUsed[seat]
        }
        val local = next.game.local.copy(
            balances = balances,
            topUpUsed = toppedUp,
        )
        val humans = players.filter { it.kind == PlayerKind.HUMAN }
        // `turn` is cleared so that `reconcile` builds a fresh decision window for the new roster
        // instead of reusing one keyed to a bot.
        val prepared = next.game.copy(
            local = local,
            turn = null,
            presentation = emptyMap(),
            connections = humans.associate {
                // Incoming humans get a fresh lease at `now`; humans already present keep theirs.
                it.playerId to (next.game.connections[it.playerId] ?: ConnectionSeat(now))
            },
            roundEligiblePlayerIds = next.game.roundEligiblePlayerIds
                .map { byBot[it]?.player?.playerId ?: it }
                .toSet(),
        )
        val (game, voting) = reconcile(prepared, next.sessionId, players, now)
        return GamePresentationProjector.record(
            next.copy(players = players, game = game, decision = voting)
                .also(::validate),
            now,
        )
    }

    /**
     * Refreshes the actor's lease; the actor must be a seated human and `now` must not be
     * negative. Leases are updated for everyone first, so expiries of other players are observed
     * and published in the same call.
     */
    fun heartbeat(
        state: CommandSession<ServerGameState>,
        actor: String,
        now: Long,
    ): CommandSession<ServerGameState> {
        require(now >= 0L && state.players.any { it.playerId == actor && it.kind == PlayerKind.HUMAN })
        // A finished game or a leaving actor makes heartbeats a no-op.
        if (state.game.local.phase == GamePhase.ENDED || actor in state.game.pendingLeaves) return state
        val baseline = observeConnections(state, now)
        // An empty connection map is seeded with every human at `now`; this counts as a change, so
        // the throttle below does not apply.
        val connections = baseline.game.connections.ifEmpty {
            baseline.players.filter { it.kind == PlayerKind.HUMAN }
                .associate { it.playerId to ConnectionSeat(now) }
        }
        val previous = connections.getValue(actor)
        // Heartbeats are throttled to one per second for a connected actor. With `lastSeenAt`
        // 10_000, a beat at 10_600 returns `baseline`, while one at 11_000 stores the new time.
        if (previous.lostAt == null && now - previous.lastSeenAt < 1_000L && connections == baseline.game.connections) {
            return baseline
        }
        // The fresh lease clears `lostAt` but keeps `waitsForNextRound`, so a player who missed
        // the grace period stays bot-controlled until the next round.
        val next = baseline.copy(
            game = baseline.game.copy(
                connections = connections + (
                    actor to ConnectionSeat(now, waitsForNextRound = previous.waitsForNextRound)
                    )
            )
        )
        // Only a reconnection, where `lostAt` was set, goes through `publishConnection` and bumps
        // the revision. A routine refresh changes the lease without a revision change.
        return if (previous.lostAt != null) publishConnection(next, now) else next
    }

    /**
     * Applies lease expiry to every connection except pending leavers. `lostAt` is set to the
     * expiry moment (`lastSeenAt` + 5000), not to `now`. For `lastSeenAt` 1_000, a check at 5_999
     * changes nothing, at 6_000 it sets `lostAt` 6_000, and from 36_000 on it sets
     * `waitsForNextRound`.
     */
    private fun updatedConnectionState(
        state: CommandSession<ServerGameState>,
        now: Long,
    ): CommandSession<ServerGameState> {
        var changed = false
        val observedConnections = state.game.connections.mapValues { (playerId, old) ->
            if (playerId in state.game.pendingLeaves) return@mapValues old
            // An existing `lostAt` is never moved; `takeIf` leaves it null until the lease has
            // actually run out.
            val disconnectedAt = old.lostAt ?: (old.lastSeenAt + HEARTBEAT_LEASE_MILLIS)
                .takeIf { now >= it }
            // `waitsForNextRound` only turns on here; it is reset elsewhere, at round changes and
            // on `ReturnToGame`.
            val waitsForNextRound = old.waitsForNextRound ||
                (disconnectedAt != null && now >= disconnectedAt + QUICK_RETURN_MILLIS)
            old.copy(lostAt = disconnectedAt, waitsForNextRound = waitsForNextRound).also {
                if (it != old) changed = true
            }
        }
        // The original instance is returned when nothing changed, so `observeConnections` can
        // detect the no-op by equality.
        return if (changed) state.copy(game = state.game.copy(connections = observedConnections))
        else state
    }
    /**
     * Applies the same expiry rule as above, but to the actor alone. `receive` uses it so that a
     * lapsed lease already counts as lost when `ReturnToGame` is checked; an actor without a lease
     * is left alone.
     */
    private fun updatedActorConnectionState(
        state: CommandSession<ServerGameState>,
        actor: String,
        now: Long,
    ): CommandSession<ServerGameState> {
        if (actor in state.game.pendingLeaves) return state
        val old = state.game.connections[actor] ?: return state
        val disconnectedAt = old.lostAt ?: (old.lastSeenAt + HEARTBEAT_LEASE_MILLIS)
            .takeIf { now >= it }
        val updated = old.copy(
            lostAt = disconnectedAt,
            waitsForNextRound = old.waitsForNextRound ||
                (disconnectedAt != null && now >= disconnectedAt + QUICK_RETURN_MILLIS),
        )
        if (updated == old) return state
        return state.copy(
            game = state.game.copy(connections = state.game.connections + (actor to updated)),
        )
    }
    /**
     * Updates all leases and publishes only if some lease changed, so an idle tick with no
     * expiries leaves the revision as is.
     */
    private fun observeConnections(
        state: CommandSession<ServerGameState>,
        now: Long,
    ): CommandSession<ServerGameState> {
        val changed = updatedConnectionState(state, now)
        if (changed == state) return state
        return publishConnection(changed, now)
    }
    /**
     * After a connection change, the decision window is re-derived (a lost active human loses it),
     * the revision is bumped, `schedule` recalculates the deal time, and the result is recorded.
     */
    private fun publishConnection(
        state: CommandSession<ServerGameState>,
        now: Long,
    ): CommandSession<ServerGameState> {
        val (game, voting) = reconcile(state.game, state.sessionId, state.players, now)
        return GamePresentationProjector.record(
            state.copy(game = game, revision = Math.addExact(state.revision, 1L), decision = voting)
                .let { schedule(it, now) },
            now,
        )
    }
    /**
     * Players whose moves the rules engine makes: pending leavers plus players past the
     * quick-return grace. A player who is merely lost, still within the grace period, is not
     * included.
     */
    fun botControlledIds(game: ServerGameState): Set<String> =
        game.pendingLeaves +
            game.connections.filterValues { connection ->
                connection.waitsForNextRound
            }.keys
    /**
     * Credits recovered amounts to human seats only, adding them to both `balances` and
     * `topUpCredits` with overflow checks. Negative amounts are rejected, and an all-zero credit
     * list is a no-op even in an ended game.
     */
    fun recoverWallets(
        state: CommandSession<ServerGameState>,
        amounts: Map<String, Int>,
        now: Long,
    ): CommandSession<ServerGameState> {
        // `credits` is indexed by seat in `players`, which `validate` keeps aligned with the local
        // game's per-seat lists.
        val credits = state.players.map { player ->
            if (player.kind == PlayerKind.HUMAN) amounts[player.playerId] ?: 0 else 0
        }
        require(credits.all { it >= 0 })
        if (credits.all { it == 0 }) return state
        require(state.game.local.phase != GamePhase.ENDED)
        val old = state.game.local
        val balances = old.balances.mapIndexed { seat, balance ->
            Math.addExact(balance, credits[seat])
        }
        val topUpCredits = old.topUpCredits.mapIndexed { seat, accumulated ->
            Math.addExact(accumulated, credits[seat])
        }
        val recovered = state.copy(
            game = state.game.copy(
                local = old.copy(
                    balances = balances,
                    topUpUsed = old.topUpUsed.mapIndexed { seat, used ->
                        if (credits[seat] == 0) used
                        else SessionLifecycle.topUpUsedAfterBalanceChange(old.balances[seat], balances[seat], used)
                    },
                    topUpCredits = topUpCredits,
                ),
            ),
            revision = Math.addExact(state.revision, 1L),
        ).also(::validate)
        return GamePresentationProjector.record(recovered, now)
    }

    /**
     * Returns null when no round eligibility set is stored; otherwise it returns the current seat
     * indexes of eligible players, in seat order.
     */
    private fun dealEligibleSeats(
        players: List<GamePlayer>,
        game: ServerGameState,
    ): List<Int>? {
        val eligible = game.roundEligiblePlayerIds.ifEmpty { return null }
        return players.indices.filter { seat -> players[seat].playerId in eligible }
    }

    /**
     * Builds a new session with the first reseat slot one voting interval after `now`. It
     * validates the skeleton before deriving the first decision window and deal time.
     */
    fun create(
        sessionId: String,
        playersBySeat: List<GamePlayer>,
        initial: LocalGame,
        now: Long,
        randomSeed: Long,
    ): CommandSession<ServerGameState> {
        require(now >= 0L)
        val skeleton = CommandSession(
            sessionId = sessionId,
            players = playersBySeat,
            game = ServerGameState(
                local = initial,
                randomSeed = randomSeed,
                nextReseatAt = Math.addExact(now, ReseatVoting.INTERVAL_MILLIS),
            ),
        )
        validate(skeleton)
        val (game, voting) = reconcile(skeleton.game, sessionId, playersBySeat, now)
        // `schedule` sets `nextRoundAt` only if the initial game is in a settled READY phase with
        // enough players.
        val created = schedule(skeleton.copy(game = game, decision = voting), now)
        return GamePresentationProjector.record(created, now)
    }

    /**
     * Applies one authenticated command. Game-level effects are computed in the lambda, and
     * `GameCommandProcessor` decides the result from the returned `CommandEffect`. When the
     * revision moved, the new session is rescheduled and recorded.
     */
    fun receive(
        state: CommandSession<ServerGameState>,
        authenticatedPlayerId: String,
        command: GameCommand,
        receivedAtServerMillis: Long,
        reserveAmount: Int = 0,
    ): CommandResult<ServerGameState> {
        validate(state)
        val actionKey = ActionKey(authenticatedPlayerId, command.actionId)
        // For a `ReturnToGame` that passes all these checks and is not already journaled, the
        // actor's lease is expired first. That way a player whose heartbeat lapsed, but who was
        // not yet marked lost, can return.
        val observationState = if (
            command.body == CommandBody.ReturnToGame &&
            actionKey !in state.journal &&
            authenticatedPlayerId !in state.game.pendingLeaves &&
            state.game.local.phase != GamePhase.ENDED &&
            command.sessionId == state.sessionId &&
            command.protocolVersion == GAME_PROTOCOL_VERSION &&
            command.turnId == null &&
            command.actionId.isNotBlank() &&
            receivedAtServerMillis >= 0L &&
            state.players.any { it.playerId == authenticatedPlayerId && it.kind == PlayerKind.HUMAN }
        ) updatedActorConnectionState(state, authenticatedPlayerId, receivedAtServerMillis) else state
        val result = GameCommandProcessor.process(
            state = observationState,
            authenticatedPlayerId = authenticatedPlayerId,
            command = command,
            receivedAtServerMillis = receivedAtServerMillis,
        ) { game, actor, body ->
            val seat = state.players.indexOfFirst { it.playerId == actor }
            when {
                body is CommandBody.ProposeReseat || body is CommandBody.VoteReseat -> {
                    // Leavers, disconnected players and finished games cannot propose or vote.
                    if (
                        actor in game.pendingLeaves ||
                        game.connections[actor]?.lostAt != null ||
                        game.local.phase == GamePhase.ENDED
                    ) CommandEffect.Rejected(CommandError.ILLEGAL_ACTION)
                    else {
                        val next = if (body is CommandBody.ProposeReseat) {
                            // Only one proposal or one open or accepted ballot can exist at a
                            // time.
                            if (
                                game.reseatRequestedAt != null ||
                                game.reseatBallot?.status in
                                setOf(ReseatStatus.OPEN, ReseatStatus.ACCEPTED)
                            ) return@process CommandEffect.Rejected(CommandError.ILLEGAL_ACTION)
                            val requested = game.copy(reseatRequestedAt = receivedAtServerMillis)
                            // `advanceReseat` may open the ballot at once if the round is settled
                            // and a connected human exists; otherwise the request waits.
                            advanceReseat(
                                requested,
                                state.players,
                                state.sessionId,
                                receivedAtServerMillis,
                            )
                        } else run {
                            val vote = body as CommandBody.VoteReseat
                            val ballot = game.reseatBallot
                                ?.takeIf { it.ballotId == vote.ballotId }
                                ?: return@process CommandEffect.Rejected(
                                    CommandError.ILLEGAL_ACTION,
                                )
                            // `ReseatVoting.vote` returns null for a vote it does not accept,
                            // which becomes `ILLEGAL_ACTION`.
                            val voted = ReseatVoting.vote(
                                ballot = ballot,
                                actor = actor,
                                agree = vote.agree,
                                now = receivedAtServerMillis,
                            ) ?: return@process CommandEffect.Rejected(
                                CommandError.ILLEGAL_ACTION,
                            )
                            // A vote that closes the ballot restarts the reseat interval from now.
                            // An accepted ballot also makes the next round due immediately, so
                            // `advance` applies the reseat on its next pass.
                            game.copy(
                                reseatBallot = voted,
                                nextReseatAt = if (voted.status == ReseatStatus.OPEN) {
                                    game.nextReseatAt
                                } else {
                                    Math.addExact(receivedAtServerMillis, ReseatVoting.INTERVAL_MILLIS)
                                },
                                nextRoundAt = if (voted.status == ReseatStatus.ACCEPTED) {
                                    receivedAtServerMillis
                                } else game.nextRoundAt,
                            )
                        }
                        // Reseat changes do not affect the local game, so the existing decision is
                        // passed through.
                        CommandEffect.Applied(next, state.decision)
                    }
                }
                body == CommandBody.LeaveSession -> {
                    if (
                        actor in game.pendingLeaves ||
                        game.local.phase == GamePhase.ENDED
                    ) CommandEffect.Rejected(CommandError.ILLEGAL_ACTION)
                    else {
                        // Leaving only marks the player; the seat is removed at the round boundary
                        // by `advance`, and until then bots play it.
                        val next = game.copy(pendingLeaves = game.pendingLeaves + actor)
                        val (reconciled, voting) = reconcile(
                            next,
                            state.sessionId,
                            state.players,
                            receivedAtServerMillis,
                        )
                        CommandEffect.Applied(reconciled, voting)
                    }
                }
                body == CommandBody.ReturnToGame -> {
                    if (
                        actor in game.pendingLeaves ||
                        game.local.phase == GamePhase.ENDED
                    ) CommandEffect.Rejected(CommandError.ILLEGAL_ACTION)
                    else {
                        val previous = game.connections[actor]
                            ?: return@process CommandEffect.Rejected(CommandError.ILLEGAL_ACTION)
                        // A return is accepted only from a player marked lost or waiting.
                        // Otherwise there is nothing to return from.
                        if (previous.lostAt == null && !previous.waitsForNextRound) {
                            return@process CommandEffect.Rejected(CommandError.ILLEGAL_ACTION)
                        }
                        // A brand-new lease clears both `lostAt` and `waitsForNextRound`, giving
                        // the seat back to the human immediately.
                        val next = game.copy(
                            connections = game.connections +
                                (actor to ConnectionSeat(receivedAtServerMillis)),
                        )
                        val (reconciled, voting) = reconcile(
                            next,
                            state.sessionId,
                            state.players,
                            receivedAtServerMillis,
                        )
                        CommandEffect.Applied(reconciled, voting)
                    }
                }
                // Gameplay commands are refused from bot-controlled or disconnected players and
                // after the game has ended.
                actor in botControlledIds(game) ||
                    game.connections[actor]?.lostAt != null ||
                    game.local.phase == GamePhase.ENDED -> CommandEffect.Rejected(CommandError.ILLEGAL_ACTION)
                else -> {
                    // Each gameplay command maps to one `LocalGameReducer` call for the actor's
                    // seat; `reserveAmount` is used only by `RequestTopUp`.
                    val updated = when (body) {
                        is CommandBody.Participate -> LocalGameReducer.participateForSeat(
                            game.local,
                            seat,
                            body.play,
                            receivedAtServerMillis,
                            game.random(),
                            dealEligibleSeats(state.players, game),
                        )
                        is CommandBody.PlayCard -> LocalGameReducer.playForSeat(
                            game.local, seat, body.cardId, receivedAtServerMillis,
                        )
                        is CommandBody.ChooseCapture -> LocalGameReducer.chooseForSeat(
                            game.local, seat, body.tableCardId, receivedAtServerMillis,
                        )
                        CommandBody.RequestTopUp -> LocalGameReducer.topUpForSeat(
                            game.local, seat, receivedAtServerMillis, reserveAmount,
                        )
                        else -> return@process CommandEffect.Rejected(CommandError.UNSUPPORTED_COMMAND)
                    }
                    // An unchanged local game means the rules engine refused the move.
                    if (updated == game.local) {
                        CommandEffect.Rejected(CommandError.ILLEGAL_ACTION)
                    } else {
                        require(updated.valid())
                        // `randomStep` rises with every accepted gameplay change.
                        val next = game.copy(
                            local = updated,
                            randomStep = Math.addExact(game.randomStep, 1L),
                        )
                        val (reconciled, voting) = reconcile(
                            next,
                            state.sessionId,
                            state.players,
                            receivedAtServerMillis,
                        )
                        CommandEffect.Applied(reconciled, voting)
                    }
                }
            }
        }
        // When the revision did not move, the result is returned untouched; any changed revision
        // is followed by `schedule` and `record`.
        return if (result.session.revision == observationState.revision) result
        else result.copy(
            session = GamePresentationProjector.record(
                schedule(result.session, receivedAtServerMillis),
                receivedAtServerMillis,
            ),
        )
    }

    /**
     * Public entry point; a new reseat ballot may be opened during this step.
     */
    fun advance(
        input: CommandSession<ServerGameState>,
        now: Long,
        arrivals: List<Arrival> = emptyList(),
    ): CommandSession<ServerGameState> =
        advance(input, now, arrivals, deferNewReseat = false)

    /**
     * One time-driven step in fixed order: expire leases, close or open reseat ballots, end an
     * empty session, fill leavers' seats at a full table, seat arrivals, apply an accepted reseat,
     * drop leavers, resolve first-round seating, then deal or tick and re-derive the decision.
     * Several stages return early, so later stages see only the states that reach them.
     */
    private fun advance(
        input: CommandSession<ServerGameState>,
        now: Long,
        arrivals: List<Arrival>,
        deferNewReseat: Boolean,
    ): CommandSession<ServerGameState> {
        require(now >= 0L)
        // Leases are not observed after the game has ended.
        val connected = if (input.game.local.phase == GamePhase.ENDED) {
            input
        } else {
            observeConnections(input, now)
        }
        validate(connected)
        if (connected.game.local.phase == GamePhase.ENDED) return connected
        // The recursive call after seating arrivals passes `deferNewReseat`, so reseat voting is
        // not advanced again within the same step.
        val voting = if (deferNewReseat) connected.game else advanceReseat(
            connected.game,
            connected.players,
            connected.sessionId,
            now,
        )
        val votingState = if (voting != connected.game) GamePresentationProjector.record(
            connected.copy(game = voting, revision = Math.addExact(connected.revision, 1L)),
            now,
        ) else connected
        // Roster changes happen only in a settled READY phase with no pending notices.
        val readyForRoster = votingState.game.local.phase == GamePhase.READY &&
            votingState.game.local.notices.isEmpty()
        // With no arrivals and every human leaving, the session ends instead of dealing another
        // round to bots.
        if (readyForRoster && arrivals.isEmpty() && votingState.players.none {
                it.kind == PlayerKind.HUMAN && it.playerId !in votingState.game.pendingLeaves
            }
        ) {
            return GamePresentationProjector.record(votingState.copy(
                game = votingState.game.copy(
                    local = votingState.game.local.copy(
                        phase = GamePhase.ENDED,
                        phaseStarted = now,
                        serial = votingState.game.local.serial + 1,
                    ),
                    turn = null,
                    nextRoundAt = null,
                ),
                revision = Math.addExact(votingState.revision, 1L),
                decision = null,
            ), now)
        }
        // At a full table of 8 with leavers, once the deal time has passed, departed seats become
        // deterministic bots with balance 20 and a cleared top-up flag. The seat count stays at 8,
        // so later arrivals can take those bot seats.
        val rosterState = run {
            if (!readyForRoster || votingState.players.size != 8 || votingState.game.pendingLeaves.isEmpty()) {
                votingState
            } else {
                val scheduled = votingState.game.nextRoundAt
                if (scheduled == null || now < scheduled) {
                    votingState
                } else {
                    val departed = votingState.game.pendingLeaves
                    val departedSeats = votingState.players.indices
                        .filter { votingState.players[it].playerId in departed }
                        .toSet()
                    val replacementBots = votingState.players.mapIndexed { seat, player ->
                        if (seat in departedSeats) replacementBot(votingState.sessionId, player, seat)
                        else player
                    }
                    val replacementBalances = votingState.game.local.balances.mapIndexed { seat, balance ->
                        if (seat in departedSeats) 20 else balance
                    }
                    val replacementTopUpUsed = votingState.game.local.topUpUsed.mapIndexed { seat, used ->
                        if (seat in departedSeats) false else used
                    }
                    val restarted = votingState.game.local.copy(
                        balances = replacementBalances,
                        topUpUsed = replacementTopUpUsed,
                    )
                    GamePresentationProjector.record(votingState.copy(
                        players = replacementBots,
                        game = votingState.game.copy(
                            local = restarted,
                            presentation = emptyMap(),
                            pendingLeaves = emptySet(),
                            formerPlayerIds = votingState.game.formerPlayerIds + departed,
                            botAssistedPlayers = votingState.game.botAssistedPlayers - departed,
                            connections = votingState.game.connections - departed,
                            roundEligiblePlayerIds = votingState.game.roundEligiblePlayerIds
                                .map { id ->
                                    val seat = votingState.players.indexOfFirst { it.playerId == id }
                                    // Eligibility is carried over to the replacement bot in the
                                    // same seat, so the set keeps its size.
                                    if (id in departed) replacementBots[seat].playerId else id
                                }
                                .toSet(),
                        ),
                        revision = Math.addExact(votingState.revision, 1L),
                    ), now)
                }
            }
        }
        // Available seats are those neither leaving nor lost; bots have no lease and therefore
        // always count as available.
        val available = rosterState.players.indices.filter { seat ->
            val playerId = rosterState.players[seat].playerId
            playerId !in rosterState.game.pendingLeaves && rosterState.game.connections[playerId]?.lostAt == null
        }
        // True when some non-leaving player is lost but still within the grace period; the next
        // deal is held for them.
        val hasQuickReturnWait = rosterState.game.connections.any { (playerId, lease) ->
            playerId !in rosterState.game.pendingLeaves &&
                lease.lostAt != null &&
                !lease.waitsForNextRound
        }
        // A settled table with an open ballot does nothing else until the ballot closes.
        if (readyForRoster && rosterState.game.reseatBallot?.status == ReseatStatus.OPEN) return rosterState
        // Arrivals beyond the bot count add seats. With 3 available seats, 2 bots and 4 arrivals,
        // the result is 3 + 2 = 5. Replacing a bot leaves the count unchanged because bots are
        // already available.
        val availableWithArrivals = available.size + (arrivals.size - rosterState.players.count { it.kind == PlayerKind.BOT }).coerceAtLeast(0)
        // Arrivals wait until the scheduled deal time. Without one, they wait until 5 s after the
        // later of the phase start and the notice deadline.
        val arrivalDeadline = rosterState.game.nextRoundAt ?: Math.addExact(
            maxOf(
                rosterState.game.local.phaseStarted,
                rosterState.game.local.noticeDeadline,
            ),
            5_000L,
        )
        if (readyForRoster && arrivals.isNotEmpty() && !hasQuickReturnWait &&
            now >= arrivalDeadline &&
            rosterState.players.count { it.playerId !in rosterState.game.pendingLeaves } >= SessionLifecycle.minimumParticipants &&
            availableWithArrivals >= SessionLifecycle.minimumParticipants
        ) {
            // After seating, the deal is forced to `now` and `advance` runs again, so arrivals
            // join a round dealt in this same call. The `require` confirms that exactly one round
            // began.
            val prepared = prepareArrivals(rosterState, arrivals, now)
            val activated = advance(
                prepared.copy(game = prepared.game.copy(nextRoundAt = now)),
                now,
                emptyList(),
                deferNewReseat = true,
            )
            require(activated.game.local.round == rosterState.game.local.round + 1)
            validate(activated)
            return activated
        }
        // An accepted reseat is applied once its deal time has come, if enough players are
        // available and nobody is in the grace period.
        if (readyForRoster &&
            rosterState.game.reseatBallot?.status == ReseatStatus.ACCEPTED &&
            !hasQuickReturnWait && available.size >= SessionLifecycle.minimumParticipants &&
            rosterState.game.nextRoundAt.let { it != null && now >= it }
        ) {
            return applyReseat(rosterState, available, now)
        }
        // Below a full table, leavers are dropped outright instead of being replaced by bots.
        val playable = if (!readyForRoster || rosterState.game.pendingLeaves.isEmpty()) rosterState else {
            val remaining = rosterState.players.indices.filter { seat ->
                rosterState.players[seat].playerId !in rosterState.game.pendingLeaves
            }
            // The session ends when too few seats remain, or when no human remains and nobody is
            // arriving.
            if (remaining.size < SessionLifecycle.minimumParticipants ||
                (arrivals.isEmpty() && remaining.none { rosterState.players[it].kind == PlayerKind.HUMAN })
            ) {
                return GamePresentationProjector.record(rosterState.copy(
                    game = rosterState.game.copy(
                        local = rosterState.game.local.copy(
                            phase = GamePhase.ENDED,
                            phaseStarted = now,
                            serial = rosterState.game.local.serial + 1,
                        ),
                        turn = null,
                        nextRoundAt = null,
                    ),
                    revision = Math.addExact(rosterState.revision, 1L),
                    decision = null,
                ), now)
            }
            // The shrinking deal uses the remaining seats plus positions of available seats within
            // `remaining`. For example, remaining [0, 2, 3] and available [0, 3] give [0, 2].
            if (available.size >= SessionLifecycle.minimumParticipants &&
                !hasQuickReturnWait &&
                rosterState.game.nextRoundAt.let { it != null && now >= it }
            ) {
                val local = LocalGameReducer.nextRoundWithSeats(
                    rosterState.game.local,
                    remaining,
                    now,
                    rosterState.game.random(),
                    available.map(remaining::indexOf),
                )
                val players = remaining.map(rosterState.players::get)
                val next = rosterState.game.copy(
                    local = local,
                    randomStep = Math.addExact(rosterState.game.randomStep, 1L),
                    turn = null,
                    nextRoundAt = null,
                    presentation = emptyMap(),
                    pendingLeaves = emptySet(),
                    formerPlayerIds = rosterState.game.formerPlayerIds + rosterState.game.pendingLeaves,
                    roundEligiblePlayerIds = available.map { rosterState.players[it].playerId }.toSet(),
                    connections = rosterState.game.connections
                        .filterKeys { playerId -> players.any { it.playerId == playerId } }
                        .mapValues { (_, lease) -> lease.copy(waitsForNextRound = lease.lostAt != null) },
                    botAssistedPlayers = emptySet(),
                )
                val (reconciled, voting) = reconcile(next, rosterState.sessionId, players, now)
                return GamePresentationProjector.record(
                    rosterState.copy(
                        players = players,
                        game = reconciled,
                        revision = Math.addExact(rosterState.revision, 1L),
                        decision = voting,
                    ),
                    now,
                )
            }
            rosterState
        }
        // A settled table with too few available players, or with someone in the grace period,
        // only refreshes its deal time.
        if (readyForRoster &&
            (available.size < SessionLifecycle.minimumParticipants || hasQuickReturnWait)
        ) return schedule(playable, now)
        val current = playable.game.local
        // In round 1, once every order card is shown and the phase duration has passed, all seat
        // lists and `players` are permuted by `TurnOrderResolver`, and the first player in the new
        // order starts.
        val ordered = if (
            current.phase != GamePhase.ORDER || current.round != 1 ||
            current.orderShown != current.participantCount ||
            now - current.phaseStarted < current.duration()
        ) playable else {
            val order = TurnOrderResolver.seatingOrder(current.orderCards.map(::listOf))
            val nextLocal = current.copy(
                activePlayer = 0,
                startingPlayer = 0,
                balances = order.map { current.balances[it] },
                topUpUsed = order.map { current.topUpUsed[it] },
                topUpCredits = order.map { current.topUpCredits[it] },
                hands = order.map { current.hands[it] },
                captured = order.map { current.captured[it] },
                orderCards = order.map { current.orderCards[it] },
                deltas = order.map { current.deltas[it] },
            )
            playable.copy(
                players = order.map(playable.players::get),
                game = playable.game.copy(local = nextLocal, presentation = emptyMap()),
            )
        }
        // A due deal requires the scheduled time to have passed and the round to be settled with
        // no notices.
        val pendingDeal = ordered.game.nextRoundAt?.let { scheduled ->
            scheduled.takeIf {
                now >= it &&
                    ordered.game.local.phase == GamePhase.READY &&
                    ordered.game.local.notices.isEmpty()
            }
        }
        val localCandidate = if (pendingDeal != null) {
            // Deals the next round to the available seats; otherwise the rules engine ticks with
            // human seats that exclude bot-controlled players.
            LocalGameReducer.nextRoundWithEligibleSeats(
                s = ordered.game.local,
                eligible = available,
                now = now,
                random = ordered.game.random(),
            )
        } else {
            LocalGameReducer.tick(
                s = ordered.game.local,
                now = now,
                random = ordered.game.random(),
                control = control(
                    ordered.players,
                    botControlledIds(ordered.game),
                ).copy(dealEligibleSeats = dealEligibleSeats(ordered.players, ordered.game)),
            )
        }
        // Any invalid state from the rules engine aborts the step.
        require(localCandidate.valid())
        val changed = localCandidate != ordered.game.local
        val activePlayer = ordered.players.getOrNull(ordered.game.local.activePlayer)
        // Detects the tick itself resolving the active human's pending decision: leaving TURN, a
        // new choice or leaving CHOICE, or a new decided seat in unforced participation.
        val humanDecisionChanged = when (ordered.game.local.phase) {
            GamePhase.TURN -> localCandidate.phase != ordered.game.local.phase
            GamePhase.CHOICE -> localCandidate.chosenId != ordered.game.local.chosenId ||
                localCandidate.phase != ordered.game.local.phase
            GamePhase.PARTICIPATION -> !ordered.game.local.participationForced &&
                localCandidate.decidedSeats != ordered.game.local.decidedSeats
            else -> false
        }
        // Bot assistance accumulates within a round and resets when a new round starts.
        val botAssisted: Set<String> = if (localCandidate.round != ordered.game.local.round) {
            emptySet()
        } else {
            ordered.game.botAssistedPlayers +
                listOfNotNull(
                    activePlayer?.takeIf {
                        // Only a human active player whose decision the tick changed is marked.
                        changed && humanDecisionChanged && it.kind == PlayerKind.HUMAN
                    }?.playerId,
                )
        }
        val advanced = ordered.copy(
            game = ordered.game.copy(
                local = localCandidate,
                randomStep = if (changed) Math.addExact(ordered.game.randomStep, 1L) else ordered.game.randomStep,
                botAssistedPlayers = botAssisted,
                roundEligiblePlayerIds = if (localCandidate.round != ordered.game.local.round) {
                    available.map { ordered.players[it].playerId }.toSet()
                } else ordered.game.roundEligiblePlayerIds,
                connections = if (localCandidate.round != ordered.game.local.round) {
                    ordered.game.connections.mapValues { (_, lease) ->
                        lease.copy(waitsForNextRound = lease.lostAt != null)
                    }
                } else ordered.game.connections,
            ),
        )
        val (game, decision) = reconcile(
            advanced.game,
            advanced.sessionId,
            advanced.players,
            now,
        )
        val reconciledState = advanced.copy(
            game = game,
            decision = decision,
        )
        val scheduled = schedule(reconciledState, now)
        // When neither the game nor the decision changed, `ordered` is returned without a revision
        // bump.
        if (scheduled.game == ordered.game && decision == ordered.decision) return ordered
        return GamePresentationProjector.record(
            scheduled.copy(revision = Math.addExact(ordered.revision, 1L)),
            now,
        )
    }

    /**
     * Sets `nextRoundAt` only for a settled READY phase where enough players are available, or
     * where the session should end. An existing deadline is kept; otherwise it is `now` + 5 s. In
     * every other state it is cleared to null.
     */
    private fun schedule(
        state: CommandSession<ServerGameState>,
        now: Long,
    ): CommandSession<ServerGameState> {
        val game = state.game
        val local = game.local
        var nextDeal: Long? = null
        val availableCount = state.players.count { player ->
            player.playerId !in game.pendingLeaves && game.connections[player.playerId]?.lostAt == null
        }
        // `ended` lets a dead session still get a deal time, so `advance` reaches its
        // end-of-session branches.
        val ended = state.players.count { it.playerId !in game.pendingLeaves } < SessionLifecycle.minimumParticipants ||
            state.players.none {
                it.kind == PlayerKind.HUMAN &&
                    it.playerId !in game.pendingLeaves
            }
        if (
            local.phase == GamePhase.READY &&
            local.notices.isEmpty() &&
            (availableCount >= SessionLifecycle.minimumParticipants || ended)
        ) {
            nextDeal = game.nextRoundAt ?: Math.addExact(now, 5_000L)
        }
        return state.copy(
            game = game.copy(nextRoundAt = nextDeal),
        )
    }
    /**
     * Builds one player's view from the local game, adding the server-side leave, connection and
     * reseat status.
     */
    fun snapshot(
        state: CommandSession<ServerGameState>,
        authenticatedPlayerId: String,
        now: Long,
    ): PlayerSnapshot {
        validate(state)
        val base = PlayerSnapshotProjector.project(
            game = state.game.local,
            sessionId = state.sessionId,
            revision = state.revision,
            serverNowMillis = now,
            playersBySeat = state.players,
            selfPlayerId = authenticatedPlayerId,
            decision = state.decision,
        )
        // Disconnected means `lostAt` is set; returning means the player waits for the next round.
        // A player can appear in both sets.
        val snapshotDisconnected = state.game.connections
            .filterValues { lease -> lease.lostAt != null }.keys
        val snapshotWaiting = state.game.connections
            .filterValues { lease -> lease.waitsForNextRound }.keys
        return base.copy(
            leavingPlayerIds = state.game.pendingLeaves,
            disconnectedPlayerIds = snapshotDisconnected,
            returningPlayerIds = snapshotWaiting,
            reseatBallot = state.game.reseatBallot,
            nextReseatAt = state.game.nextReseatAt,
            reseatRequestedAt = state.game.reseatRequestedAt,
        )
    }
    /**
     * Human seats exclude the given ids (`advance` passes the bot-controlled ids), so the engine
     * plays those seats. Bot seats get automatic top-ups.
     */
    fun control(
        players: List<GamePlayer>,
        pendingLeaves: Set<String> = emptySet(),
    ): GameControl = GameControl(
        humanSeats = players.indices
            .filter { players[it].kind == PlayerKind.HUMAN && players[it].playerId !in pendingLeaves }
            .toSet(),
        networkDeadlines = true,
        automaticTopUpSeats = players.indices.filter { players[it].kind == PlayerKind.BOT }.toSet(),
    )

    /**
     * Throws on any broken invariant: a valid, non-leaving local game sized to `players`;
     * non-negative counters and timestamps; bot-assisted, leaving and eligible ids seated; former
     * ids not seated; at most 8 players and 1024 former ids; a lease for exactly every human when
     * any exist.
     */
    private fun validate(state: CommandSession<ServerGameState>) {
        require(state.game.local.valid() && !state.game.local.leaving)
        require(state.players.size == state.game.local.participantCount)
        require(state.game.randomStep >= 0L && state.game.decisionSequence >= 0L)
        require(state.game.reseatSequence >= 0L && (state.game.nextReseatAt == null || state.game.nextReseatAt >= 0L))
        require(state.game.botAssistedPlayers.all { playerId ->
            state.players.any { it.playerId == playerId && it.kind == PlayerKind.HUMAN }
        })
        state.game.reseatBallot?.let { require(it.valid()) }
        require(state.game.reseatRequestedAt == null || state.game.reseatRequestedAt >= 0L)
        val ids = state.players.map { it.playerId }.toSet()
        require(
            state.game.pendingLeaves.all(ids::contains) &&
                state.game.formerPlayerIds.none(ids::contains),
        )
        require(ids.size <= 8)
        require(state.game.formerPlayerIds.size <= 1024)
        // Eligibility is either unset or between `minimumParticipants` and the table size, and
        // every eligible id is seated.
        require(
            state.game.roundEligiblePlayerIds.isEmpty() ||
                state.game.roundEligiblePlayerIds.size in SessionLifecycle.minimumParticipants..ids.size &&
                state.game.roundEligiblePlayerIds.all(ids::contains),
        )
        require(
            state.game.connections.isEmpty() ||
                state.game.connections.keys ==
                state.players.filter { it.kind == PlayerKind.HUMAN }.map { it.playerId }.toSet(),
        )
        // `lostAt`, when set, can never precede `lastSeenAt`.
        require(
            state.game.connections.values.all { lease ->
                lease.lastSeenAt >= 0L && (lease.lostAt == null || lease.lostAt >= lease.lastSeenAt)
            },
        )
    }

    /**
     * Voters are humans who are neither leaving nor disconnected. The ballot id combines the
     * session id and an increasing sequence, and opening it clears the pending request.
     */
    private fun openReseat(
        game: ServerGameState,
        players: List<GamePlayer>,
        sessionId: String,
        now: Long,
    ): ServerGameState {
        val eligible = players.filter { player ->
            player.kind == PlayerKind.HUMAN &&
                player.playerId !in game.pendingLeaves &&
                game.connections[player.playerId]?.lostAt == null
        }.map { it.playerId }
        val sequence = Math.addExact(game.reseatSequence, 1L)
        return game.copy(
            reseatSequence = sequence,
            reseatBallot = ReseatVoting.open(
                id = "$sessionId:reseat:$sequence",
                voters = eligible,
                now = now,
            ),
            reseatRequestedAt = null,
        )
    }

    /**
     * Moves reseat voting forward. It closes an open ballot when `ReseatVoting.close` decides,
     * keeps an accepted ballot waiting for `advance`, and otherwise records the next slot, files a
     * request when the slot arrives, and opens a ballot in a settled READY round.
     */
    private fun advanceReseat(
        game: ServerGameState,
        players: List<GamePlayer>,
        sessionId: String,
        now: Long,
    ): ServerGameState {
        val ballot = game.reseatBallot
        if (ballot != null && ballot.status == ReseatStatus.OPEN) {
            val closed = ReseatVoting.close(ballot, now)
            return if (closed == ballot) game else {
                val accepted = closed.status == ReseatStatus.ACCEPTED
                game.copy(
                    reseatBallot = closed,
                    nextReseatAt = Math.addExact(if (accepted) now else ballot.closesAt, ReseatVoting.INTERVAL_MILLIS),
                    nextRoundAt = if (accepted) now
                    else game.nextRoundAt,
                )
            }
        }
        if (ballot?.status == ReseatStatus.ACCEPTED) return game
        // With no recorded slot, the first one is `now` + interval; it is stored even if nothing
        // else happens.
        val scheduled = game.nextReseatAt ?: Math.addExact(now, ReseatVoting.INTERVAL_MILLIS)
        val recorded = if (game.nextReseatAt != null) game else {
            game.copy(nextReseatAt = scheduled)
        }
        // A request is filed automatically when the slot time arrives; an existing request is
        // kept.
        val requested = if (recorded.reseatRequestedAt != null || now < scheduled) recorded else {
            recorded.copy(reseatRequestedAt = now)
        }
        if (requested.reseatRequestedAt == null || game.local.phase != GamePhase.READY ||
            game.local.notices.isNotEmpty()
        ) return requested
        // Without a connected, non-leaving human, the request stays pending and no ballot opens.
        return if (players.none {
                it.kind == PlayerKind.HUMAN &&
                    it.playerId !in game.pendingLeaves &&
                    game.connections[it.playerId]?.lostAt == null
            }
        ) requested else openReseat(requested, players, sessionId, now)
    }

    /**
     * Applies an accepted reseat as a new round: leavers are dropped, one shuffled deck card is
     * drawn per remaining seat, and `TurnOrderResolver` orders the seats. Balances and top-up
     * flags follow the players; credits, hands and deltas are reset.
     */
    private fun applyReseat(
        state: CommandSession<ServerGameState>,
        available: List<Int>,
        now: Long,
    ): CommandSession<ServerGameState> {
        val old = state.game
        val remaining = state.players.indices.filter { state.players[it].playerId !in old.pendingLeaves }
        val cards = HatoDeck.cards.shuffled(old.random()).take(remaining.size)
        val orderedSeats = TurnOrderResolver.seatingOrder(cards.map(::listOf))
        val seats = orderedSeats.map { remaining[it] }
        val players = seats.map { state.players[it] }
        // Eligible seats are positions in the new order whose old seat was available; the first
        // one starts the round.
        val eligible = seats.indices.filter { seats[it] in available }
        val active = eligible.first()
        val difficulty = old.local.difficulty
        val replacementLocal = LocalGame(
            difficulty = difficulty,
            fast = old.local.fast,
            round = Math.addExact(old.local.round, 1),
            activePlayer = active,
            startingPlayer = active,
            balances = seats.map { old.local.balances[it] },
            topUpUsed = seats.map { old.local.topUpUsed[it] },
            topUpCredits = List(seats.size) { 0 },
            hands = List(seats.size) { emptyList() },
            captured = List(seats.size) { emptyList() },
            orderCards = orderedSeats.map { cards[it] },
            phaseStarted = now,
            serial = old.local.serial + 1,
            deltas = List(seats.size) { 0 },
            event = "Местоимен — определяем новую рассадку",
            roundSeats = eligible,
        )
        // Leavers move to `formerPlayerIds`, and the ballot is marked APPLIED so that
        // `advanceReseat` does not apply it again.
        val next = old.copy(
            local = replacementLocal,
            randomStep = Math.addExact(old.randomStep, 1L),
            turn = null,
            nextRoundAt = null,
            presentation = emptyMap(),
            pendingLeaves = emptySet(),
            formerPlayerIds = old.formerPlayerIds + old.pendingLeaves,
            roundEligiblePlayerIds = eligible.map { players[it].playerId }.toSet(),
            connections = old.connections
                .filterKeys { playerId -> players.any { it.playerId == playerId } }
                .mapValues { (_, lease) -> lease.copy(waitsForNextRound = lease.lostAt != null) },
            reseatBallot = requireNotNull(old.reseatBallot).copy(status = ReseatStatus.APPLIED),
            botAssistedPlayers = emptySet(),
        )
        return GamePresentationProjector.record(
            state.copy(
                players = players,
                game = next,
                revision = Math.addExact(state.revision, 1L),
                decision = null,
            ).also(::validate),
            now,
        )
    }

    /**
     * Derives the active human's decision window and the prompt to publish. Bots, bot-controlled
     * or disconnected actors, and phases outside participation or turn play get no window.
     */
    private fun reconcile(
        game: ServerGameState,
        sessionId: String,
        players: List<GamePlayer>,
        now: Long,
    ): Pair<ServerGameState, DecisionWindow?> {
        val source = game.local
        val actor = players[source.activePlayer]
        val participation = source.phase == GamePhase.PARTICIPATION &&
            !source.participationForced
        val turn = source.phase == GamePhase.TURN || source.phase == GamePhase.CHOICE ||
            source.phase == GamePhase.PLAY || source.phase == GamePhase.CAPTURE ||
            source.phase == GamePhase.REST || source.phase == GamePhase.DRAW
        if (
            actor.kind != PlayerKind.HUMAN ||
            actor.playerId in botControlledIds(game) ||
            game.connections[actor.playerId]?.lostAt != null ||
            (!participation && !turn)
        ) {
            return game.copy(turn = null) to null
        }
        val kind = when {
            participation -> DecisionKind.PARTICIPATION
            source.phase == GamePhase.CHOICE -> DecisionKind.CHOOSE_CAPTURE
            else -> DecisionKind.PLAY_CARD
        }
        // A participation decision waits until pending notices have been shown.
        val ready = !participation || (source.notices.isEmpty() && now >= source.noticeStartsAt)
        // The window start is `turnDeadline` minus 30 s; together with player and kind, it decides
        // whether an existing window continues.
        val startedAt = source.turnDeadline - 30_000L
        // An existing window is reused, keeping its id and sequence, for the same player, start
        // time and participation flag, so repeated reconciles do not mint new ids.
        val previous = game.turn?.takeIf { existing ->
            existing.playerId == actor.playerId &&
                existing.startedAtServerMillis == startedAt &&
                (existing.kind == DecisionKind.PARTICIPATION) == participation
        }
        // A new window is not opened before notices have been shown or before the participation
        // deadline is set.
        if (previous == null && (!ready || (participation && !source.participationDeadlineSet))) {
            return game.copy(turn = null) to null
        }
        val sequence = if (previous != null) game.decisionSequence else Math.addExact(game.decisionSequence, 1L)
        val normalized = previous?.copy(kind = kind)
            ?: DecisionWindow("$sessionId:decision:$sequence", actor.playerId, kind, startedAt)
        // The prompt is published only in PARTICIPATION, TURN or CHOICE. In PLAY, CAPTURE, REST or
        // DRAW, the window is stored without a prompt.
        val prompt = normalized.takeIf {
            ready && (
                source.phase == GamePhase.PARTICIPATION ||
                    source.phase == GamePhase.TURN ||
                    source.phase == GamePhase.CHOICE
                )
        }
        return game.copy(turn = normalized, decisionSequence = sequence) to prompt
    }
}
