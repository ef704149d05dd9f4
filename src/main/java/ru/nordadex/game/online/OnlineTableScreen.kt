/*
 * Draws an online game table and keeps it current through several polling loops that run while the
 * model reports the app in the foreground. Game state is polled every 150 ms (every 2 s while
 * reconnecting), chat every 750 ms, and a 250 ms tick refreshes server time, notices and timed
 * sounds, while a 100 ms loop drives the coin-transfer sound. Each new presentation update is fed
 * once into the feedback and notice queues, and their timing is reset whenever the model's
 * presentation generation changes. Dialog flags for room, leave, results and top-up are local
 * state, while the reseat vote dialog follows the snapshot's ballot. Until a snapshot exists, a
 * message with a refresh button replaces the table.
 */
package ru.nordadex.game.online

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.nordadex.game.protocol.CommandBody
import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.protocol.ReseatStatus
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.SessionLifecycle
import ru.nordadex.game.ui.AudioSettings
import ru.nordadex.game.ui.GameAudio

/**
 * Returns a seat position as fractions of the table area, with seat 0 fixed at bottom centre just
 * below the edge (y 1.02) and the other seats on an ellipse. For example, with count 8 and index 2
 * the angle is π/2, giving (0.06, 0.44) on the left. Index 4 gives π and (0.5, 0.05) at the top,
 * so seats run from the bottom through the left to the top. The require throws
 * IllegalArgumentException for counts outside 5..8 or an index out of range.
 */
internal fun onlineSeatAnchor(index: Int, count: Int): Pair<Float, Float> {
    require(count in 5..8 && index in 0 until count)
    if (index == 0) return 0.5f to 1.02f
    val angle = 2.0 * kotlin.math.PI * index / count
    return (0.5 - 0.44 * kotlin.math.sin(angle)).toFloat() to (0.44 + 0.39 * kotlin.math.cos(angle)).toFloat()
}

/**
 * Shows the live table for the model's current presentation, switching to a loading view while no
 * snapshot exists, and overlays settlement, notices and dialogs on top; onExit defaults to onRoom
 * when the caller gives no separate exit action.
 */
