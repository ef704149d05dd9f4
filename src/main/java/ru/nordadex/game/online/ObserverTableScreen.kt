/*
 * Shows a spectator's view of an online game table. A polling loop refreshes the observer snapshot
 * every 250 ms and bumps a tick counter. The latest public snapshot is converted into the same
 * PresentationFrame shape the player table uses, then drawn by OnlineRoundTable in observer mode.
 * Until a snapshot arrives, a loading or error panel with a leave button is shown instead.
 * Consecutive frames are compared to detect an initial-triple replacement, which is kept only
 * during REVEAL of its own round and until its duration runs out on server time.
 */
package ru.nordadex.game.online

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.protocol.ObserverPlayer
import ru.nordadex.game.protocol.ObserverSnapshot
import ru.nordadex.game.protocol.PlayerSnapshot
import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.protocol.PublicPlayerState
import ru.nordadex.game.protocol.GameVisualState
import ru.nordadex.game.rules.GamePhase

@Composable
@Suppress("LongMethod")
fun ObserverTableScreen(
    padding: PaddingValues,
    model: OnlineLobbyModel,
    onRoom: () -> Unit,
) {
    // Only ever incremented from 0. It is a key of the clearing effect below, so replacement
    // expiry is rechecked after every poll.
    val tick = remember { mutableLongStateOf(0L) }
    // Last frame seen by the revision effect, null before the first one; the baseline for
    // detecting a replacement.
    var previousFrame by remember { mutableStateOf<PresentationFrame?>(null) }
    var initialTripleReplacement by remember { mutableStateOf<OnlineInitialTripleReplacement?>(null) }
    // Restarts when the room id changes. The loop ends once foreground is false and resumes only
    // when the effect is relaunched.
    LaunchedEffect(model.foreground, model.snapshot?.room?.roomId) {
        // Наблюдатель сам опрашивает сервер и тикает счётчик, по которому
        // перерисовываются таймеры фаз.
        while (model.foreground) {
            model.pollObserver()
            tick.longValue = tick.longValue + 1
            delay(250)
        }
    }
    val observer = model.observerSnapshot
    if (observer == null) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The spinner appears only when there is no error; the text prefers the connection
                // notice, then the error, then the default wording.
                if (model.error == null) CircularProgressIndicator()
                Text(
                    model.connectionNotice() ?: model.error ?: "Подключаемся к столу наблюдения…",
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // Leaving hides the table, sends LeaveRoom, then navigates; the panel's leave
                // button and the table's onLeave run the same steps.
                Button(
                    onClick = {
                        model.hideTable()
                        model.act(LobbyBody.LeaveRoom)
                        onRoom()
                    },
                    enabled = !model.busy,
                ) { Text("Покинуть") }
            }
        }
        // Returning here means none of the frame effects below are registered while there is no
        // snapshot.
        return
    }
    // Rebuilt only when the game revision or the visual state changes, so the revision-keyed
    // effect compares stable frames.
    val presentationFrame = remember(observer.game.revision, observer.visual) {
        observer.toPresentationFrame()
    }
    // Runs once per new revision. The first frame only becomes the baseline. A later one replaces
    // the held replacement only when one is detected; otherwise the old one stays until the
    // clearing effect drops it.
    LaunchedEffect(presentationFrame.snapshot.revision) {
        val previous = previousFrame
        if (previous != null) {
            detectOnlineInitialTripleReplacement(previous, presentationFrame)?.let {
                initialTripleReplacement = it
            }
        }
        previousFrame = presentationFrame
    }
    LaunchedEffect(
        tick.longValue,
        presentationFrame.snapshot.round,
        presentationFrame.snapshot.phase,
        initialTripleReplacement,
    ) {
        // Cleared outside REVEAL, when the replacement belongs to another round, or once it
        // expires. For example, startedAt 10000 with duration 1500 is dropped on the first tick
        // where serverNow() is 11500 or more.
        val replacement = initialTripleReplacement
        if (presentationFrame.snapshot.phase != GamePhase.REVEAL ||
            replacement != null && (
                    replacement.round != presentationFrame.snapshot.round ||
                        model.serverNow() >= replacement.startedAt + replacement.durationMillis
                    )
        ) {
            initialTripleReplacement = null
        }
    }
    // The condition is false for a counter that starts at 0 and only grows. Reading tick here
    // makes the screen recompose after each poll, so `now` below is re-read.
    if (tick.longValue < 0) return
    // The replacement is passed on only for the revision it was detected at; a newer revision
    // hides it even while the state still holds it.
    OnlineRoundTable(
        view = presentationFrame.snapshot,
        visual = presentationFrame.visual,
        now = model.serverNow(),
        model = model,
        frame = null,
        observer = true,
        onLeave = {
            model.hideTable()
            model.act(LobbyBody.LeaveRoom)
            onRoom()
        },
        initialTripleReplacement = initialTripleReplacement
            ?.takeIf { it.revision == presentationFrame.snapshot.revision },
    )
}

