package ru.nordadex.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.EntryPaymentTimeline
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.GameTiming
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.LocalGameReducer
import ru.nordadex.game.rules.SessionLifecycle
import ru.nordadex.game.rules.YagiDetector

@Composable
private fun GameRound(
    padding: PaddingValues,
    game: LocalGame,
    model: GameViewModel,
    onSessionEnded: () -> Unit
) {
    // Seat index of the local player. Balances, top-up flags, scores and the seat check in the
    // action text are all read at this index.
    val targetHandIndex = 0
    val density = LocalDensity.current
    val cardPositions = remember { mutableStateMapOf<String, Offset>() }
    val playerPositions = remember { mutableStateMapOf<Int, Offset>() }
    val handPositions = remember { mutableStateMapOf<String, Offset>() }
    val handRootOrigin = remember { mutableStateOf(Offset.Zero) }
    val playbackPosition = remember { mutableStateOf<Offset?>(null) }
    val deckPosition = remember { mutableStateOf<Offset?>(null) }
    val ownBasketPosition = remember { mutableStateOf<Offset?>(null) }
    val tablePosition = remember { mutableStateOf<Offset?>(null) }
    val showLeave = rememberSaveable { mutableStateOf(false) }
    val showTopUp = rememberSaveable { mutableStateOf(false) }
    val inspectPlayer = remember { mutableStateOf<Int?>(null) }
    val inspectOwnCards = rememberSaveable { mutableStateOf(false) }
    // Card ids from the previous round would leave stale target positions, so the map is emptied
    // and any open player inspection is closed on each new round.
    LaunchedEffect(game.round) {
        cardPositions.clear()
        inspectPlayer.value = null
    }
    // Entering CHOICE or settlement closes both inspection views.
    LaunchedEffect(game.phase) {
        if (game.phase == GamePhase.CHOICE || game.settlement) {
            inspectPlayer.value = null
            inspectOwnCards.value = false
        }
    }
    // Back closes the innermost overlay first. The leave dialog opens only when no inspection or
    // top-up dialog is showing.
    BackHandler {
        when {
            inspectPlayer.value != null -> inspectPlayer.value = null
            inspectOwnCards.value -> inspectOwnCards.value = false
            showTopUp.value -> showTopUp.value = false
            else -> showLeave.value = true
        }
    }
    // These lists have one entry per player and are recomputed only when captured cards change.
    val scores = remember(game.captured) { game.captured.map { it.sumOf(CardSpec::points) } }
    val yagi = remember(game.captured) { game.captured.map(YagiDetector::detect) }
    val blackCash = remember(game.captured) { game.captured.map(YagiDetector::hasBlackCash) }
    val chooseOwn = game.phase != GamePhase.TURN || !game.humanTurn
    val visibleNotice = game.visibleNotice(model.now)
    // The tutorial never shows the action zone. In PARTICIPATION it appears only for a voluntary
    // choice, after notices are cleared and the notice start time is reached.
    val playNotice = !model.tutorial && game.humanTurn && (
        game.phase == GamePhase.PARTICIPATION && !game.participationForced && game.notices.isEmpty() &&
            model.now >= game.noticeStartsAt ||
        game.phase in setOf(
            GamePhase.TURN,
            GamePhase.CHOICE,
            GamePhase.PLAY,
            GamePhase.CAPTURE,
            GamePhase.REST,
            GamePhase.DRAW
        )
    )
    val dealing = game.phase in setOf(GamePhase.DEAL, GamePhase.TABLE_DEAL)
    val flyingCards = when {
        // While dealing, the cards in flight are the next batch taken from the front of the deck.
        dealing -> game.deck.take(LocalGameReducer.dealBatchSize(game))
        game.phase == GamePhase.PLAY -> listOfNotNull(game.pendingCard)
        else -> emptyList()
    }
    // The resolution is read again only when one of these inputs changes, not on every clock tick.
    val resolution = remember(
        game.pendingCard,
        game.table,
        game.chosenId,
        game.captured,
        game.source,
        game.activePlayer
    ) { game.resolution }
    // Table slot of the first captured card other than the played one; the end of the table otherwise.
    val finalIndex = resolution?.capturedCards?.firstOrNull { it != game.pendingCard }?.let(game.table::indexOf)
        ?: game.table.size
    val cardsToHide = when (game.phase) {
        GamePhase.CAPTURE -> resolution?.capturedCards.orEmpty().map(CardSpec::id).toSet()
        GamePhase.CHOICE -> game.choices.map(CardSpec::id).toSet()
        else -> emptySet()
    }
    // Snapshots of the table and deck size from the previous effect run. They start over each
    // round.
    val tableDeckBeforeReveal = remember(game.round) { mutableStateOf(game.table) }
    val tableReserveCountBeforeReveal = remember(
        game.round
    ) { mutableIntStateOf(game.deck.size) }
    val revealReplacement = remember(game.round) {
        mutableStateOf<InitialTripleReplacement?>(null)
    }
    // This runs on every change to table ids or deck size, so each comparison sees the state just
    // before the latest change.
    LaunchedEffect(
        game.round,
        game.phase,
        game.table.map(CardSpec::id),
        game.deck.size
    ) {
        val replacement = if (game.phase == GamePhase.REVEAL) {
            detectInitialTripleReplacement(
                beforeTable = tableDeckBeforeReveal.value,
                afterTable = game.table,
                beforeReserveCount = tableReserveCountBeforeReveal.intValue,
                afterReserveCount = game.deck.size
            )
        } else {
            null
        }
        // A replacement that is found stays shown for the rest of REVEAL, even when later runs
        // find none.
        if (replacement != null) {
            revealReplacement.value = replacement
        }
        // Leaving REVEAL always drops the replacement.
        if (game.phase != GamePhase.REVEAL) {
            revealReplacement.value = null
        }
        // The snapshot is updated after the comparison, so the next run compares against this
        // state.
        tableDeckBeforeReveal.value = game.table
        tableReserveCountBeforeReveal.intValue = game.deck.size
    }
    val displayGame = game
    // This is the fraction of the phase that has elapsed. For example, 300 ms into a 1200 ms phase
    // gives 0.25. The floor of 1 ms avoids division by zero, and without an active replacement the
    // value is 1.
    val replacementProgress = if (
        game.phase == GamePhase.REVEAL &&
        revealReplacement.value != null
    ) {
        ((model.now - game.phaseStarted)
            .toFloat() / maxOf(game.duration(), 1L).toFloat())
        .coerceIn(0f, 1f)
    } else {
        1f
    }
    // The replacing card stays hidden on the table until its animation has finished.
    val revealReplacementCard = if (replacementProgress < 1f) {
        revealReplacement.value?.replacement
    } else {
        null
    }
    val displayedCardsToHide = cardsToHide + listOfNotNull(revealReplacementCard?.id)
    val playbackScale = GameTiming.playbackScale(game.fast)
    // Fast mode makes the departure animation five times shorter.
    val departureAnimationMillis = GameTiming.departureMillis / if (game.fast) 5 else 1
    // Clamped at zero so a phase start later than the clock cannot give negative progress.
    val scaledElapsed = maxOf(model.now - game.phaseStarted, 0L)
    val paymentWinner = displayGame.entryPaymentRecipient
    // The payment animation waits until notices are cleared and their start time is reached.
    val paymentVisible = game.phase == GamePhase.ENTRY_PAYMENT && game.notices.isEmpty() &&
        model.now >= game.noticeStartsAt
    val paymentWinnerForLayout = paymentWinner.takeIf { paymentVisible }
    val paymentFrame = paymentWinnerForLayout?.let { winner ->
        EntryPaymentTimeline.snapshot(
            players = game.participantCount,
            activePlayers = game.seats,
            winner = winner,
            elapsed = scaledElapsed / playbackScale
        )
    }
    val entryPaymentGame = if (paymentFrame != null) {
        // Balances are shown with the current payment frame applied. zip keeps only as many
        // entries as the shorter list.
        displayGame.copy(balances = game.balances.zip(paymentFrame.balanceChanges) { balance, change -> balance + change })
    } else {
        displayGame
    }
    // A deal step takes 294 ms and other plays take 1050 ms, each times the playback scale. With
    // scale 1, dealing 147 ms in gives 0.5.
    val targetProgress = (
        scaledElapsed /
            ((if (dealing) 294f else 1050f) * playbackScale)
        ).coerceIn(0f, 1f)
    // A top-up needs a seat that is not leaving and the lifecycle rule for the player's balance
    // and used flag. During settlement it is allowed only in READY.
    val canTopUp = !game.leaving && SessionLifecycle.canTopUp(game.balances[targetHandIndex], game.topUpUsed[targetHandIndex]) &&
        (!game.settlement || game.phase == GamePhase.READY)
    val panelNotice = visibleNotice?.takeIf { it.title in panelNoticeTitles }
    val departingNotice = panelNotice?.takeIf { it.title == "Ухожу" }
    // The departure animation starts once the time left before the notice deadline falls within
    // the departure window. In fast mode that window is five times shorter.
    val departureVisible = departingNotice != null &&
            entryPaymentGame.noticeDeadline - model.now <= GameTiming.departureWindowMillis / if (entryPaymentGame.fast) 5 else 1
    // A departing player keeps a seat until the departure animation starts.
    val visualSeats = if (departingNotice != null && !departureVisible) {
        (entryPaymentGame.seats + departingNotice.player).sorted()
    } else {
        entryPaymentGame.seats
    }
    // Players with a hand but no seat are appended in the order they first leave. They are never
    // added twice and stay in the list until the round changes. This plain list is not observable
    // state, so adding to it does not trigger recomposition.
    val departedPlayers = remember(game.round) { mutableListOf<Int>() }.apply {
        game.hands
            .indices
            .filterNot(game.seats::contains)
            .forEach { player -> if (player !in this) add(player) }
    }
    // Order matters here: leaving, participation and entry payment take priority over dealing,
    // sitting out and turn prompts.
    val turnAction = when {
        entryPaymentGame.leaving -> "Бот доигрывает ваш кон"
        entryPaymentGame.phase == GamePhase.PARTICIPATION -> {
            if (entryPaymentGame.humanTurn) {
                "Выберите участие в коне"
            } else {
                "${tablePlayers[entryPaymentGame.activePlayer].name} выбирает участие"
            }
        }
        paymentWinnerForLayout != null -> "${tablePlayers[paymentWinnerForLayout].name} · по 4 бубышки за двадцатку"
        entryPaymentGame.phase in setOf(GamePhase.DEAL, GamePhase.TABLE_DEAL, GamePhase.REVEAL) -> "Раздаём карты"
        entryPaymentGame.seats.none { it == targetHandIndex } -> "Вы пропускаете кон"
        entryPaymentGame.humanTurn && entryPaymentGame.phase == GamePhase.TURN ->
            "Ваш ход\nВыберите карту"
        entryPaymentGame.humanTurn && entryPaymentGame.phase == GamePhase.CHOICE ->
            "Выберите захват"
        entryPaymentGame.humanTurn -> "Ваш ход"
        else -> "${tablePlayers[entryPaymentGame.activePlayer].name} ходит"
    }
    // The root position is recorded so that window coordinates can be converted for the table.
    BoxWithConstraints(Modifier.fillMaxSize().padding(padding).onGloballyPositioned { handRootOrigin.value = it.positionInRoot() }) {
        val burning = entryPaymentGame.notices.any { it.title == "Полыхаю" }
        TurnTable(
            modifier = Modifier.fillMaxSize(),
            players = tablePlayers,
            activeSeats = visualSeats,
            departingPlayer = departingNotice?.player,
            departingAnimationMillis = departureAnimationMillis,
            game = entryPaymentGame,
            dealtCards = flyingCards,
            dealing = dealing,
            dealProgress = targetProgress,
            roundRotationPlayers = paymentFrame?.rotationPlayers
                ?: emptyList(),
            roundPaymentActive = paymentFrame?.paymentActive ?: false,
            roundPaymentProgress = paymentFrame?.paymentProgress ?: 1f,
            roundWinner = paymentWinnerForLayout,
            playerTargetPositions = playerPositions,
            cardTargetPositions = cardPositions,
            playedCard = game.pendingCard,
            resolution = resolution,
            captureCommit = finalIndex,
            playProgress = targetProgress,
            notice = visibleNotice,
            yagi = yagi,
            blackCash = blackCash,
            burning = burning,
            canTopUp = canTopUp,
            turnElapsed = scaledElapsed,
            turnDuration = GameTiming.TURN_MILLIS * playbackScale,
            onTopUp = { showTopUp.value = true },
            onLeaveGame = onSessionEnded,
            showActionZone = playNotice,
            moveOutTurnAction = departureVisible,
            hiddenTableCardIds = displayedCardsToHide,
            actionText = turnAction,
            deckPosition = deckPosition.value,
            tablePosition = tablePosition.value,
            departedPlayers = departedPlayers,
            collapseNotice = departureVisible,
            replacedTripleCard = revealReplacement.value?.replacement,
            replacementProgress = replacementProgress,
            inspectOpenPlayer = inspectPlayer.value,
            onInspectOpenPlayer = { inspectPlayer.value = it },
            handTargetPositions = handPositions,
            inspectOwnCards = inspectOwnCards.value,
            onInspectOwnCards = { inspectOwnCards.value = it },
            onShowMenu = { showLeave.value = true },
            showQuickMenu = game.round > 2,
            ownDepositPosition = ownBasketPosition.value,
            chooseOwn = chooseOwn,
            ownScore = scores[targetHandIndex],
            panelNotice = panelNotice,
            rootOriginInWindow = handRootOrigin.value,
            tableCardOriginInWindow = playbackPosition.value,
            density = density,
            clockworkTurns = model.tutorial,
            tutorialActionsEnabled = true,
            onTutorialSkip = model::continueCommittedTutorial,
        )
        // This banner shows only while dealing to the table, before any resolution exists, and
        // when the player is not choosing a card to play.
        if (chooseOwn && resolution == null && entryPaymentGame.phase == GamePhase.TABLE_DEAL) {
            Column(
                Modifier.align(Alignment.TopCenter).padding(horizontal = 50.dp, vertical = 18.dp).clip(RoundedCornerShape(18.dp))
                    .background(Color(0xCC07262B)).border(1.dp, Color(0x335ADFAA), RoundedCornerShape(18.dp))
                    .padding(horizontal = 18.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Раздача на всех", color = GoldBright, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
    // The tutorial dialog and the normal leave dialog are mutually exclusive through the tutorial
    // flag.
    if (showLeave.value && model.tutorial) {
        AlertDialog(
            onDismissRequest = { showLeave.value = false },
            title = { Text("Обучение") },
            text = {
                Text("В обучении кон нельзя отменить. Вы всегда можете " +
                    "временно убрать окно и вернуть его слева, а затем " +
                    "выйти в главное меню. Завершите кон, когда будете " +
                    "готовы вернуться.")
            },
            dismissButton = { Button(onClick = { showLeave.value = false }) { Text("Остаться в обучении") } },
            confirmButton = { Button(onClick = { showLeave.value = false; onSessionEnded() }) { Text("В меню") } }
        )
    }
    if (showLeave.value && !model.tutorial) {
        AlertDialog(
            onDismissRequest = { showLeave.value = false },
            confirmButton = { Button(enabled = SessionLifecycle.canLeave(game), onClick = { model.leave(); showLeave.value = false; onSessionEnded() }) { Text("Закончить кон") } },
            dismissButton = { Button(onClick = { showLeave.value = false }) { Text("Остаться") } },
            title = { Text("Кон ещё не окончен") },
            text = { Text(if (game.participantCount == 1) "Если выйти самому, цель обратится в ноль, а бот заберёт стол." else "Вы покинете кон, и банк бубышек забьют обычные колоды.") }
        )
    }
    if (showTopUp.value) {
        AlertDialog(
            onDismissRequest = { showTopUp.value = false },
            confirmButton = { Button(enabled = canTopUp, onClick = { model.requestTopUp(); showTopUp.value = false }) { Text("Докинуть 3 копейки") } },
            dismissButton = { Button(onClick = { showTopUp.value = false }) { Text("Отмена") } },
            title = { Text("Пополнение") },
            text = { Text(if (SessionLifecycle.freeRooms(game.balances[targetHandIndex])) "Ваш стул пока нечем выкупать, но у города найдётся скидка." else "Одна копейка становится бубышкой.") }
        )
    }
    // Tapping outside cannot dismiss an error. The only way out is the button, which ends the
    // session.
    game.error?.let { message -> AlertDialog(onDismissRequest = {}, confirmButton = { Button(onClick = onSessionEnded) { Text("В меню") } }, title = { Text("Ошибка") }, text = { Text(message) }) }
}