@Composable
internal fun OnlineTableScreen(
    padding: PaddingValues,
    model: OnlineLobbyModel,
    options: AudioSettings,
    onRoom: () -> Unit,
    onExit: () -> Unit = onRoom,
    onAchievements: () -> Unit = {},
) {
    val context = LocalContext.current
    // One audio instance per composition, built on the application context and released when the
    // screen leaves composition.
    val audio = remember { GameAudio(context.applicationContext) }
    val feedback = remember(model) { model.feedback }
    var panelNotice by remember { mutableStateOf<PresentationFrame?>(null) }
    // Seeded from server time and then advanced by the 250 ms tick loop; all countdowns on this
    // screen read it.
    var now by remember { mutableLongStateOf(model.serverNow()) }
    var initialTripleReplacement by remember {
        mutableStateOf<OnlineInitialTripleReplacement?>(null)
    }
    var showRoom by remember { mutableStateOf(false) }
    var showLeave by remember { mutableStateOf(false) }
    var showResults by remember { mutableStateOf(false) }
    var showTopUp by remember { mutableStateOf(false) }
    // -1 marks that no generation has been seen yet, so the first presentation effect compares
    // against it.
    var generation by remember { mutableLongStateOf(-1L) }
    val update = model.presentation
    val frame = update?.current
    val view = frame?.snapshot
    // Keyed on the snapshot revision. Builds the list of queued animations followed by the current
    // frame, checks each neighbouring pair and keeps the last replacement found. For example,
    // animations [a, b] plus current c give the pairs (a, b) and (b, c). Finding nothing leaves
    // the previous value in place; the next effect clears it.
    LaunchedEffect(update?.current?.snapshot?.revision) {
        val detectedAnimation = update?.let { it.animations + it.current }.orEmpty()
            .zipWithNext()
            .mapNotNull { (previous, next) ->
                detectOnlineInitialTripleReplacement(previous, next)
            }
            .lastOrNull()
        detectedAnimation?.let { initialTripleReplacement = it }
    }
    // Because && binds tighter than ||, this clears the replacement whenever the phase is not
    // REVEAL (including when there is no view), or when a replacement exists but belongs to
    // another round or has run its course. For example, with startedAt 10_000 and durationMillis
    // 1_500 it clears on the first tick where now ≥ 11_500.
    LaunchedEffect(now, initialTripleReplacement, view?.phase, view?.round) {
        val replacement = initialTripleReplacement
        if (
            view?.phase != GamePhase.REVEAL ||
            replacement != null &&
            (
                view.round != replacement.round ||
                    now >= replacement.startedAt + replacement.durationMillis
            )
        ) {
            initialTripleReplacement = null
        }
    }
    // Both trackers are keyed on the session id, so joining another session restarts round
    // tracking from that session's first snapshot.
    var previousRound by remember(view?.sessionId) { mutableIntStateOf(view?.round ?: -1) }
    var reseatWasApplied by remember(view?.sessionId) {
        mutableStateOf(view?.reseatBallot?.status == ReseatStatus.APPLIED)
    }
    LaunchedEffect(view?.sessionId, view?.round, view?.reseatBallot?.status) {
        view?.let { snapshot ->
            val applied = snapshot.reseatBallot?.status == ReseatStatus.APPLIED
            // A new round after an applied reseat closes the results overlay.
            if (snapshot.round != previousRound && (reseatWasApplied || applied)) {
                showResults = false
            }
            // Stored only after the comparison, so the next round change is measured against this
            // round and this reseat status.
            previousRound = snapshot.round
            reseatWasApplied = applied
        }
    }
    // Null outside the listed dealing, play and payment phases; in that case the round table gets
    // no feedback frame and the transfer sound loop stays silent.
    val feedbackFrame = frame?.takeIf {
        it.snapshot.phase in setOf(
            GamePhase.DEAL,
            GamePhase.TABLE_DEAL,
            GamePhase.DRAW,
            GamePhase.PLAY,
            GamePhase.CAPTURE,
            GamePhase.ENTRY_PAYMENT,
            GamePhase.COLLECT,
            GamePhase.DISTRIBUTE
        )
    }
    // Lets the long-running loops read the newest view without being restarted on every snapshot.
    val currentView by rememberUpdatedState(view)
    // The loop also stops once the view turns null, and restarts only when foreground state or
    // session id changes.
    LaunchedEffect(model.foreground, view?.sessionId) {
        // Polls the table chat while the table is shown.
        while (model.foreground && currentView != null) {
            model.pollChat()
            delay(750)
        }
    }
    // Back closes the results overlay first; otherwise it opens the leave confirmation.
    BackHandler {
        if (showResults) showResults = false else showLeave = true
    }
    // The presentation is reset on entering the screen and again on leaving, so stale frames are
    // not replayed; disposal also stops audio.
    DisposableEffect(Unit) {
        model.resetPresentation()
        onDispose {
            feedback.resetTiming()
            audio.release()
            model.resetPresentation()
        }
    }
    // Polling keeps going through errors only while reconnecting. Any change of foreground, error
    // or reconnecting restarts the loop and resets feedback timing.
    LaunchedEffect(model.foreground, model.error, model.reconnecting) {
        feedback.resetTiming()
        while (model.foreground && (model.error == null || model.reconnecting)) {
            model.pollGame()
            delay(if (model.reconnecting) 2_000 else 150)
        }
    }
    // Audio is active only in the foreground without an error; each key change first switches
    // everything off in onDispose, then applies the new state.
    DisposableEffect(model.foreground, model.error, options) {
        audio.update(
            active = model.foreground && model.error == null,
            gameVisible = true,
            menuVisible = false,
            options = options
        )
        onDispose { audio.update(false, false, false, options) }
    }
    // Runs once per update object or generation change. Timing is reset before ingesting, so a new
    // generation's cues are scheduled from scratch. Both queues ingest only in the foreground
    // without an error.
    LaunchedEffect(update, model.presentationGeneration) {
        if (generation != model.presentationGeneration) {
            feedback.resetTiming(); generation = model.presentationGeneration
        }
        if (update != null && model.foreground && model.error == null) {
            feedback.ingest(update, model.serverNow()).forEach(audio::play)
        }
        if (update != null && model.foreground && model.error == null) {
            model.yagiNotices.ingest(update, model.serverNow())
        }
    }
    LaunchedEffect(model.foreground, model.error) {
        while (model.foreground) {
            now = model.serverNow()
            // Notice visibility is judged from both the device's monotonic clock and server time;
            // the frame it exposes is then shown in the panels.
            model.yagiNotices.visible(SystemClock.elapsedRealtime(), now)
            panelNotice = model.yagiNotices.activeFrame
            if (model.error == null) feedback.due(now).forEach(audio::play)
            if (model.error == null) {
                currentView?.let { liveView ->
                    feedback.timer(liveView, now)?.let(audio::play)
                }
            }
            delay(250)
        }
    }
    val currentFeedback by rememberUpdatedState(feedbackFrame)
    // Every 100 ms the transfer sound is switched on only while the feedback frame is still live
    // and in entry payment, collect or distribute, and switched off otherwise.
    LaunchedEffect(model.foreground) {
        while (model.foreground) {
            val frame = currentFeedback
            audio.syncTransfers(
                model.error == null && frame != null &&
                    OnlineFeedback.live(frame, model.serverNow()) &&
                    frame.snapshot.phase in setOf(
                        GamePhase.ENTRY_PAYMENT,
                        GamePhase.COLLECT,
                        GamePhase.DISTRIBUTE
                    )
            )
            delay(100)
        }
    }
    // The effects above are already registered, so polling continues while this loading view is
    // shown.
    if (view == null) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(padding),
            Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A connection notice takes priority over the error text, and the loading text
                // shows only when both are null.
                val message = model.connectionNotice() ?: model.error ?: "Загружаем стол…"
                Text(message)
                Button(
                    onClick = model::refreshRoom,
                    enabled = !model.busy
                ) { refreshLabel() }
            }
        }
        return
    }
    // Once the server lists this player as leaving, the leave button is disabled.
    val selfLeaving = view.selfPlayerId in view.leavingPlayerIds
    // Reacts to the server's leaving list and closes the table from here, including when the leave
    // came from another path.
    LaunchedEffect(view.leavingPlayerIds) {
        if (view.selfPlayerId in view.leavingPlayerIds) {
            model.hideTable()
            onExit()
        }
    }
    Box(
        Modifier
            .fillMaxSize()
            .padding(padding),
        Alignment.TopStart
    ) {
        // view was read from frame.snapshot, so frame is non-null at this point.
        val visual = frame!!.visual
        OnlineRoundTable(
            view = view,
            visual = visual,
            now = now,
            model = model,
            frame = feedbackFrame,
            onRoom = { showRoom = true },
            onLeave = { showLeave = true },
            onResults = { showResults = true },
            onTopUp = { showTopUp = true },
            yagiNotice = panelNotice,
            initialTripleReplacement = initialTripleReplacement?.takeIf {
                // A replacement is passed only while its revision matches the shown snapshot; for
                // any other revision null is passed.
                it.revision == view.revision
            },
            onAchievements = onAchievements
        )
        // A settlement in the current snapshot shows it live. Otherwise the results button shows
        // the last stored settlement again, as a historical view.
        val settlementFrame = when {
            view.hasSettlement() -> frame
            showResults -> model.lastSettlement
            else -> null
        }
        // historical is true exactly when the overlay shows the stored settlement rather than one
        // in the current snapshot.
        if (settlementFrame != null) {
            OnlineSettlementScreen(
                frame = settlementFrame,
                model = model,
                now = now,
                historical = !view.hasSettlement(),
                onClose = { showResults = false },
                onLeave = { showLeave = true },
                panelNotice = panelNotice
            )
        }
        model.connectionNotice()?.let { message ->
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(6.dp),
                shape = MaterialTheme.shapes.medium,
                color = Color(0xFF102F26)
            ) {
                Text(
                    message,
                    color = Color(0xFFF6C453),
                    modifier = Modifier.padding(10.dp)
                )
            }
        }
        // Offset 52 dp from the top so it sits below the connection notice when both are present.
        model.transientNotice?.let { notice ->
            Surface(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 6.dp, top = 52.dp, end = 6.dp),
                shape = MaterialTheme.shapes.medium,
                color = Color(0xFF102F26)
            ) {
                Text(
                    notice,
                    color = Color(0xFFF6C453),
                    modifier = Modifier.padding(10.dp)
                )
            }
        }
    }
    if (showRoom) {
        AlertDialog(
            onDismissRequest = { showRoom = false },
            title = { roomDialogTitle() },
            text = { roomDialogText() },
            confirmButton = {
                Button(
                    onClick = {
                        showRoom = false
                        model.hideTable()
                        onRoom()
                    }
                ) { enterRoomLabel() }
            },
            dismissButton = {
                TextButton(
                    onClick = { showRoom = false }
                ) { cancelRoomLabel() }
            }
        )
    }
    // Shown while the snapshot's ballot is OPEN. The empty dismiss handler means only the server
    // closing the ballot removes the dialog. Voting is allowed once per eligible player, before
    // closesAt and while the model is idle, error-free and in the foreground. Remaining seconds
    // round up: 1_500 ms left gives (1_500 + 999) / 1_000 = 2, and a negative remainder is clamped
    // to 0.
    view.reseatBallot?.takeIf { it.status == ReseatStatus.OPEN }?.let { ballot ->
        val voting = ballot.voterIds.contains(view.selfPlayerId) &&
            view.selfPlayerId !in ballot.votes &&
            !model.busy && model.error == null && model.foreground && now < ballot.closesAt
        AlertDialog(
            onDismissRequest = {},
            title = { reseatDialogTitle() },
            text = {
                Text(
                    "Пересесть по новой жеребьёвке?\n" +
                        "За: ${ballot.yesCount}, нужно: ${ballot.requiredYes}.\n" +
                        "Осталось проголосовать: ${ballot.remainingVotes}.\n" +
                        "Осталось ${((ballot.closesAt - now + 999).coerceAtLeast(0) / 1_000)} с." +
                        if (view.selfPlayerId in ballot.votes) "\nВаш голос принят." else ""
                )
            },
            confirmButton = {
                Button(
                    enabled = voting,
                    onClick = {
                        model.actGame(CommandBody.VoteReseat(ballot.ballotId, true))
                    }
                ) { reseatYesLabel() }
            },
            dismissButton = {
                OutlinedButton(
                    enabled = voting,
                    onClick = {
                        model.actGame(CommandBody.VoteReseat(ballot.ballotId, false))
                    }
                ) { reseatNoLabel() }
            }
        )
    }
    // Confirming sends LeaveSession, then hides the table and exits at once, without waiting for
    // the server's reply.
    if (showLeave) {
        AlertDialog(
            onDismissRequest = { showLeave = false },
            title = { leaveDialogTitle() },
            text = { leaveDialogText() },
            confirmButton = {
                Button(
                    enabled = !selfLeaving && !model.busy && model.error == null &&
                        model.foreground,
                    onClick = {
                        showLeave = false
                        model.actGame(CommandBody.LeaveSession)
                        model.hideTable()
                        onExit()
                    }
                ) { leaveLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showLeave = false }) { cancelLeaveLabel() }
            }
        )
    }
    if (showTopUp) {
        // first throws NoSuchElementException if the self player is missing from the snapshot's
        // players.
        val own = view.players.first { it.player.playerId == view.selfPlayerId }
        AlertDialog(
            onDismissRequest = { showTopUp = false },
            title = { topUpDialogTitle() },
            text = {
                Text(
                    "За столом ${own.balance}. Сначала берём до 20 из вашего запаса. " +
                        "Если запас исчерпан — бесплатные +20 один раз " +
                        "за непрерывный период долга. Все за столом увидят пополнение."
                )
            },
            confirmButton = {
                Button(
                    enabled = !model.busy && model.error == null && model.foreground &&
                        !view.hasSettlement() &&
                        SessionLifecycle.canTopUp(
                            own.balance,
                            view.ownTopUpUsedDuringDebt
                        ),
                    onClick = {
                        showTopUp = false
                        model.actGame(CommandBody.RequestTopUp)
                    }
                ) { topUpLabel() }
            },
            dismissButton = {
                TextButton(onClick = { showTopUp = false }) { cancelTopUpLabel() }
            }
        )
    }
}

/**
 * Fixed Russian labels and texts for the buttons and dialogs above, each wrapped in its own
 * composable.
 */
@Composable private fun refreshLabel() = Text("Обновить")
@Composable private fun roomDialogTitle() = Text("Перейти в комнату?")
@Composable private fun roomDialogText() = Text("Партия продолжится; вернуться к столу можно из комнаты.")
@Composable private fun enterRoomLabel() = Text("В комнату")
@Composable private fun cancelRoomLabel() = Text("Остаться")
@Composable private fun reseatDialogTitle() = Text("Голосование за пересадку")
@Composable private fun reseatYesLabel() = Text("За")
@Composable private fun reseatNoLabel() = Text("Против")
@Composable private fun leaveDialogTitle() = Text("Покинуть партию?")
@Composable private fun leaveDialogText() = Text("До конца кона за вас сыграет бот. Бубышки сохранятся.")
@Composable private fun leaveLabel() = Text("Выйти")
@Composable private fun cancelLeaveLabel() = Text("Остаться")
@Composable private fun topUpDialogTitle() = Text("Пополнение")
@Composable private fun topUpLabel() = Text("Пополнить")
@Composable private fun cancelTopUpLabel() = Text("Позже")