/**
 * Наблюдатель видит только публичное состояние, поэтому адаптер не выдумывает
 * скрытые карты: личные поля `PlayerSnapshot` остаются пустыми.
 */
fun ObserverSnapshot.toPresentationFrame(): PresentationFrame {
    // If the player list is empty, the point-of-view lookup below throws because of first().
    val publicGame = game
    // Точка зрения — игрок на месте 0, иначе первый в списке; сами игроки
    // упорядочены по `seat`.
    val pointOfView = publicGame.players.firstOrNull { it.seat == 0 }
        ?: publicGame.players.first()
    // A seat-ordered copy where each observer player maps one-to-one to a public state.
    val players = publicGame.players
        .sortedBy(ObserverPlayer::seat)
        .map { player ->
            PublicPlayerState(
                player = player.player,
                seat = player.seat,
                balance = player.balance,
                handCount = player.handCount,
                capturedCardIds = player.capturedCardIds,
                playingRound = player.playingRound,
                participationDecided = player.participationDecided,
                settlementDelta = player.settlementDelta,
                shownForcedCardId = player.shownForcedCardId,
            )
        }
    // selfPlayerId is the point-of-view player. The leaving, disconnected and returning id sets
    // come from per-player flags; for example, a player with connected = false ends up in
    // disconnectedPlayerIds.
    val snapshot = PlayerSnapshot(
        sessionId = publicGame.sessionId,
        revision = publicGame.revision,
        serverNowMillis = publicGame.serverNowMillis,
        selfPlayerId = pointOfView.player.playerId,
        round = publicGame.round,
        phase = publicGame.phase,
        players = players,
        activePlayerId = publicGame.activePlayerId,
        startingPlayerId = publicGame.startingPlayerId,
        ownHandCardIds = emptyList(),
        ownTopUpUsedDuringDebt = false,
        table = publicGame.table,
        deckCount = publicGame.deckCount,
        orderCards = publicGame.orderCards,
        publicPlayedCardId = publicGame.publicPlayedCardId,
        ownPendingCardId = null,
        ownCaptureChoiceIds = emptyList(),
        decision = null,
        leavingPlayerIds = publicGame.players.filter(ObserverPlayer::leaving).mapTo(mutableSetOf()) { it.player.playerId },
        disconnectedPlayerIds = publicGame.players.filter { !it.connected }.mapTo(mutableSetOf()) { it.player.playerId },
        returningPlayerIds = publicGame.players.filter(ObserverPlayer::returning).mapTo(mutableSetOf()) { it.player.playerId },
        reseatBallot = publicGame.reseatBallot,
        nextReseatAt = publicGame.nextReseatAt,
        reseatRequestedAt = publicGame.reseatRequestedAt,
    )
    // Here `visual` is the snapshot's own visual state, copied field by field into the
    // GameVisualState the table expects.
    return PresentationFrame(
        snapshot = snapshot,
        visual = GameVisualState(
            phaseStartedAt = visual.phaseStartedAt,
            phaseDurationMillis = visual.phaseDurationMillis,
            orderShown = visual.orderShown,
            dealt = visual.dealt,
            revealed = visual.revealed,
            source = visual.source,
            captureCardIds = visual.captureCardIds,
            entryPaymentRecipientId = visual.entryPaymentRecipientId,
            notice = visual.notice,
            noticeStartsAt = visual.noticeStartsAt,
            noticeDeadline = visual.noticeDeadline,
            nextRoundAt = visual.nextRoundAt,
        ),
    )
}
