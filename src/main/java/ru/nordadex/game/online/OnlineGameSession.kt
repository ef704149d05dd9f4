/*
 * Keeps one client's view of an online game in step with the server. A command is stored in the
 * profile as pending before it is sent, and is cleared on a matching receipt, so an interrupted
 * send is retried with the same action id on a later sync. Sync also sends a throttled heartbeat
 * and fetches events after the cached revision. It rejects views of another session or player and
 * folds the rest into the cached frame.
 */
package ru.nordadex.game.online

import java.util.UUID

import ru.nordadex.game.protocol.CommandBody
import ru.nordadex.game.protocol.CommandError
import ru.nordadex.game.protocol.DecisionKind
import ru.nordadex.game.protocol.DecisionWindow
import ru.nordadex.game.protocol.GameCommand
import ru.nordadex.game.protocol.GameWireCodec
import ru.nordadex.game.protocol.LobbySnapshot
import ru.nordadex.game.protocol.PlayerSnapshot
import ru.nordadex.game.protocol.PresentationCursor
import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.protocol.PresentationTracker
import ru.nordadex.game.rules.GamePhase

class OnlineGameSession(
    private val store: ProfileStore,
    private val monotonic: () -> Long = { System.nanoTime() / 1_000_000 },
    private val gateway: (OnlineProfile) -> GameGateway,
) {
    // Last folded frame; its session id and revision decide whether sync keeps it and where
    // fetching resumes.
    private var current: PresentationFrame? = null
    private var heartbeatAt: Long? = null

    // Without refreshLobby, as when sync calls it, an unavailable server is always rethrown and
    // the command stays pending.
    fun recoverPending(refreshLobby: (() -> LobbySnapshot?)? = null) {
        val signedProfile = store.load() ?: return
        val command = signedProfile.pendingGame ?: return
        val receipt = try {
            gateway(signedProfile).sendGame(command)
        } catch (unavailable: OnlineGameUnavailable) {
            // The pending command is dropped only when the lobby shows that its session is no longer active.
            refreshLobby?.invoke()?.takeIf { endedLobby ->
                if (endedLobby.self.playerId != signedProfile.identity?.playerId) {
                    // A lobby for another player proves nothing about this profile's session, so
                    // recovery aborts rather than dropping the command.
                    throw OnlineProblem("Не удалось подтвердить ваш профиль. Сохранённые данные не изменены.")
                }
                // A room's session counts as active only if self is a member and not waiting; a
                // null session also differs from the command's, so it counts as ended.
                val endedSession = endedLobby.room?.takeIf { room ->
                    room.members.any { it.identity.playerId == endedLobby.self.playerId } &&
                        !room.waiting(endedLobby.self.playerId)
                }?.sessionId
                endedSession != command.sessionId
            }?.let { endedLobby ->
                val freshProfile = store.load()
                    ?: throw OnlineProblem("Сохранённый профиль недоступен.")
                // The profile may have been rewritten meanwhile, so clearing goes ahead only if
                // the credential, the player and the same pending command are unchanged.
                if (!(
                    freshProfile.credential == signedProfile.credential &&
                        freshProfile.identity?.playerId ==
                        signedProfile.identity?.playerId &&
                        freshProfile.pendingGame == command
                    )
                ) {
                    throw OnlineProblem("Профиль изменился во время восстановления. Повторите обновление.")
                }
                store.save(freshProfile.with(pendingGame = null))
                current = null
                heartbeatAt = null
                return
            }
            throw unavailable
        }
        // This check runs before the save below, so an unmatched receipt leaves the command stored
        // for another retry.
        if (receipt.sessionId != command.sessionId || receipt.actionId != command.actionId) {
            throw OnlineProblem("Некорректное подтверждение игрового действия.")
        }
        // The command is cleared before acceptance is checked, because a rejection is a settled
        // answer and the command must not be resent.
        store.save(signedProfile.with(pendingGame = null))
        if (!receipt.accepted) {
            val error = checkNotNull(receipt.error)
            // Only these five codes surface as ConfirmedGameRejection; any other becomes an
            // OnlineProblem with gameError text.
            if (error in CONFIRMED_REJECTIONS) throw ConfirmedGameRejection(error)
            throw OnlineProblem(gameError(error))
        }
    }

    fun sync(sessionId: String, reset: Boolean = false): OnlineGameUpdate {
        val signedProfile = store.load() ?: throw OnlineProblem("Сохранённый профиль недоступен.")
        val identity = signedProfile.identity ?: throw OnlineProblem("Сначала подтвердите вход.")
        val client = gateway(signedProfile)
        val currentTime = monotonic()
        // Switching sessions or asking for a reset drops the cache, so events are then requested
        // with no revision cursor.
        if (reset || current?.snapshot?.sessionId != sessionId) {
            current = null
            heartbeatAt = null
        }
        signedProfile.pendingGame?.let { pending ->
            if (pending.sessionId != sessionId) {
                throw OnlineProblem("Не удалось подтвердить действие из другой партии. Доступ сохранён.")
            }
            recoverPending()
        }
        // At most one heartbeat is sent per HEARTBEAT_MS: after a heartbeat at 10000 ms, a sync at
        // 11500 skips it and one at 12000 sends it.
        if (heartbeatAt == null || currentTime - heartbeatAt!! >= HEARTBEAT_MS) {
            client.heartbeat()
            heartbeatAt = currentTime
        }
        val feed = client.events(
            PresentationCursor(
                sessionId = sessionId,
                afterRevision = current?.snapshot?.revision,
            )
        )
        // All views are checked before the tracker runs, so a mismatched feed leaves current
        // untouched.
        feed.changes.forEach { checkView(it.snapshot, sessionId, identity.playerId) }
        checkView(feed.latest.snapshot, sessionId, identity.playerId)
        val presentation = PresentationTracker.consume(current, feed)
        current = presentation.current
        return OnlineGameUpdate(presentation, feed.serverNowMillis, feed.reset)
    }

    fun act(sessionId: String, turnId: String?, body: CommandBody): OnlineGameUpdate {
        val signedProfile = store.load() ?: throw OnlineProblem("Сохранённый профиль недоступен.")
        if (signedProfile.pendingGame != null || signedProfile.pending != null) {
            throw OnlineProblem("Сначала повторите неподтверждённое действие кнопкой «Обновить».")
        }
        val command = GameCommand(sessionId, UUID.randomUUID().toString(), turnId, body)
        // The encoded form is discarded; running this before the save means a command that fails
        // to encode is never stored.
        GameWireCodec.encodeCommand(command)
        store.save(signedProfile.with(pendingGame = command))
        return sync(sessionId)
    }

    private fun checkView(view: PlayerSnapshot, sessionId: String, playerId: String) {
        if (view.sessionId != sessionId || view.selfPlayerId != playerId) {
            throw OnlineProblem("Сервер вернул чужую игру или личность.")
        }
    }

    private companion object {
        const val HEARTBEAT_MS = 2_000L
        val CONFIRMED_REJECTIONS = setOf(
            CommandError.STALE_TURN,
            CommandError.NOT_YOUR_TURN,
            CommandError.UNEXPECTED_COMMAND,
            CommandError.DEADLINE_EXPIRED,
            CommandError.ILLEGAL_ACTION,
        )
    }
}

