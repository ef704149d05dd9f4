/*
 * Checks an authenticated player's command against a session, then either applies it through a
 * caller-supplied function or answers with an error receipt. It returns a new session value
 * instead of mutating the old one. Checks run in a fixed order: session, journal replay,
 * membership and human identity, protocol version, field validity, then turn checks for decision
 * commands. Failures before the turn checks leave the session untouched. Later failures and all
 * successes are journaled under the player and action id, so resending an identical command
 * returns the same receipt.
 */
package ru.nordadex.game.protocol

object GameCommandProcessor {
    fun <T> process(
        state: CommandSession<T>,
        authenticatedPlayerId: String,
        command: GameCommand,
        receivedAtServerMillis: Long,
        apply: (T, String, CommandBody) -> CommandEffect<T>
    ): CommandResult<T> {
        if (command.sessionId != state.sessionId) return reject(state, command, CommandError.WRONG_SESSION)
        val key = ActionKey(authenticatedPlayerId, command.actionId)
        // If the pair is already journaled, an identical command (data-class equality, body
        // included) replays the stored receipt, flagged true, without running apply again. A
        // different command under that id is refused.
        state.journal[key]?.let { previous ->
            return if (previous.command == command) CommandResult(state, previous.receipt, true)
            else reject(state, command, CommandError.ACTION_ID_REUSED)
        }
        // singleOrNull also yields null when the id appears twice, so a duplicated member is
        // rejected too.
        val actor = state.players.singleOrNull { it.playerId == authenticatedPlayerId }
            ?: return reject(state, command, CommandError.NOT_A_MEMBER)
        if (actor.kind != PlayerKind.HUMAN) return reject(state, command, CommandError.BOT_IDENTITY)
        if (command.protocolVersion != GAME_PROTOCOL_VERSION) return reject(state, command, CommandError.UNSUPPORTED_VERSION)
        if (command.actionId.isBlank() || receivedAtServerMillis < 0 || !validBody(command.body))
            return reject(state, command, CommandError.INVALID_COMMAND)

        // Decision commands must name the pending turn, and any other command must carry no turnId
        // at all.
        val requiredKind = decisionKind(command.body)
        if (requiredKind != null) {
            val pending = state.decision
            val turnId = command.turnId
            // From here on rejections are journaled, so a retry with the same action id gets this
            // error back.
            if (turnId.isNullOrBlank()) return record(state, command, key, CommandError.INVALID_COMMAND)
            if (pending == null || command.turnId != pending.turnId) return record(state, command, key, CommandError.STALE_TURN)
            if (authenticatedPlayerId != pending.playerId) return record(state, command, key, CommandError.NOT_YOUR_TURN)
            if (requiredKind != pending.kind) return record(state, command, key, CommandError.UNEXPECTED_COMMAND)
            if (receivedAtServerMillis < pending.startedAtServerMillis) return record(state, command, key, CommandError.INVALID_COMMAND)
            // The check is inclusive: a command received exactly at hardDeadlineServerMillis is
            // still accepted.
            if (receivedAtServerMillis > pending.hardDeadlineServerMillis)
                return record(state, command, key, CommandError.DEADLINE_EXPIRED)
        } else if (command.turnId != null) return record(state, command, key, CommandError.INVALID_COMMAND)

        // Only Applied raises the revision and replaces the pending decision. Rejected is
        // journaled at the current revision.
        return when (val effect = apply(state.game, authenticatedPlayerId, command.body)) {
            is CommandEffect.Rejected -> record(state, command, key, effect.error)
            is CommandEffect.Applied -> {
                // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE.
                val revision = Math.addExact(state.revision, 1L)
                val receipt = CommandReceipt(state.sessionId, command.actionId, revision)
                CommandResult(
                    state.copy(
                        game = effect.game,
                        revision = revision,
                        decision = effect.decision,
                        journal = state.journal + (key to RecordedAction(command, receipt))
                    ),
                    receipt
                )
            }
        }
    }

    /**
     * This receipt is not journaled and echoes the command's own sessionId, so a WRONG_SESSION
     * receipt names the session the client asked for.
     */
    private fun <T> reject(
        state: CommandSession<T>,
        command: GameCommand,
        error: CommandError
    ) = CommandResult(state, CommandReceipt(command.sessionId, command.actionId, state.revision, error))

    /**
     * The session changes only by the added journal entry, and the revision stays the same.
     */
    private fun <T> record(
        state: CommandSession<T>,
        command: GameCommand,
        key: ActionKey,
        error: CommandError
    ): CommandResult<T> {
        val receipt = CommandReceipt(state.sessionId, command.actionId, state.revision, error)
        return CommandResult(
            state.copy(journal = state.journal + (key to RecordedAction(command, receipt))),
            receipt
        )
    }

    /**
     * Any other body, VoteReseat among them, gives null and needs no pending decision.
     */
    private fun decisionKind(body: CommandBody): DecisionKind? = when (body) {
        is CommandBody.Participate -> DecisionKind.PARTICIPATION
        is CommandBody.PlayCard -> DecisionKind.PLAY_CARD
        is CommandBody.ChooseCapture -> DecisionKind.CHOOSE_CAPTURE
        else -> null
    }

    /**
     * Only the required ids are checked for blankness, and other bodies always pass.
     */
    private fun validBody(body: CommandBody): Boolean = when (body) {
        is CommandBody.PlayCard -> body.cardId.isNotBlank()
        is CommandBody.ChooseCapture -> body.tableCardId.isNotBlank()
        is CommandBody.VoteReseat -> body.ballotId.isNotBlank()
        else -> true
    }
}