/**
 * Yields the decision only while self is present, owns it, now lies in [startedAt,
 * visibleDeadline) and its kind matches the phase. The when has no else branch, so a new
 * DecisionKind needs its phase here.
 */
fun ownDecision(view: PlayerSnapshot, now: Long): DecisionWindow? =
    view.decision?.takeIf {
        view.selfPlayerId !in view.leavingPlayerIds &&
            view.selfPlayerId !in view.disconnectedPlayerIds &&
            view.selfPlayerId !in view.returningPlayerIds &&
            it.playerId == view.selfPlayerId &&
            now < it.visibleDeadlineServerMillis &&
            now >= it.startedAtServerMillis &&
            when (it.kind) {
                DecisionKind.PARTICIPATION -> view.phase == GamePhase.PARTICIPATION
                DecisionKind.PLAY_CARD -> view.phase == GamePhase.TURN
                DecisionKind.CHOOSE_CAPTURE -> view.phase == GamePhase.CHOICE
            }
    }

/**
 * Rounds the remaining ms up to whole seconds, clamped to 0..30: 1001 ms gives 2, 1000 gives 1, 0
 * or a past deadline gives 0, and 45000 gives 30.
 */
fun remainingSeconds(view: PlayerSnapshot, now: Long): Int =
    view.decision?.let {
        ((it.visibleDeadlineServerMillis - now + 999).coerceAtLeast(0) / 1_000)
            .coerceAtMost(30)
            .toInt()
    } ?: 0

fun gameError(error: CommandError): String = when (error) {
    CommandError.STALE_TURN, CommandError.DEADLINE_EXPIRED ->
        "Время хода прошло. Обновите стол."
    CommandError.NOT_YOUR_TURN, CommandError.UNEXPECTED_COMMAND ->
        "Сейчас другое действие. Обновите стол."
    CommandError.ILLEGAL_ACTION ->
        "Это действие сейчас недоступно. Обновите стол."
    CommandError.WRONG_SESSION, CommandError.NOT_A_MEMBER, CommandError.BOT_IDENTITY ->
        "Сервер не подтвердил ваше место в этой игре."
    CommandError.UNSUPPORTED_COMMAND -> "Это действие ещё не поддерживается."
    else -> "Сервер отклонил действие. Обновите стол."
}
