/*
 * Renders the game table with Jetpack Compose from a LocalGame snapshot held by GameViewModel.
 * While the phase is ORDER, a screen reveals each participant's order card and marks the first
 * mover; in every other phase GameRound derives timers, hidden cards, seat lists and the caption
 * from the snapshot and model.now, then hands them to gameRoundTableContent. That function stacks
 * the layout from layoutGameTable (TableSurface plus a SeatBadge per visible seat), the human's
 * own bar with tableRound, the flight layers, and the choice, participation and settlement
 * overlays. Layout callbacks write root-space centres into shared maps and state cells, which the
 * card, capture, swap and payment flights read back on later frames; until a position has been
 * measured, they fall back to fractional anchors of their box. Those flights are driven by the
 * time elapsed since game.phaseStarted, so each recomposition redraws them at their current
 * progress.
 */
package ru.nordadex.game.ui

import ru.nordadex.game.rules.CardSpec
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import ru.nordadex.game.rules.GamePhase
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import ru.nordadex.game.rules.EntryPaymentTimeline
import ru.nordadex.game.rules.GameTiming
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.LocalGameReducer
import ru.nordadex.game.rules.SessionLifecycle
import ru.nordadex.game.rules.YagiDetector
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.zIndex
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.layout.size
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import ru.nordadex.game.rules.CardSource
import ru.nordadex.game.rules.GameNotice
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalView
import androidx.core.view.ViewCompat
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.clickable
import androidx.compose.runtime.mutableStateMapOf
import ru.nordadex.game.rules.SettlementSnapshot
import ru.nordadex.game.rules.SettlementTimeline
import ru.nordadex.game.rules.Yagi
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.graphics.drawscope.withTransform
import ru.nordadex.game.rules.EntryPaymentSnapshot
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.ui.unit.Density
import ru.nordadex.game.rules.CardResolution
import ru.nordadex.game.rules.ParticipationProgress
import ru.nordadex.game.rules.TableLayout
import ru.nordadex.game.rules.TutorialGame
import ru.nordadex.game.rules.YagiNames
import androidx.compose.runtime.key
import ru.nordadex.game.rules.CaptureHints
import androidx.compose.ui.draw.alpha
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import kotlin.math.max
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.pointer.pointerInput
import ru.nordadex.game.rules.AdditionalCombinations
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.clipPath
import kotlin.math.min

/**
 * Display entries indexed by seat number, and only the first is built with a second argument of
 * true. Every lookup such as tablePlayers[notice.player] or tablePlayers[activePlayer] uses a seat
 * index directly, so seat indices must stay below the eight entries. Seat 0 is the human
 * throughout this screen (hands[0], captured[0], balances[0]).
 */
private val tablePlayers = listOf(
    TablePlayer("Вы", true),
    TablePlayer("Мина"),
    TablePlayer("Саша"),
    TablePlayer("Ден"),
    TablePlayer("Бот"),
    TablePlayer("Лена"),
    TablePlayer("Коля"),
    TablePlayer("Аня")
)

/**
 * A seat gets the small panel when it is a spectator or is not among this round's seats. For
 * example, (false, true) gives false, while (false, false) and (true, true) give true.
 */
fun compactSeatPanel(isSpectator: Boolean, stillPlayingThisRound: Boolean): Boolean = isSpectator || !stillPlayingThisRound

// With the deck size unchanged, exactly one card leaving and one card arriving marks a swap.
fun detectInitialTripleReplacement(
    previous: List<CardSpec>,
    current: List<CardSpec>,
    previousDeckCount: Int,
    currentDeckCount: Int
): InitialTripleReplacement? {
    // A changed deck count means cards moved between deck and table in some other way, such as a
    // deal, so no swap is reported. Example: a previous table A,B,C with 30 deck cards and a
    // current table A,B,D with 30 gives removed [C] and added [D], so the result is C replaced by
    // D.
    if (previousDeckCount != currentDeckCount) return null
    // Cards are matched by id, not by full equality, so a card that keeps its id but changes other
    // fields still counts as the same card. The id sets make each membership test a hash lookup.
    val previousIds = previous.map { it.id }.toSet()
    val currentIds = current.map { it.id }.toSet()
    // removed keeps the order of the previous list and added keeps the order of the current one;
    // ids found on both sides are ignored, so reordering alone produces no change.
    val removed = previous.filterNot { it.id in currentIds }
    val added = current.filterNot { it.id in previousIds }
    // Zero changes, two swaps at once, or a card arriving with nothing leaving all return null, so
    // only a single one-for-one exchange is animated.
    return if (removed.size == 1 && added.size == 1) {
        InitialTripleReplacement(removed.single(), added.single())
    } else {
        null
    }
}

private const val TABLE_COLUMNS = 8

/**
 * Gold used for the "Раздача на всех" caption while the table deal is running.
 */
private val GoldBright = Color(0xFFF6C453)

/**
 * Shared text style for the top-up and menu buttons in the settlement action bar.
 */
private val controlTextStyle = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold)

/** Стол игры: пока идёт фаза порядка — экран «Определяем первый ход» с картами каждого
 *  участника и медалью у того, кто ходит первым, под его картой; в остальных фазах — раунд игры. */
@Composable
fun GameTableScreen(
    padding: PaddingValues,
    model: GameViewModel,
    onSessionEnded: () -> Unit,
) {
    // model.game is read during composition. While it is null, a loading placeholder is shown and
    // the function returns early, so nothing below ever reads a null game.
    val game = model.game
    if (game == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Загружаем партию…") }
        return
    }
    if (game.phase == GamePhase.ORDER) {
        // На экране «Определяем первый ход» «назад» выводит из игры и завершает сессию.
        BackHandler { model.leave(); onSessionEnded() }
        // The order screen ignores the rest of the round UI; leaving it through back calls
        // model.leave before ending the session.
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Определяем первый ход", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // One column per participant, in seat order. A card appears once orderShown
                    // passes its index, so cards are revealed one at a time as orderShown grows;
                    // with orderShown = 2, only seats 0 and 1 show a card.
                    tablePlayers.take(game.participantCount).forEachIndexed { i, player ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(player.name, color = Color.White)
                            if (i < game.orderShown) {
                                // orderCards is indexed in parallel with the seats, so it must
                                // hold at least orderShown entries.
                                HatoCardFace(game.orderCards[i], Modifier.width(54.dp))
                            }
                            // The medal waits until every participant's card is shown and then
                            // sits under the card of startingPlayer.
                            if (game.orderShown == game.participantCount && i == game.startingPlayer) {
                                FirstTurnMedal()
                            }
                        }
                    }
                }
            }
        }
    } else GameRound(padding, game, model, onSessionEnded)
}

/**
 * Builds one round's screen. It owns the position maps and panel flags that outlive single frames,
 * derives display values from the LocalGame snapshot and model.now, passes them to
 * gameRoundTableContent inside a BoxWithConstraints, and then adds the leave, top-up and error
 * dialogs on top.
 */
@Composable
private fun GameRound(
    padding: PaddingValues,
    game: LocalGame,
    model: GameViewModel,
    onSessionEnded: () -> Unit
) {
    // Seat 0 is the human's seat; this index feeds the top-up check and the "you skip this round"
    // caption.
    val targetHandIndex = 0
    val density = LocalDensity.current
    // Keys are "table-<id>" for cards on the table, "slot-<n>" for table slots and "hand-<id>" for
    // the human's hand cards. Layout callbacks write root-space centres and the flight layers read
    // them. Plain remember means the map is emptied on recreation and refilled by the next layout
    // pass.
    val cardPositions = remember { mutableStateMapOf<String, Offset>() }
    // playerPositions maps a seat to the centre of its badge (for seat 0, its name label);
    // handPositions maps a seat to the centre of its hidden hand. Flights use these as start and
    // end points.
    val playerPositions = remember { mutableStateMapOf<Int, Offset>() }
    val handPositions = remember { mutableStateMapOf<Int, Offset>() }
    // Root position of this screen's box. Flight layers subtract it to turn root coordinates into
    // coordinates local to the box they draw in.
    val handRootOrigin = remember { mutableStateOf(Offset.Zero) }
    // Stays null until the placeholder in the own bar reports where it is; the speed button is
    // drawn only after that.
    val playbackPosition = remember { mutableStateOf<Offset?>(null) }
    val deckPosition = remember { mutableStateOf<Offset?>(null) }
    val ownBasketPosition = remember { mutableStateOf<Offset?>(null) }
    val tablePosition = remember { mutableStateOf<Offset?>(null) }
    // The dialog flags and the own-cards preview are rememberSaveable, so an open dialog survives
    // activity recreation; the opponent preview flag is plain remember and resets instead.
    val showLeave = rememberSaveable { mutableStateOf(false) }
    val showTopUp = rememberSaveable { mutableStateOf(false) }
    val inspectPlayer = remember { mutableStateOf<Int?>(null) }
    val inspectOwnCards = rememberSaveable { mutableStateOf(false) }
    // A new round clears stored card and slot positions, so flights cannot aim at ids or slots
    // from the last round, and closes any opponent preview that is still open.
    LaunchedEffect(game.round) {
        cardPositions.clear()
        inspectPlayer.value = null
    }
    // Entering CHOICE or any settlement phase closes both previews, so neither covers the choice
    // overlay or the settlement panels.
    LaunchedEffect(game.phase) {
        if (game.phase == GamePhase.CHOICE || game.settlement) {
            inspectPlayer.value = null
            inspectOwnCards.value = false
        }
    }
    // Each back press closes one layer, in this order: opponent preview, own-cards preview, top-up
    // dialog. Only when none is open does it ask to leave.
    BackHandler {
        when {
            inspectPlayer.value != null -> inspectPlayer.value = null
            inspectOwnCards.value -> inspectOwnCards.value = false
            showTopUp.value -> showTopUp.value = false
            else -> showLeave.value = true
        }
    }
    // Per-seat points, yagi sets and black-cash flags are recomputed only when the captured lists
    // change, not on every clock tick.
    val scores = remember(game.captured) { game.captured.map { it.sumOf(CardSpec::points) } }
    val yagi = remember(game.captured) { game.captured.map(YagiDetector::detect) }
    val blackCash = remember(game.captured) { game.captured.map(YagiDetector::hasBlackCash) }
    // Always true except during the TURN phase on the human's turn; it disables hand cards and
    // gates the table-deal caption.
    val busy = game.phase != GamePhase.TURN || !game.humanTurn
    val visibleNotice = game.visibleNotice(model.now)
    // && binds tighter than ||, so this reads as: no tutorial, the human's turn, and then either
    // an unforced participation choice with no queued notices once noticeStartsAt has passed, or
    // any of the listed action phases.
    val showTurnTimer = !model.tutorial && game.humanTurn && (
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
    // The hand deal and the table deal share the dealing flight path and the shorter flight
    // length.
    val dealing = game.phase in setOf(GamePhase.DEAL, GamePhase.TABLE_DEAL)
    // While dealing, the next batch of cards is taken from the top of the deck, sized by
    // LocalGameReducer.dealBatchSize. During PLAY only the pending card flies, and in all other
    // phases nothing flies.
    val flyingCards = when {
        dealing -> game.deck.take(LocalGameReducer.dealBatchSize(game))
        game.phase == GamePhase.PLAY -> listOfNotNull(game.pendingCard)
        else -> emptyList()
    }
    // The resolution is recomputed only when one of the listed fields changes. Any other field
    // that game.resolution depends on would need to be added to these keys.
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
    // During CAPTURE the captured cards are hidden on the table because AnimatedCaptureFlight
    // draws them; during CHOICE the candidate cards are hidden because the choice overlay flies
    // copies of them.
    val cardsToHide = when (game.phase) {
        GamePhase.CAPTURE -> resolution?.capturedCards.orEmpty().map(CardSpec::id).toSet()
        GamePhase.CHOICE -> game.choices.map(CardSpec::id).toSet()
        else -> emptySet()
    }
    // Baseline table and deck size from the previous effect run. Both are reset to the round's
    // first observed values at the start of each round.
    val tableDeckBeforeReveal = remember(game.round) { mutableStateOf(game.table) }
    val tableReserveCountBeforeReveal = remember(
        game.round
    ) { mutableIntStateOf(game.deck.size) }
    // Holds the one swap found during REVEAL; cleared for each new round.
    val revealReplacement = remember(game.round) {
        mutableStateOf<InitialTripleReplacement?>(null)
    }
    // Reruns whenever the round, phase, table ids or deck size change, so each table change is
    // compared against the snapshot recorded on the previous run.
    LaunchedEffect(
        game.round,
        game.phase,
        game.table.map(CardSpec::id),
        game.deck.size
    ) {
        // Swaps are looked for only during REVEAL; changes in any other phase are treated as
        // ordinary deals or plays.
        val replacement = if (game.phase == GamePhase.REVEAL) {
            detectInitialTripleReplacement(
                previous = tableDeckBeforeReveal.value,
                current = game.table,
                previousDeckCount = tableReserveCountBeforeReveal.intValue,
                currentDeckCount = game.deck.size
            )
        } else {
            null
        }
        // A found swap is kept even if a later rerun in the same REVEAL phase finds none, so a
        // following table change does not cut its animation short.
        if (replacement != null) {
            revealReplacement.value = replacement
        }
        // Leaving REVEAL drops the swap, which stops its flights and un-hides the replacement
        // card.
        if (game.phase != GamePhase.REVEAL) {
            revealReplacement.value = null
        }
        // The baseline is updated after detection on every run, so the next comparison sees only
        // the newest change.
        tableDeckBeforeReveal.value = game.table
        tableReserveCountBeforeReveal.intValue = game.deck.size
    }
    // Fraction of the phase duration that has passed, kept in 0..1; the maxOf guard avoids
    // dividing by zero. Example: phaseStarted 1000, now 1600 and a duration of 1200 give 0.5.
    // Without a swap it is 1, which keeps the replacement card visible.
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
        // While the swap animates, its incoming card is hidden on the table so that only the
        // flying copy shows.
        revealReplacement.value?.replacement
    } else {
        null
    }
    // The combined set hides the phase-specific cards plus the incoming swap card, if any.
    val displayedCardsToHide = cardsToHide + listOfNotNull(revealReplacementCard?.id)
    // Scale used to divide elapsed time for the payment and settlement timelines and to stretch
    // the deal and play flight lengths.
    val playbackScale = GameTiming.playbackScale(game.fast)
    // Integer division: in fast mode the departure animations run a fifth as long, matching the
    // "×5" label on the speed button.
    val departureAnimationMillis = GameTiming.departureMillis / if (game.fast) 5 else 1
    // Time since the phase started, clamped at zero so a phaseStarted later than now yields 0
    // rather than a negative value.
    val scaledElapsed = maxOf(model.now - game.phaseStarted, 0L)
    val paymentWinner = game.entryPaymentRecipient
    // The payment animation runs only in ENTRY_PAYMENT, after every queued notice is gone and
    // noticeStartsAt has passed.
    val paymentVisible = game.phase == GamePhase.ENTRY_PAYMENT && game.notices.isEmpty() &&
        model.now >= game.noticeStartsAt
    // Recipient used for layout and the caption; null whenever the payment is not shown, which
    // also leaves paymentFrame null.
    val paymentWinnerForLayout = paymentWinner.takeIf { paymentVisible }
    // The snapshot is taken at elapsed time divided by the playback scale, so its flights and
    // balance changes follow the current speed setting.
    val paymentFrame = paymentWinnerForLayout?.let { winner ->
        EntryPaymentTimeline.snapshot(
            participants = game.participantCount,
            payers = game.seats,
            recipient = winner,
            elapsedMillis = scaledElapsed / playbackScale
        )
    }
    // Each shown balance is the stored balance plus the frame's change for that seat, so badges
    // count along with the flying beans. Example: balances [10, 10] with changes [3, -3] display
    // [13, 7]. zip stops at the shorter list.
    val entryPaymentGame = if (paymentFrame != null) {
        game.copy(balances = game.balances.zip(paymentFrame.balanceChanges) { balance, change -> balance + change })
    } else {
        game
    }
    // Flight progress runs over a base of 294 while dealing or 1050 otherwise, multiplied by the
    // playback scale, and is clamped to 0..1. Example: scale 1 and 147 elapsed during a deal give
    // 0.5.
    val targetProgress = (
        scaledElapsed /
            ((if (dealing) 294f else 1050f) * playbackScale)
        ).coerceIn(0f, 1f)
    // Top-up needs a player who is not leaving and SessionLifecycle's approval for the human's
    // balance and usage record; during settlement it is allowed only in READY.
    val canTopUp = !game.leaving && SessionLifecycle.canTopUp(game.balances[targetHandIndex], game.topUpUsed[targetHandIndex]) &&
        (!game.settlement || game.phase == GamePhase.READY)
    // Notices whose title is in panelNoticeTitles are drawn on the player's own panel instead of
    // as a banner above the table.
    val panelNotice = visibleNotice?.takeIf { it.title in panelNoticeTitles }
    // A departure is announced by a panel notice titled "Ухожу".
    val departingNotice = panelNotice?.takeIf { it.title == "Ухожу" }
    // The departure starts moving once the time left until noticeDeadline is within the departure
    // window, which is a fifth as long in fast mode. Example: 300 left with a window of 500 starts
    // the move.
    val departureVisible = departingNotice != null &&
            entryPaymentGame.noticeDeadline - model.now <= GameTiming.departureWindowMillis / if (entryPaymentGame.fast) 5 else 1
    // A departing player keeps a seat until the departure animation starts.
    val visualSeats = if (departingNotice != null && !departureVisible) {
        (entryPaymentGame.seats + departingNotice.player).sorted()
    } else {
        // Otherwise the seats come from the displayed game, which may already exclude a player who
        // has left.
        entryPaymentGame.seats
    }
    // Remembered per round and extended during composition: each hand index missing from seats is
    // appended once, in the order it is first seen, so departed players keep a stable spectator
    // order. The list is not snapshot state, so appending to it does not trigger a recomposition
    // by itself.
    val departedPlayers = remember(game.round) { mutableListOf<Int>() }.apply {
        game.hands
            .indices
            .filterNot(game.seats::contains)
            .forEach { player -> if (player !in this) add(player) }
    }
    // The first matching case wins, so a leaving human always sees the bot message. Example: a
    // human who is not seated, during another player's TURN, gets "Вы пропускаете кон".
    val turnAction = when {
        entryPaymentGame.leaving -> "Бот доигрывает ваш кон"
        entryPaymentGame.phase == GamePhase.PARTICIPATION -> {
            if (entryPaymentGame.humanTurn) {
                "Выберите участие в коне"
            } else {
                "${tablePlayers[entryPaymentGame.activePlayer].name} выбирает участие"
            }
        }
        // While the entry payment is on screen, the caption names the recipient instead of the
        // active player.
        paymentWinnerForLayout != null -> "${tablePlayers[paymentWinnerForLayout].name} · по 4 бубышки за двадцатку"
        entryPaymentGame.phase in setOf(GamePhase.DEAL, GamePhase.TABLE_DEAL, GamePhase.REVEAL) -> "Раздаём карты"
        // Sitting out outranks all of the human's turn messages below.
        entryPaymentGame.seats.none { it == targetHandIndex } -> "Вы пропускаете кон"
        entryPaymentGame.humanTurn && entryPaymentGame.phase == GamePhase.TURN ->
            "Ваш ход\nВыберите карту"
        entryPaymentGame.humanTurn && entryPaymentGame.phase == GamePhase.CHOICE ->
            "Выберите захват"
        entryPaymentGame.humanTurn -> "Ваш ход"
        else -> "${tablePlayers[entryPaymentGame.activePlayer].name} ходит"
    }
    // The root position is recorded from this same box, and its children measure positions against
    // it.
    BoxWithConstraints(Modifier.fillMaxSize().padding(padding).onGloballyPositioned { handRootOrigin.value = it.positionInRoot() }) {
        gameRoundTableContent(
            visualSeats = visualSeats,
            departure = departingNotice,
            departureAnimationMillis = departureAnimationMillis,
            game = game,
            flyingCards = flyingCards,
            paymentFrame = paymentFrame,
            paymentRecipient = paymentWinnerForLayout,
            playerPositions = playerPositions,
            result = resolution,
            targetIndex = finalIndex,
            flightProgress = targetProgress,
            visibleNotice = visibleNotice,
            cardPositions = cardPositions,
            model = model,
            scores = scores,
            yagi = yagi,
            blackCash = blackCash,
            elapsed = scaledElapsed,
            speed = playbackScale,
            canTopUp = canTopUp,
            showTopUp = showTopUp,
            onSessionEnded = onSessionEnded,
            showTurnTimer = showTurnTimer,
            tableHiddenIds = displayedCardsToHide,
            actionText = turnAction,
            deckPosition = deckPosition,
            tablePosition = tablePosition,
            departedOrder = departedPlayers,
            departureMoving = departureVisible,
            displayedGame = entryPaymentGame,
            panelNotice = panelNotice,
            inspectPlayer = inspectPlayer,
            handPositions = handPositions,
            inspectOwnCards = inspectOwnCards,
            showLeave = showLeave,
            ownBasketPosition = ownBasketPosition,
            rootOrigin = handRootOrigin,
            playbackPosition = playbackPosition,
            busy = busy,
            dealing = dealing,
            density = density,
            initialTripleReplacement = revealReplacement,
            replacementProgress = replacementProgress,
        )
        // The table-deal caption needs no resolution and the TABLE_DEAL phase; busy is always true
        // there because the phase is not TURN.
        if (busy && resolution == null && entryPaymentGame.phase == GamePhase.TABLE_DEAL) {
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
    // In the tutorial the round cannot be abandoned: "В меню" ends the session without calling
    // model.leave, so no bot takes over.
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
    // Outside the tutorial, ConfirmLeaveButton decides between handing the seat to the bot and
    // returning to the menu.
    if (showLeave.value && !model.tutorial) {
        AlertDialog(
            onDismissRequest = { showLeave.value = false },
            confirmButton = { ConfirmLeaveButton(model, showLeave, game, onSessionEnded) },
            dismissButton = { CancelLeaveButton(showLeave) },
            title = { LeaveDialogText(game) },
            text = { SettledText(game) }
        )
    }
    // The top-up dialog is also opened from the settlement action bar, through the same flag.
    if (showTopUp.value) {
        AlertDialog(
            onDismissRequest = { showTopUp.value = false },
            confirmButton = { TopUpButton(model, showTopUp, canTopUp) },
            dismissButton = { CancelTopUpButton(showTopUp) },
            title = { Text("Пополнение") },
            text = { BalanceText(game) }
        )
    }
    // An error dialog cannot be dismissed by tapping outside it; its only button ends the session.
    game.error?.let { message -> AlertDialog(onDismissRequest = {}, confirmButton = { Button(onClick = onSessionEnded) { Text("В меню") } }, title = { Text("Ошибка") }, text = { Text(message) }) }
}

// Private helpers that read and write the round screen's Compose state cells for table positions, panel flags, revealed cards and the initial triple replacement.

private fun readRootOrigin(rootOrigin: androidx.compose.runtime.MutableState<Offset>): Offset =
    rootOrigin.value

private fun writeRootOrigin(
    rootOrigin: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    rootOrigin.value = offset
}

private fun readPlaybackPosition(playbackPosition: androidx.compose.runtime.MutableState<Offset>): Offset =
    playbackPosition.value

private fun writePlaybackPosition(
    playbackPosition: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    playbackPosition.value = offset
}

private fun readDeckPosition(deckPosition: androidx.compose.runtime.MutableState<Offset>): Offset =
    deckPosition.value

private fun writeDeckPosition(
    deckPosition: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    deckPosition.value = offset
}

private fun readOwnBasketPosition(ownBasketPosition: androidx.compose.runtime.MutableState<Offset>): Offset =
    ownBasketPosition.value

private fun writeOwnBasketPosition(
    ownBasketPosition: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    ownBasketPosition.value = offset
}

private fun readTablePosition(tablePosition: androidx.compose.runtime.MutableState<Offset>): Offset =
    tablePosition.value

private fun writeTablePosition(
    tablePosition: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    tablePosition.value = offset
}

private fun readShowLeave(showLeave: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showLeave.value

private fun writeShowLeave(
    showLeave: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showLeave.value = value
}

private fun readShowTopUp(showTopUp: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showTopUp.value

private fun writeShowTopUp(
    showTopUp: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showTopUp.value = value
}

private fun readInspectPlayer(inspectPlayer: androidx.compose.runtime.MutableState<Int?>): Int? =
    inspectPlayer.value

private fun writeInspectPlayer(
    inspectPlayer: androidx.compose.runtime.MutableState<Int?>,
    value: Int?,
) {
    inspectPlayer.value = value
}

private fun readInspectOwnCards(inspectOwnCards: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    inspectOwnCards.value

private fun writeInspectOwnCards(
    inspectOwnCards: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    inspectOwnCards.value = value
}

private fun readPreviousRevealTable(
    previousRevealTable: androidx.compose.runtime.MutableState<List<CardSpec>?>,
): List<CardSpec>? = previousRevealTable.value

private fun writePreviousRevealTable(
    previousRevealTable: androidx.compose.runtime.MutableState<List<CardSpec>?>,
    value: List<CardSpec>?,
) {
    previousRevealTable.value = value
}

/**
 * MutableIntState stores the count as a primitive, which avoids boxing on every write.
 */
private fun readPreviousRevealDeckCount(
    previousRevealDeckCount: androidx.compose.runtime.MutableIntState,
): Int = previousRevealDeckCount.intValue

private fun writePreviousRevealDeckCount(
    previousRevealDeckCount: androidx.compose.runtime.MutableIntState,
    value: Int,
) {
    previousRevealDeckCount.intValue = value
}

private fun readInitialTripleReplacement(
    initialTripleReplacement: androidx.compose.runtime.MutableState<InitialTripleReplacement?>,
): InitialTripleReplacement? = initialTripleReplacement.value

private fun writeInitialTripleReplacement(
    initialTripleReplacement: androidx.compose.runtime.MutableState<InitialTripleReplacement?>,
    value: InitialTripleReplacement?,
) {
    initialTripleReplacement.value = value
}

/**
 * Sends the card id to the model; whether the play is accepted is up to model.play, and the hand
 * only enables cards that model.canPlay allows.
 */
private fun playCard(model: GameViewModel, card: CardSpec) {
    model.play(card.id)
}

@Composable
internal fun LeaveButton(showLeave: MutableState<Boolean>, onSessionEnded: () -> Unit) {
    // Closes the dialog and ends the session without calling model.leave. The lambda is remembered
    // per state cell and callback, so the button receives a stable instance.
    val onClick = remember(showLeave, onSessionEnded) { { writeShowLeave(showLeave, false); onSessionEnded() } }
    TextButton(onClick = onClick, content = { Text("Выйти") })
}

@Composable
internal fun CancelLeaveButton(showLeave: MutableState<Boolean>) {
    // Only closes the dialog; the game is not touched.
    val onDismiss = remember(showLeave) { { writeShowLeave(showLeave, false) } }
    TextButton(onClick = onDismiss, content = { Text("Назад") })
}

@Composable
internal fun LeaveDialogText(game: LocalGame) {
    // The question asks about leaving only while the player is still seated and the game has not
    // ended; otherwise it offers the menu.
    val text = if (!game.leaving && game.phase != GamePhase.ENDED) {
        "Покинуть партию?"
    } else {
        "Вернуться в меню?"
    }
    Text(text)
}

@Composable
internal fun SettledText(game: LocalGame) {
    // Once settled, the dialog confirms saved balances; before that it explains that a bot plays
    // on.
    val text = if (game.settled) {
        "Итоговые балансы сохранены."
    } else {
        "Бот доиграет ваш кон. Можно наблюдать за ним или вернуться в меню; " +
            "партия продолжится, пока приложение открыто, и сохранится при закрытии."
    }
    Text(text)
}

@Composable
internal fun ConfirmLeaveButton(
    model: GameViewModel,
    showLeave: MutableState<Boolean>,
    game: LocalGame,
    onSessionEnded: () -> Unit,
) {
    // The lambda captures the game snapshot that was current at composition. A first confirm on an
    // active game calls model.leave, which hands the seat to the bot, and the user stays on the
    // table; once the snapshot shows leaving or settled, confirming also ends the session. The
    // game is a remember key, so the lambda is rebuilt with each new snapshot.
    val onConfirm = remember(model, showLeave, game, onSessionEnded) {
        {
            model.leave()
            writeShowLeave(showLeave, false)
            if (game.leaving || game.settled) {
                onSessionEnded()
            }
        }
    }
    Button(
        onClick = onConfirm,
        content = { Text(if (!game.leaving && !game.settled) "Доиграть ботом" else "В меню") },
    )
}

@Composable
internal fun CloseLeaveButton(showLeave: MutableState<Boolean>) {
    // Closes the leave dialog without leaving.
    val onDismiss = remember(showLeave) { { writeShowLeave(showLeave, false) } }
    TextButton(onClick = onDismiss, content = { Text("Закрыть") })
}

@Composable
internal fun BalanceText(game: LocalGame) {
    // Shows seat 0's stored balance, not the animated value from the payment frame.
    Text(
        "Баланс: ${game.balances[0]}. " +
            "Одно пополнение при каждом новом уходе в минус.",
    )
}

@Composable
internal fun TopUpButton(model: GameViewModel, showTopUp: MutableState<Boolean>, canTopUp: Boolean) {
    // Calls topUp and then closes the dialog. canTopUp only controls the button's enabled state,
    // so it is not a key of the lambda.
    val onConfirm = remember(model, showTopUp) {
        {
            model.topUp()
            writeShowTopUp(showTopUp, false)
        }
    }
    Button(onClick = onConfirm, enabled = canTopUp, content = { Text("Пополнить") })
}

@Composable
internal fun CancelTopUpButton(showTopUp: MutableState<Boolean>) {
    // Closes the dialog and postpones the top-up.
    val onDismiss = remember(showTopUp) { { writeShowTopUp(showTopUp, false) } }
    TextButton(onClick = onDismiss, content = { Text("Позже") })
}

@Composable
fun CapturedCardsDialog(
    name: String,
    cards: List<CardSpec>,
    onDismiss: () -> Unit,
) {
    // usePlatformDefaultWidth = false lets the content size itself as fractions of the whole
    // screen instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        CapturedCardsDialogContent(cards, name, onDismiss)
    }
}

// Table area inside a bordered surface, with an overlay preview of the inspected stack.
@Composable
fun TableSurface(
    cards: List<CardSpec>,
    cardsLeft: Int,
    secondsLeft: Int,
    humanTurn: Boolean,
    revealedCount: Int,
    hiddenIds: Set<String>,
    initialTriples: Set<Int>,
    places: Map<Int, Int>,
    round: Int,
    actionText: String,
    flipProgress: Float?,
    onCardPosition: (CardSpec, Offset) -> Unit,
    onDeckPosition: (Offset) -> Unit,
    onSlotPosition: (Int, Offset) -> Unit,
    modifier: Modifier = Modifier,
    publicSlots: List<List<CardSpec?>>? = null,
    highlightedIds: Set<String> = emptySet(),
    onChoose: ((CardSpec) -> Unit)? = null,
) {
    // Cards of the slot that is being held; while this is non-null, a preview is drawn over the
    // table.
    val stackInspection = remember { mutableStateOf<List<CardSpec>?>(null) }
    // One scroll state is shared by the column and the effect that scrolls to the last occupied
    // row.
    val tableScroll = rememberScrollState()
    // Close the stack preview whenever some cards become hidden.
    LaunchedEffect(hiddenIds) {
        // Starting a capture or choice animation closes the preview so that it cannot cover the
        // moving cards.
        if (hiddenIds.isNotEmpty()) stackInspection.value = null
    }
    Surface(
        modifier = modifier.border(
            2.dp,
            Color(0xFFB88A4A),
            RoundedCornerShape(18.dp)
        ),
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFF0E3D2E)
    ) {
        // The inner constraints, after 8dp padding, size the slots, the deck lane and the bottom
        // strip.
        BoxWithConstraints(Modifier.fillMaxSize().padding(8.dp)) {
            TableSurfaceContent(
                revealedCount = revealedCount,
                flipProgress = flipProgress,
                publicSlots = publicSlots,
                cards = cards,
                places = places,
                round = round,
                tableScroll = tableScroll,
                onSlotPosition = onSlotPosition,
                onCardPosition = onCardPosition,
                hiddenIds = hiddenIds,
                highlightedIds = highlightedIds,
                onChoose = onChoose,
                stackInspection = stackInspection,
                onDeckPosition = onDeckPosition,
                cardsLeft = cardsLeft,
                humanTurn = humanTurn,
                actionText = actionText,
                secondsLeft = secondsLeft
            )
        }
    }
    // The preview reuses the table's own modifier (offset and size) with zIndex 12, so it covers
    // the table area exactly. Its title depends on whether one card or a stack is held.
    stackInspection.value?.let { stack ->
        OpponentCardsPreview(
            name = if (stack.size > 1) "Карты одной семьи" else "Карта на столе",
            cards = stack,
            modifier = modifier.zIndex(12f)
        )
    }
}

/**
 * Reports each slot's centre under a slot number. Example: without public slots in the initial
 * layout, row 1, column 3 becomes 3*2+1 = 7; in the normal numbering with 8 columns it becomes
 * 1*8+3 = 11.
 */
private fun Modifier.tableSurfaceSlotLayout(
    onSlotPosition: (Int, Offset) -> Unit,
    publicSlots: List<*>?,
    initialLayout: Boolean,
    rowIndex: Int,
    columns: Int,
    column: Int,
): Modifier = onGloballyPositioned { coordinates ->
    onSlotPosition(
        // Without public slots the initial two-row layout is numbered column by column.
        if (publicSlots == null && initialLayout) column * 2 + rowIndex else rowIndex * columns + column,
        coordinates.boundsInRoot().center,
    )
}

@Composable
private fun RoundWatermark(round: Int, modifier: Modifier) {
    // The label is measured once per label at 96sp, and the font is then scaled down to fit 84% of
    // the width and 65% of the height, never enlarged.
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        val label = "Кон $round"
        val baseStyle = TextStyle(fontSize = 96.sp, fontWeight = FontWeight.Black)
        val measured = remember(label, measurer) { measurer.measure(label, baseStyle) }
        val maxTextWidth = with(density) { maxWidth.toPx() * 0.84f }
        val maxTextHeight = with(density) { maxHeight.toPx() * 0.65f }
        // coerceAtLeast(1) keeps an empty measurement from dividing by zero.
        val widthScale = maxTextWidth / measured.size.width.coerceAtLeast(1)
        val heightScale = maxTextHeight / measured.size.height.coerceAtLeast(1)
        // Example: a 600px label in a 300px-wide limit gives widthScale 0.5, so the text is set at
        // 48sp if the height allows it.
        val fittedFontSize = 96f * minOf(widthScale, heightScale, 1f)
        Text(
            text = label,
            modifier = Modifier.align(Alignment.Center),
            color = Color.White.copy(alpha = 0.09f),
            fontSize = fittedFontSize.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}

/**
 * A held press reports true and its release reports false through holdToInspect. The header shows
 * score and yagi count, and the captured cards fill the rest of the height.
 */
@Composable
fun CapturedTray(
    cards: List<CardSpec>,
    score: Int,
    yagiCount: Int,
    modifier: Modifier = Modifier,
    height: Dp = 100.dp,
    onInspect: (Boolean) -> Unit,
) = Card(
    modifier = modifier.height(height).holdToInspect(onInspect),
    shape = RoundedCornerShape(8.dp),
    colors = CardDefaults.cardColors(containerColor = Color(0xCC102F26)),
) {
    Column(
        modifier = Modifier.fillMaxSize().cutoutAwarePanel().padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("$score оч.", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 14.sp, maxLines = 1)
            YagiMark(count = yagiCount)
        }
        CapturedCards(cards = cards, compact = false, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}

// Captured cards column: splits the cards into scoring and empty ones, one row each.
@Composable
private fun CapturedCards(
    cards: List<CardSpec>,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    // An empty list still yields a Box with the caller's modifier, so the space it was given stays
    // reserved and the layout does not shift.
    if (cards.isEmpty()) {
        Box(modifier)
        return
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        // Cards worth points go in the first row and zero-point cards in the second.
        val scoring = cards.filter { it.points > 0 }
        val empty = cards.filter { it.points == 0 }
        // Both rows have weight 1, so each gets half of the column's height even if one of them is
        // empty.
        CapturedCardRow(
            label = "очки",
            cards = scoring,
            compact = compact,
            modifier = Modifier.weight(1f)
        )
        CapturedCardRow(
            label = "пустые",
            cards = empty,
            compact = compact,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
fun CapturedCardRow(
    label: String,
    cards: List<CardSpec>,
    compact: Boolean,
    modifier: Modifier,
    maxCardHeight: Int = 52,
    showPoints: Boolean = false,
    overlapCards: Boolean = true,
) {
    val rowState = rememberLazyListState()
    // The effect is keyed on the id list, so adding or removing a card scrolls the row back to its
    // first family.
    val cardIds = cards.map { it.id }
    // Scroll back to the first card whenever the set of cards changes
    LaunchedEffect(cardIds) {
        rowState.scrollToItem(0)
    }
    // Compact rows also step away from display cutouts.
    val rowModifier = modifier
        .fillMaxWidth()
        .then(if (compact) Modifier.cutoutAwarePanel() else Modifier)
    BoxWithConstraints(rowModifier) {
        // label becomes part of every lazy item key, so rows with different labels never share
        // item keys.
        cardRowContent(cards, compact, rowState, label, maxCardHeight, showPoints, overlapCards)
    }
}

// Content of a player's badge: the player name, the first-turn medal, the balance,
// the captured cards and the hidden hand.
@Composable
private fun ColumnScope.PlayerBadgeContent(
    facing: TableFacingEdge,
    player: TablePlayer,
    firstTurn: Boolean,
    balance: Int,
    closedHandHeight: Dp,
    cards: List<CardSpec>,
    onCapturedPosition: (Offset) -> Unit,
    handCount: Int,
    onHandPosition: (Offset) -> Unit,
    yagiCount: Int
) {
    // Badges facing the bottom or the right edge align their header to the end; badges facing the
    // left edge align it to the start.
    val horizontalTextAlignment = when (facing) {
        TableFacingEdge.BOTTOM -> Alignment.End
        TableFacingEdge.RIGHT -> Alignment.End
        TableFacingEdge.LEFT -> Alignment.Start
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(5.dp).cutoutAwarePanel(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp, horizontalTextAlignment),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The name fills the spare width only on bottom badges; on side badges it takes just
            // its own width, so the medal and balance sit next to it.
            Text(
                player.name,
                modifier = Modifier.weight(1f, fill = facing == TableFacingEdge.BOTTOM),
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = if (facing == TableFacingEdge.RIGHT) TextAlign.End else TextAlign.Start,
                lineHeight = 16.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            if (firstTurn) FirstTurnMedal()
            BubyshkaBalance(balance, compact = true)
        }
        Row(
            modifier = Modifier.fillMaxWidth().weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Points and card count appear on two short lines above the captured rows.
                Text(
                    "${cards.sumOf { it.points }} оч.\n${cards.size} карт",
                    color = Color(0xFFFFF1D4),
                    fontSize = 10.sp,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The callback is remembered per onCapturedPosition, so the layout modifier gets
                // the same instance on every pass.
                val captureMeasured = remember(onCapturedPosition) {
                    { coordinates: LayoutCoordinates ->
                        val bounds = coordinates.boundsInRoot()
                        onCapturedPosition(bounds.center)
                    }
                }
                CapturedCards(cards, compact = true, modifier = Modifier.weight(1f).fillMaxWidth().onGloballyPositioned(captureMeasured))
            }
            // The hand column is 8dp wider than the closed-hand height so that the fanned backs
            // fit.
            Column(
                modifier = Modifier.width(closedHandHeight + 8.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                HiddenHand(count = handCount, modifier = Modifier.fillMaxWidth().weight(1f), onPosition = onHandPosition, maxCardHeight = closedHandHeight)
                YagiMark(yagiCount)
            }
        }
    }
}

// Small gold medal marker with an accessible label for the player who moves first.
@Composable
fun FirstTurnMedal(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(22.dp)
            .semantics {
                // Gives the emoji a spoken label for accessibility services.
                contentDescription = "Первый ход"
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "🥇",
            fontSize = 18.sp,
            maxLines = 1
        )
    }
}

private val HandCardWidth = 56.dp

@Composable
private fun SeatBadge(
    index: Int,
    game: LocalGame,
    modifier: Modifier,
    onPosition: (Offset) -> Unit,
    onInspect: (Boolean) -> Unit,
    onHandPosition: (Offset) -> Unit = {},
    compact: Boolean = false,
    announcement: GameNotice? = null,
    onDismiss: () -> Unit = {},
    moving: Boolean = false,
    closedHandHeight: Dp = 48.dp,
    facing: TableFacingEdge = TableFacingEdge.BOTTOM,
) {
    // First seated player in turn order, starting from the starting player
    val firstTurn = (0 until game.participantCount)
        .map { (game.startingPlayer + it) % game.participantCount }
        .firstOrNull { it in game.seats }
    // Reports the badge's root-space centre, which becomes this seat's entry in playerPositions.
    Box(
        modifier = modifier
            .semantics { contentDescription = "Панель игрока " + tablePlayers[index].name }
            .onGloballyPositioned { onPosition(it.boundsInRoot().center) }
    ) {
        // The card being played from hand is not counted as still in hand
        val heldOut = if (
            game.activePlayer == index &&
            game.source == CardSource.HAND &&
            game.pendingCard != null &&
            game.phase in setOf(GamePhase.PLAY, GamePhase.CAPTURE)
        ) 1 else 0
        // Example: a hand of 4 while that seat's hand card is flying in PLAY or CAPTURE shows 3.
        val handCount = game.hands[index].size - heldOut
        // Seated players get the full badge. Others get a bordered card that shows only the hand
        // count and still reports its hand position, so deals and flights have a target.
        if (index in game.seats) {
            val captured = game.captured[index]
            PlayerBadge(
                player = tablePlayers[index],
                handCount = handCount,
                cards = captured,
                balance = game.balances[index],
                active = game.activePlayer == index,
                yagiCount = capturedCombinationNames(captured).size,
                modifier = Modifier.fillMaxSize(),
                onInspect = onInspect,
                onHandPosition = onHandPosition,
                closedHandHeight = closedHandHeight,
                facing = facing,
                firstTurn = firstTurn != null && index == firstTurn,
            )
        } else {
            Card(
                modifier = Modifier
                    .fillMaxSize()
                    .holdToInspect(onInspect)
                    .border(1.dp, Color(0xFFBAA77B), RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF102F26)),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(closedHandHeight)
                        .onGloballyPositioned { onHandPosition(it.boundsInRoot().center) },
                    contentAlignment = if (compact) Alignment.CenterStart else Alignment.Center,
                ) {
                    Text(text = "$handCount")
                }
            }
        }
        // The panel notice covers the badge, except for "Ухожу" once the departure move has
        // started.
        if (announcement != null && (announcement.title != "Ухожу" || !moving)) {
            PanelAnnouncement(announcement, game, Modifier.fillMaxSize(), onDismiss)
        }
        // The medal is drawn again above the announcement, at the edge that faces the table, so it
        // stays visible under a notice.
        if (firstTurn != null && index == firstTurn && announcement != null) {
            FirstTurnMedal(
                Modifier
                    .align(
                        when (facing) {
                            TableFacingEdge.LEFT -> Alignment.CenterStart
                            TableFacingEdge.RIGHT -> Alignment.CenterEnd
                            TableFacingEdge.BOTTOM -> Alignment.BottomCenter
                        }
                    )
                    .zIndex(2f)
            )
        }
    }
}

/**
 * Draws the name, balance and, for full panels, a participation status and hidden hand. Status
 * checks run in order: not seated gives "Ухожу", decided gives "Играю", active gives "Выбирает
 * участие", anything else "Ждёт выбора"; a null decidedSeats counts as nobody decided.
 */
@Composable
private fun ColumnScope.SeatBadgeCardContent(
    compact: Boolean,
    game: LocalGame,
    index: Int,
    handCardCount: Int,
    closedHandHeight: Dp,
    onComputerHandPosition: (Offset) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .cutoutAwarePanel()
            .padding(horizontal = 6.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(
                space = 5.dp,
                alignment = Alignment.CenterHorizontally,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = tablePlayers[index].name,
                modifier = Modifier.weight(1f, fill = false),
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            BubyshkaBalance(game.balances[index].toInt(), compact = true)
            if (compact) {
                // Compact panels replace the status line and hand with a "Пропускает" tag.
                Text("Пропускает", color = Color(0xFFF6C453), fontSize = 10.sp, lineHeight = 12.sp)
            }
        }
        if (!compact) {
            Text(
                text = when {
                    index !in game.seats -> "Ухожу"
                    index in (game.decidedSeats ?: emptyList()) -> "Играю"
                    game.activePlayer == index -> "Выбирает участие"
                    else -> "Ждёт выбора"
                },
                color = Color(0xFFF6C453),
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 1,
            )
            HiddenHand(
                count = handCardCount,
                modifier = Modifier
                    .height(closedHandHeight)
                    .fillMaxWidth(),
                onPosition = onComputerHandPosition,
                maxCardHeight = closedHandHeight,
            )
        }
    }
}

@Composable
fun HiddenHand(
    count: Int,
    modifier: Modifier,
    onPosition: (Offset) -> Unit,
    maxCardHeight: Dp = 48.dp,
) {
    // The callback is remembered per onPosition and reports the hand's root-space centre.
    val layoutCallback = remember(onPosition) {
        { coordinates: LayoutCoordinates ->
            onPosition(coordinates.boundsInRoot().center)
            Unit
        }
    }
    BoxWithConstraints(
        modifier = modifier.onGloballyPositioned(layoutCallback),
        contentAlignment = Alignment.Center,
    ) {
        // At most three backs are drawn, whatever the count.
        val visibleCount = count.coerceIn(0, 3)
        // The card width starts at 16% of the available width, clamped between 20dp and 0.62 of
        // maxCardHeight. The clamp needs maxCardHeight of at least 20/0.62, about 32.3dp, because
        // coerceIn throws when its lower bound exceeds its upper one.
        val baseWidth = (maxWidth * 0.16f).coerceIn(20.dp, maxCardHeight * 0.62f)
        val cardHeight = (baseWidth / 0.62f).coerceAtMost(maxCardHeight)
        val cardWidth = cardHeight * 0.62f
        // Spacing divides the width into count+1 steps, at least 16dp each. Example: 100dp width
        // with 3 cards gives a 25dp step, so cards start at 25, 50 and 75dp.
        val step = (maxWidth / (visibleCount.coerceAtLeast(1) + 1)).coerceAtLeast(16.dp)

        repeat(visibleCount) { index ->
            CardBack(
                modifier = Modifier
                    .width(cardWidth)
                    .align(Alignment.CenterStart)
                    .offset(x = step + step * index),
            )
        }
    }
}

// Draws up to four overlapping face-down cards, each shifted by 18% of the card width.
@Composable
private fun BoxWithConstraintsScope.hiddenHandContent(
    maxCardHeight: Dp,
    count: Int
) {
    // The height is the box height capped at maxCardHeight, and the width follows the 210:324 card
    // ratio. Example: a 60dp box with a 48dp cap gives 48dp tall, about 31.1dp wide, and a step of
    // about 5.6dp.
    val cardHeight = maxHeight.coerceAtMost(maxCardHeight)
    val cardWidth = cardHeight * 210f / 324f
    val step = cardWidth * 0.18f
    // At most four cards; coerceAtLeast(0) keeps the box width from going below a single card's
    // width when the count is 0.
    val visibleCount = count.coerceIn(0, 4)
    Box(
        modifier = Modifier
            .width(cardWidth + step * (visibleCount - 1).coerceAtLeast(0))
            .height(cardHeight),
        contentAlignment = Alignment.TopStart
    ) {
        repeat(visibleCount) { index ->
            CardBack(
                modifier = Modifier
                    .width(cardWidth)
                    .offset(x = step * index)
            )
        }
    }
}

// Pads start and end by the width of display cutouts that overlap this element's window bounds.
fun Modifier.cutoutAwarePanel(): Modifier = composed {
    // composed gives each use site its own padding state and callback.
    val view = LocalView.current
    val density = LocalDensity.current
    var cutoutPadding by remember { androidx.compose.runtime.mutableStateOf(PaddingValues()) }
    val callback = remember(view, density) {
        { coordinates: androidx.compose.ui.layout.LayoutCoordinates ->
            val bounds = coordinates.boundsInWindow()
            // Reads the root window's cutout rectangles; with no insets or no cutout the list is
            // empty and both paddings stay 0. Only cutouts that overlap the element vertically are
            // kept.
            val cutouts = ViewCompat.getRootWindowInsets(view)
                ?.displayCutout
                ?.boundingRects
                .orEmpty()
                .filter { rect -> rect.bottom > bounds.top && rect.top < bounds.bottom }
            // A cutout counts on the left when it starts at or before the element's left edge
            // (with 1px of tolerance) and ends past it; the padding is how far the deepest one
            // reaches in. Example: left edge at 0 and a cutout spanning 0 to 80px gives 80px.
            val left = cutouts
                .filter { rect -> rect.left <= bounds.left + 1f && rect.right > bounds.left }
                .maxOfOrNull { rect -> rect.right - bounds.left }
                ?: 0f
            // The right side mirrors the left: cutouts reaching the right edge, measured from
            // their left side to the element's right edge.
            val right = cutouts
                .filter { rect -> rect.right >= bounds.right - 1f && rect.left < bounds.right }
                .maxOfOrNull { rect -> bounds.right - rect.left }
                ?: 0f
            // Each side is clamped to the element's width before being converted from pixels to
            // dp.
            cutoutPadding = with(density) {
                PaddingValues(
                    start = left.coerceAtMost(bounds.width).toDp(),
                    end = right.coerceAtMost(bounds.width).toDp()
                )
            }
        }
    }
    // Bounds are measured before the padding is applied, so the padding does not change what is
    // measured. The first frame has no padding, and setting the state triggers a relayout.
    onGloballyPositioned(callback).padding(cutoutPadding)
}

@Composable
fun OpponentCardsPreview(
    name: String,
    cards: List<CardSpec>,
    modifier: Modifier
) {
    // A raised surface with a gold border; callers supply the size and position.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = Color(0xFF102F26),
        border = BorderStroke(2.dp, Color(0xFFF6C453)),
        shadowElevation = 12.dp
    ) {
        OpponentCardsPreviewContent(name = name, cards = cards)
    }
}

@Composable
internal fun OpponentCardsPreviewContent(name: String, cards: List<CardSpec>) {
    Box(modifier = Modifier.padding(12.dp), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header total counts every card's points; below it, each row is shown only if it
            // has cards, drawn large and without overlap.
            val points = cards.sumOf { it.points }
            Text(text = "$name · $points оч.", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (cards.isEmpty()) {
                Text(
                    text = "Пока нет взятых карт",
                    modifier = Modifier.padding(12.dp),
                    color = Color.White
                )
            } else {
                val pointCards = cards.filter { it.points > 0 }
                val emptyCards = cards.filter { it.points == 0 }
                // The scoring header stays visible even when no card scores.
                Text(text = "Очковые карты", color = Color(0xFFF6C453), fontSize = 12.sp)
                if (pointCards.isNotEmpty()) {
                    CapturedCardRow(
                        label = "просмотр-очки",
                        cards = pointCards,
                        compact = false,
                        modifier = Modifier.weight(1f),
                        maxCardHeight = 160,
                        showPoints = true,
                        overlapCards = false
                    )
                }
                if (emptyCards.isNotEmpty()) {
                    Text(text = "Пустышки", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    CapturedCardRow(
                        label = "просмотр-пустые",
                        cards = emptyCards,
                        compact = false,
                        modifier = Modifier.weight(1f),
                        maxCardHeight = 160,
                        overlapCards = false
                    )
                }
            }
        }
    }
}

@Composable
private fun YagiMark(count: Int) {
    // A count of zero or less draws nothing. One draws "ЯГИ" and any higher count draws "×n".
    if (count <= 0) return
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        WealthMascot(Modifier.size(16.dp))
        val text = if (count == 1) "ЯГИ" else "×$count"
        Text(
            text = text,
            color = Color(0xFFF6C453),
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            lineHeight = 12.sp
        )
    }
}

// Draws a card flying across the table from its source to its target.
@Composable
private fun AnimatedCardFlight(
    flight: CardFlight,
    rootOrigin: Offset,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        // Deck cards start from a fixed fraction of the box; hand cards start from the source
        // seat's anchor.
        val start = if (flight.source == PlaySource.DECK) {
            0.08f to 0.46f
        } else {
            playerAnchor(flight.sourcePlayerIndex, captured = false)
        }
        // The target is a seat (captured tray or hand), a table slot anchor, or the table centre
        // when neither is set.
        val end = when {
            flight.targetPlayerIndex != null -> playerAnchor(flight.targetPlayerIndex, captured = !flight.targetIsHand)
            flight.targetTableIndex != null -> tableCardAnchor(flight.targetTableIndex, flight.tableCardCount)
            else -> 0.5f to 0.47f
        }
        val eased = FastOutSlowInEasing.transform(progress)
        // A measured start point is moved into local coordinates by subtracting the root origin;
        // without one, the fractional anchor is multiplied by the box size.
        val from = flight.startPosition?.let { it - rootOrigin } ?: Offset(width * start.first, height * start.second)
        // A card landing on a table card is offset by 8dp and 7dp so that both remain visible.
        val captureOverlap = if (flight.overlapsTarget) with(density) { Offset(8.dp.toPx(), 7.dp.toPx()) } else Offset.Zero
        val to = (flight.endPosition?.let { it - rootOrigin } ?: Offset(width * end.first, height * end.second)) + captureOverlap
        // Linear interpolation on the eased progress. Example: from (100,200) to (300,200) at
        // eased 0.5 gives (200,200).
        val current = from + (to - from) * eased
        // Cards drawn from the deck stay face down until they are partway through the flight.
        val showFace = !flight.faceDown && (flight.source != PlaySource.DECK || eased > 0.42f)
        // The offset subtracts 20dp and 31dp, roughly half of a 40dp-wide card at CARD_ASPECT
        // (about 61.7dp tall), so the computed point is the card's centre.
        Box(
            modifier = Modifier
                .offset { IntOffset((current.x - 20.dp.toPx()).roundToInt(), (current.y - 31.dp.toPx()).roundToInt()) }
                .graphicsLayer {
                    // Overlapping cards tilt gradually up to -8 degrees as they land.
                    rotationZ = if (flight.overlapsTarget) -8f * eased else 0f
                },
            contentAlignment = Alignment.TopStart,
        ) {
            if (showFace) {
                HatoCardFace(
                    card = flight.card,
                    modifier = Modifier.width(40.dp),
                )
            } else {
                CardBack(Modifier.width(40.dp))
            }
        }
    }
}

// Draws a captured card flying from the table to the capturing player.
@Composable
private fun AnimatedCaptureFlight(
    flight: CaptureFlight,
    rootOrigin: Offset,
    progress: Float,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(modifier = modifier) {
        val density = LocalDensity.current
        val width = with(density) { maxWidth.toPx() }
        val height = with(density) { maxHeight.toPx() }
        // Fallback start and end anchors apply only when no measured positions are present.
        val start = tableCardAnchor(flight.sourceTableIndex, flight.tableCardCount)
        val end = playerAnchor(flight.targetPlayerIndex, captured = true)
        val eased = FastOutSlowInEasing.transform(progress)
        // Every captured card flies to the same destination, the capturing seat's badge centre,
        // when it is known.
        val to = flight.destination?.let { it - rootOrigin } ?: Offset(width * end.first, height * end.second)
        // Every captured card flies from its own place on the table to the same destination.
        flight.cards.forEachIndexed { index, card ->
            val from = flight.positions.getOrNull(index)?.let { it - rootOrigin } ?: Offset(width * start.first, height * start.second)
            val current = from + (to - from) * eased
            Box(
                modifier = Modifier
                    .offset { IntOffset((current.x - 20.dp.toPx()).roundToInt(), (current.y - 31.dp.toPx()).roundToInt()) }
                    .graphicsLayer {
                        // All captured cards tilt together up to -8 degrees as they fly.
                        rotationZ = -8f * eased
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                HatoCardFace(card, Modifier.width(40.dp))
            }
        }
    }
}

// Card choice overlay content: the matching cards fly from their table slots
// into a centered row, where the player picks one of them.
@Composable
private fun CardChoiceContent(
    matches: List<CardSpec>,
    layoutPositions: Map<String, Offset>,
    rootOrigin: Offset,
    tutorialTarget: String?,
    onChoose: (CardSpec) -> Unit,
    boxScope: BoxWithConstraintsScope,
) {
    val density = LocalDensity.current
    val boardWidth = with(density) { boxScope.maxWidth.toPx() }
    val boardHeight = with(density) { boxScope.maxHeight.toPx() }
    // The Animatable is rebuilt when the set of matching ids changes, so a new choice starts its
    // flight from 0.
    val animationKey = matches.map { it.id }
    val progress = remember(animationKey) { Animatable(0f) }
    // Keyed on the Animatable instance, the animation starts once per new set of matches.
    LaunchedEffect(progress) {
        animateCardChoice(progress)
    }
    Text(
        text = "Какую карту забрать?",
        modifier = boxScope.run { Modifier.align(Alignment.TopCenter) }.padding(top = 32.dp),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Black,
    )
    // A card without a measured table position starts from the board centre.
    matches.forEachIndexed { index, card ->
        val sourceOffset = layoutPositions["table-${card.id}"]?.minus(rootOrigin)
            ?: Offset(boardWidth * 0.5f, boardHeight * 0.50f)
        val slotSpacing = with(density) { 116f.dp.toPx() }
        // The row is centred: index minus (n-1)/2, times 116dp. Example: three cards sit at -116,
        // 0 and +116dp from the centre; two sit at ±58dp.
        val targetCenter = Offset(
            x = (boardWidth * 0.5f) + (slotSpacing * (index - (matches.size - 1) / 2f)),
            y = boardHeight * 0.53f,
        )
        val currentCenter = sourceOffset + (targetCenter - sourceOffset) * progress.value
        // Cards grow from 40dp to 90dp wide while flying.
        val width = (40 + 50 * progress.value).dp
        val cardModifier = Modifier
            .width(width)
            .offset {
                // The vertical shift is half the width times 324/210, which is half of a 210:324
                // card's height, so currentCenter is the card's centre.
                val halfWidth = width.toPx() / 2f
                IntOffset(
                    x = (currentCenter.x - halfWidth).roundToInt(),
                    y = (currentCenter.y - (halfWidth * 324f / 210f)).roundToInt(),
                )
            }
        // A card looks selected only after the flight has nearly finished; in the tutorial, only
        // the recommended card is enabled and highlighted.
        HatoCardFace(
            card = card,
            selected = progress.value >= 0.99f && (tutorialTarget == null || tutorialTarget == card.id),
            enabled = tutorialTarget == null || tutorialTarget == card.id,
            highlighted = tutorialTarget == card.id,
            highlightDescription = "Следующий шаг обучения",
            onClick = { onChoose(card) },
            modifier = cardModifier,
        )
    }
    Text(
        text = "Нажмите на нужную карту",
        modifier = boxScope.run { Modifier.align(Alignment.BottomCenter) }.padding(bottom = 25.dp),
        color = Color.White.copy(alpha = 0.85f),
        fontSize = 12.sp,
    )
}

// The choice dims the table; the matching cards fly into a row over it.
@Composable
private fun CardChoiceOverlay(
    matches: List<CardSpec>,
    layoutPositions: Map<String, Offset>,
    rootOrigin: Offset,
    onChoose: (CardSpec) -> Unit,
    modifier: Modifier,
    tutorialTarget: String?,
) {
    // The 55% black backdrop dims the table beneath the choice.
    BoxWithConstraints(modifier.background(Color.Black.copy(alpha = 0.55f))) {
        CardChoiceContent(matches, layoutPositions, rootOrigin, tutorialTarget, onChoose, this)
    }
}

// Flies the matching cards from the table into the row.
private suspend fun animateCardChoice(progress: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) {
    // The flight length goes through GameTiming.millis, which is also used for other settlement
    // timings.
    progress.animateTo(1f, tween(GameTiming.millis(450), easing = FastOutSlowInEasing))
}

/**
 * Fractions of the box: seat 0 at the bottom, seats 1 to 3 across the top, and every higher seat
 * sharing the last top anchor. The captured variant sits lower than the hand variant. Example:
 * seat 2 captured gives (0.38, 0.20).
 */
private fun playerAnchor(index: Int, captured: Boolean): Pair<Float, Float> = when (index) {
    0 -> if (captured) 0.13f to 0.80f else 0.58f to 0.88f
    1 -> 0.14f to if (captured) 0.20f else 0.14f
    2 -> 0.38f to if (captured) 0.20f else 0.14f
    3 -> 0.62f to if (captured) 0.20f else 0.14f
    else -> 0.86f to if (captured) 0.20f else 0.14f
}

/**
 * Eight slots per row; x starts at 0.25 and steps 0.065 per column. With more than eight cards,
 * row 0 sits at 0.38 and every later row at 0.56. Example: index 10 of 12 gives row 1, column 2,
 * so (0.38, 0.56).
 */
private fun tableCardAnchor(index: Int, cardCount: Int): Pair<Float, Float> {
    val row = index / 8
    val col = index.mod(8)
    val x = 0.25f + col * 0.065f
    val y = if (cardCount > 8) if (row == 0) 0.38f else 0.56f else 0.47f
    return x to y
}

@Composable
private fun SettlementOverlay(
    game: LocalGame,
    players: List<TablePlayer>,
    scores: List<Int>,
    deltas: List<Int>,
    yagiByPlayer: List<Set<Yagi>>,
    balances: List<Int>,
    phase: SettlementPhase,
    onNextRound: () -> Unit,
    modifier: Modifier = Modifier,
    blackCashByPlayer: List<Boolean>,
    openingBalances: List<Int>,
    elapsedMillis: Float,
    topUpCredits: List<Int>,
    nextRoundEnabled: Boolean,
    rootOrigin: Offset,
    canTopUp: Boolean,
    onTopUp: () -> Unit,
    ended: Boolean,
    onExit: () -> Unit,
    notices: GameNotice?,
    onDismissNotice: () -> Unit,
    captured: List<List<CardSpec>>,
    seats: List<Int>,
    entryPayments: List<Int>,
    tutorial: Boolean = false
) {
    // SCORE shows no movement yet, COLLECT and DISTRIBUTE sample SettlementTimeline at the elapsed
    // time, and READY applies the full deltas with nothing in flight.
    val snapshot = when (phase) {
        SettlementPhase.SCORE -> SettlementSnapshot(pot = 0, balanceChanges = List(players.size) { 0 }, flights = emptyList())
        SettlementPhase.COLLECT -> SettlementTimeline.snapshot(deltas, collecting = true, elapsedMillis = elapsedMillis)
        SettlementPhase.DISTRIBUTE -> SettlementTimeline.snapshot(deltas, collecting = false, elapsedMillis = elapsedMillis)
        SettlementPhase.READY -> SettlementSnapshot(pot = 0, balanceChanges = deltas, flights = emptyList())
    }
    // Balance label centres by seat, written by each seat card and read by the transfer layer.
    val positions = remember { mutableStateMapOf<Int, Offset>() }
    // This stays null until the basket reports its centre offset.
    val centerPosition = remember { mutableStateOf<Offset?>(null) }
    // Seat whose captured cards are being held open in the preview.
    val inspect = remember { mutableStateOf<Int?>(null) }

    BoxWithConstraints(
        modifier
            .background(Color.Black.copy(alpha = 0.88f))
            // Swallows taps so they don't fall through to the table beneath
            .clickable(enabled = true, onClick = {})
    ) {
        // All the values are passed through unchanged; the content lays them out inside the
        // overlay's constraints.
        settlementOverlayContent(
            game = game,
            players = players,
            scores = scores,
            deltas = deltas,
            yagiByPlayer = yagiByPlayer,
            balances = balances,
            phase = phase,
            onNextRound = onNextRound,
            blackCashByPlayer = blackCashByPlayer,
            openingBalances = openingBalances,
            frame = snapshot,
            basketPositions = positions,
            rootOrigin = rootOrigin,
            basketCenterPosition = centerPosition,
            settlementInspectTarget = inspect,
            captured = captured,
            seats = seats,
            entryPayments = entryPayments,
            topUpCredits = topUpCredits,
            canTopUp = canTopUp,
            onTopUp = onTopUp,
            nextRoundEnabled = nextRoundEnabled,
            ended = ended,
            onExit = onExit,
            notices = notices,
            onDismissNotice = onDismissNotice,
            tutorial = tutorial
        )
    }
}


// Body of the settlement overlay: the phase caption, the seat cards, the pot
// basket, the transfer animation, the players sitting out, the action bar,
// the notice banner and the captured-cards preview.
@Composable
private fun BoxWithConstraintsScope.settlementOverlayContent(
    game: LocalGame,
    frame: SettlementSnapshot,
    phase: SettlementPhase,
    ended: Boolean,
    tutorial: Boolean,
    players: List<TablePlayer>,
    seats: List<Int>,
    deltas: List<Int>,
    balances: List<Int>,
    yagiByPlayer: List<Set<Yagi>>,
    blackCashByPlayer: List<Boolean>,
    openingBalances: List<Int>,
    captured: List<List<CardSpec>>,
    scores: List<Int>,
    topUpCredits: List<Int>,
    entryPayments: List<Int>,
    notices: GameNotice?,
    basketPositions: SnapshotStateMap<Int, Offset>,
    basketCenterPosition: MutableState<Offset?>,
    settlementInspectTarget: MutableState<Int?>,
    rootOrigin: Offset,
    canTopUp: Boolean,
    nextRoundEnabled: Boolean,
    onTopUp: () -> Unit,
    onNextRound: () -> Unit,
    onExit: () -> Unit,
    onDismissNotice: () -> Unit,
) {
    // The phase caption shares the top with notices, so it is hidden while a notice is shown.
    if (notices == null) {
        Text(
            when (phase) {
                SettlementPhase.SCORE -> "Считаем очки"
                SettlementPhase.COLLECT -> "Бубышки проигравших идут в центр"
                SettlementPhase.DISTRIBUTE -> "Бубышки уходят победителям"
                SettlementPhase.READY -> if (ended) "Партия завершена · балансы сохранены" else "Расчёт завершён"
            },
            Modifier.align(Alignment.TopCenter).padding(top = 14.dp),
            color = Color.White,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
    // Example: 400dp of height gives 214dp panels; short screens get at least 124dp.
    val panelHeight = (maxHeight - 186.dp).coerceAtLeast(124.dp)
    Row(
        Modifier.align(Alignment.TopCenter).padding(top = 52.dp).fillMaxWidth().padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One card per seated player. deltas, balances and scores are indexed by seat number, so
        // they must cover every seat index.
        seats.forEach { i ->
            val deltaColor = when {
                deltas[i] > 0 -> Color(0xFFDDF4DF)
                deltas[i] < 0 -> Color(0xFFFFE1DE)
                else -> Color.White
            }
            // Holding a card opens that seat's preview; any release clears the target.
            Card(
                Modifier.weight(1f).height(panelHeight)
                    .holdToInspect({ settlementInspectTarget.value = if (it) i else null }),
                colors = CardDefaults.cardColors(containerColor = deltaColor),
            ) {
                SettlementOverlayCardContent(
                    notice = notices,
                    index = i,
                    game = game,
                    onDismissNotice = onDismissNotice,
                    yagiByPlayer = yagiByPlayer,
                    blackCashByPlayer = blackCashByPlayer,
                    phase = phase,
                    balances = balances,
                    openingBalances = openingBalances,
                    frame = frame,
                    captured = captured,
                    players = players,
                    deltas = deltas,
                    scores = scores,
                    topUpCredits = topUpCredits,
                    basketPositions = basketPositions,
                )
            }
        }
    }
    // The basket shows the pot the frame currently holds.
    val potBalances = frame.pot
    SettlementBasket(potBalances, Modifier.align(Alignment.BottomCenter).padding(bottom = 52.dp), onPosition = {
        basketCenterPosition.value = it
    })
    // Beans fly only while the pot is filling or emptying.
    if (phase == SettlementPhase.COLLECT || phase == SettlementPhase.DISTRIBUTE) {
        BubyshkaTransferLayer(
            frame = frame,
            collecting = phase == SettlementPhase.COLLECT,
            basketPositions = basketPositions,
            center = basketCenterPosition.value,
            rootOrigin = rootOrigin,
            modifier = Modifier.fillMaxSize()
        )
    }
    // On larger tables the players outside the settlement are listed along the bottom.
    if (players.size > 5) Row(
        Modifier.align(Alignment.BottomStart).padding(start = 14.dp, bottom = 54.dp)
            .width(maxWidth / 2 - 78.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each player outside the settlement gets a small card with name, balance and any entry
        // payment received.
        players.indices.filterNot { it in seats }.forEach { i ->
            Card(modifier = Modifier.weight(1f).height(72.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFE7ECE8))) {
                Column(
                    Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 5.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        players[i].name,
                        color = Color(0xFF253A30),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 17.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "Пропуск кона",
                        color = Color(0xFF52645A),
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        maxLines = 1,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
                            Arrangement.spacedBy(5.dp)
                    ) {
                        BubyshkaBalance(balances[i], compact = true, darkText = true)
                        // getOrElse tolerates an entryPayments list shorter than the player list.
                        if (entryPayments.getOrElse(i) { 0 } > 0) Text(
                            "+${entryPayments[i]}",
                            color = Color(0xFF166534),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 14.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
    // The action bar scales and fades in only when the settlement reaches READY.
    AnimatedVisibility(
        phase == SettlementPhase.READY,
        Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
        enter = scaleIn(tween(GameTiming.millis(300))) + fadeIn(tween(GameTiming.millis(300)))
    ) {
        SettlementOverlayContent(canTopUp, onTopUp, ended, onNextRound, nextRoundEnabled, onExit, tutorial)
    }

    // Panel-type notices are drawn inside the seat card, so the banner is skipped for them.
    notices?.let {
        if (notices.title in panelNoticeTitles)
            return@let
        val playerAnnouncemeht = TableAnnouncement(
            notices.id,
            notices.title,
            players[notices.player].name + " · " + notices.subtitle,
            notices.wealth,
        )
        AnnouncementOverlay(
            announcement = playerAnnouncemeht,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 5.dp),
            onDismiss = onDismissNotice
        )
    }
    // A name and captured cards are looked up by the held seat's index.
    settlementInspectTarget.value?.let {
        val inspectOwner = players[it].name
        val inspectCards = captured[it]
        OpponentCardsPreview(
            name = inspectOwner,
            cards = inspectCards,
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(.8f)
                .height(minOf(maxHeight * .7f, 270.dp))
                .zIndex(12f),
        )
    }
}

@Composable
fun BeanIcon(modifier: Modifier) {
    Canvas(modifier) {
        // The bean takes 70% of the width and 95% of the height, centred.
        val w = size.width * 0.7f
        val h = size.height * 0.95f
        drawBean(center, Size(w, h))
    }
}

// Draws a bean shape centred on [center], filled, outlined and with a short diagonal groove.
private fun DrawScope.drawBean(center: Offset, beanSize: Size) {
    // The path is built from the top-left corner of the bean's box.
    val x = center.x - beanSize.width / 2f
    val y = center.y - beanSize.height / 2f
    val w = beanSize.width
    val h = beanSize.height
    val bean = Path().apply {
        moveTo(x + w * 0.65f, y)
        cubicTo(x - w * 0.25f, y - h * 0.05f, x - w * 0.12f, y + h * 1.12f, x + w * 0.63f, y + h)
        cubicTo(x + w * 1.15f, y + h * 0.94f, x + w * 1.08f, y + h * 0.66f, x + w * 0.77f, y + h * 0.58f)
        cubicTo(x + w * 0.45f, y + h * 0.50f, x + w * 1.22f, y + h * 0.12f, x + w * 0.65f, y)
        close()
    }
    drawPath(bean, Color(0xFFF7D7A0))
    // The outline is at least 1px wide, so very small beans keep an edge.
    drawPath(bean, Color(0xFF89603B), style = Stroke(width = (w * 0.10f).coerceAtLeast(1f)))
    drawLine(
        color = Color(0xFFA57140),
        start = Offset(x + w * 0.58f, y + h * 0.37f),
        end = Offset(x + w * 0.48f, y + h * 0.62f),
        strokeWidth = w * 0.12f
    )
}

@Composable
private fun AnnouncementOverlay(announcement: TableAnnouncement, modifier: Modifier = Modifier, onDismiss: () -> Unit) {
    // Tapping anywhere on the banner dismisses it.
    Card(
        modifier = modifier.clickable(onClick = onDismiss),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFF6C453))
    ) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                if (announcement.wealth) {
                    WealthMascot(Modifier.size(30.dp))
                }
                Text(
                    announcement.title,
                    color = Color(0xFF8F1D1D),
                    fontSize = if (announcement.title == "ДВАЖДЫ") 34.sp else 22.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Text(announcement.subtitle, fontSize = 12.sp, textAlign = TextAlign.Center, maxLines = 2)
            // A card is shown only when the announcement carries one.
            announcement.card?.let { HatoCardFace(it, Modifier.height(64.dp)) }
        }
    }
}

/**
 * Width divided by height for the 210:324 card ratio used elsewhere.
 */
internal const val CARD_ASPECT = 0.6481481f

@Composable
fun CardBack(modifier: Modifier = Modifier) {
    BoxWithConstraints(
        modifier = modifier
            .aspectRatio(CARD_ASPECT)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF8F1D1D))
            .border(2.dp, Color(0xFFFFD6D0), RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center,
    ) {
        // 26 symbols: one at the start, then 25 in which indices 0, 6, 12, 18 and 24 get a sparkle
        // and the other 20 get hearts.
        val pattern = buildString {
            append("🎀")
            repeat(25) { index ->
                append(if (index % 6 == 0) "✨" else "♥️")
            }
        }
        BackCardPattern(pattern)
    }
}

// The back's pattern of symbols, wrapped over the card and clipped at its edges.
@Composable
private fun BackCardPattern(pattern: String) {
    Text(
        pattern,
        modifier = Modifier.padding(3.dp),
        color = Color(0xFFFFD6D0),
        fontSize = 7.sp,
        lineHeight = 9.sp,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Clip,
    )
}

@Composable
private fun EntryPaymentLayer(
    frame: EntryPaymentSnapshot,
    recipient: Int,
    positions: Map<Int, Offset>,
    rootOrigin: Offset,
    modifier: Modifier,
) {
    Canvas(modifier) {
        // Nothing is drawn until the recipient's position is known.
        val target = positions[recipient] ?: return@Canvas
        val localTarget = target - rootOrigin
        frame.flights.forEach { flight ->
            val sourcePosition = positions[flight.playerIndex] ?: return@forEach
            val source = sourcePosition - rootOrigin
            // Each bean sits along the line from payer to recipient at its own flight's progress.
            val currentPosition = source + ((localTarget - source) * flight.progress)
            // Each bean in flight is tilted a bit further than the previous one.
            val angle = -18f + flight.ordinal * 12f
            withTransform({
                rotate(angle, currentPosition)
            }) {
                drawBean(currentPosition, Size(9.dp.toPx(), 14.dp.toPx()))
            }
        }
    }
}

@Composable
private fun PlaybackButton(game: LocalGame, onClick: () -> Unit) {
    // Colours invert in fast mode, and the label reads "×5" or "×1".
    OutlinedButton(
        onClick = onClick, modifier = Modifier
            .width(64.dp)
            .height(48.dp),
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (game.fast) Color(0xFFF6C453) else Color(0xFF102F26),
            contentColor = if (game.fast) Color(0xFF102F26) else Color(0xFFF6C453),
        ),
        border = BorderStroke(
            2.dp, Color(0xFFF6C453)
        ),
        contentPadding = PaddingValues(4.dp),
    ) {
        Text(
            if (game.fast) "×5" else "×1", fontSize = 18.sp, fontWeight = FontWeight.Black
        )
    }
}

// Lays out the table of a game round: the seat bars, the hands, the card flights, the notices and the settlement.
@Composable
internal fun BoxWithConstraintsScope.gameRoundTableContent(
    visualSeats: List<Int>,
    departure: GameNotice?,
    departureAnimationMillis: Int,
    game: LocalGame,
    flyingCards: List<CardSpec>,
    paymentFrame: EntryPaymentSnapshot?,
    paymentRecipient: Int?,
    playerPositions: SnapshotStateMap<Int, Offset>,
    result: CardResolution?,
    targetIndex: Int,
    flightProgress: Float,
    visibleNotice: GameNotice?,
    cardPositions: SnapshotStateMap<String, Offset>,
    model: GameViewModel,
    scores: List<Int>,
    yagi: List<Set<Yagi>>,
    blackCash: List<Boolean>,
    elapsed: Long,
    speed: Float,
    canTopUp: Boolean,
    showTopUp: MutableState<Boolean>,
    onSessionEnded: () -> Unit,
    showTurnTimer: Boolean,
    tableHiddenIds: Set<String>,
    actionText: String,
    deckPosition: MutableState<Offset?>,
    tablePosition: MutableState<Offset?>,
    departedOrder: List<Int>,
    departureMoving: Boolean,
    displayedGame: LocalGame,
    panelNotice: GameNotice?,
    inspectPlayer: MutableState<Int?>,
    handPositions: SnapshotStateMap<Int, Offset>,
    inspectOwnCards: MutableState<Boolean>,
    showLeave: MutableState<Boolean>,
    ownBasketPosition: MutableState<Offset?>,
    rootOrigin: MutableState<Offset>,
    playbackPosition: MutableState<Offset?>,
    busy: Boolean,
    dealing: Boolean,
    density: Density,
    initialTripleReplacement: MutableState<InitialTripleReplacement?>,
    replacementProgress: Float,
) {
    // Seats move to the table's sides only on areas at least 640dp wide and 280dp high.
    val sideSeats = maxWidth >= 640.dp && maxHeight >= 280.dp
    // Side width is the smaller of 25% of the width (clamped to 120..260dp) and half of what
    // remains beyond 340dp (at least 120dp). Example: 800dp gives min(200, 230) = 200dp.
    val sideWidth = minOf(
        (maxWidth * 0.25f).coerceIn(120.dp, 260.dp),
        ((maxWidth - 340.dp) / 2).coerceAtLeast(120.dp),
    )
    // The top seat strip takes 34% of the height, between 100dp and 145dp.
    val topHeight = (maxHeight * 0.34f).coerceIn(100.dp, 145.dp)
    val ownTrayWidth = if (maxWidth < 600.dp) 104.dp else 144.dp
    val controlsWidth = 212.dp
    // The hand gets what remains after the tray, the controls and the gaps, between 48dp and
    // 260dp. Example: 700dp gives 700-144-212-24 = 320, capped to 260dp.
    val ownHandWidth = minOf(260.dp, (maxWidth - ownTrayWidth - controlsWidth - 24.dp).coerceAtLeast(48.dp))
    // The human seat is watched from outside once it has left the table or is leaving it right now.
    val observing = !visualSeats.contains(0) || departure?.player == 0
    // The bar shrinks to 48dp once seat 0 is no longer seated; otherwise it takes 32% of the
    // height, kept between 96dp and 112dp. The height animates over the departure length.
    val ownBarHeight by animateDpAsState(
        if (!visualSeats.contains(0)) 48.dp else minOf(112.dp, (maxHeight * 0.32f).coerceAtLeast(96.dp)),
        tween(departureAnimationMillis),
        label = "own-bar-height",
    )
    // Opponents are the seated players other than the human; spectators are all seat indices not
    // among the visual seats.
    val opponents = visualSeats.filter { it != 0 }
    val spectators = game.hands.indices.filter { !visualSeats.contains(it) }
    Column(Modifier.fillMaxSize().padding(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // The table area takes all the height left after the own bar.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            layoutGameTable(
                spectators = spectators, sideWidth = sideWidth, opponents = opponents, sideSeats = sideSeats, game = game,
                topHeight = topHeight, model = model, showTurnTimer = showTurnTimer, tableHiddenIds = tableHiddenIds,
                actionText = actionText, cardPositions = cardPositions, deckPosition = deckPosition,
                tablePosition = tablePosition, visualSeats = visualSeats, departure = departure,
                departedOrder = departedOrder, departureMoving = departureMoving, ownHandWidth = ownHandWidth,
                departureAnimationMillis = departureAnimationMillis, displayedGame = displayedGame,
                panelNotice = panelNotice, playerPositions = playerPositions, inspectPlayer = inspectPlayer,
                handPositions = handPositions,
            )
        }
        // While observing, the bar holds the tray, the basket and the controls, with no hand.
        if (observing) {
            Row(
                Modifier.fillMaxWidth().height(ownBarHeight),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CapturedTray(
                    game.captured[0],
                    scores[0],
                    yagi[0].size + (if (blackCash[0]) 1 else 0),
                    Modifier.width(ownTrayWidth),
                    ownBarHeight,
                ) { inspectOwnCards.value = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The basket reports its centre as the human's position for the entry payment
                    // beans.
                    SettlementBasket(displayedGame.balances[0], Modifier.width(52.dp), true, true) {
                        ownBasketPosition.value = it
                    }
                    // This empty box only reserves space and reports its position relative to the
                    // root origin; the real speed button is drawn later at that offset with zIndex
                    // 10, above every other layer.
                    Box(
                        Modifier.width(64.dp).height(48.dp).onGloballyPositioned {
                            playbackPosition.value = it.positionInRoot() - rootOrigin.value
                        },
                    )
                    TextButton(onClick = { showTopUp.value = true }, enabled = canTopUp) {
                        Text("Пополнить")
                    }
                    TextButton(onClick = { showLeave.value = true }) {
                        Text(if (game.leaving) "В меню" else "Уйти", color = Color.White)
                    }
                }
            }
        } else {
            // While seated, the bar places the tray, the hand and the controls side by side,
            // centred.
            Row(
                Modifier.fillMaxWidth().height(ownBarHeight),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.width(ownTrayWidth)) {
                    CapturedTray(
                        game.captured[0],
                        scores[0],
                        yagi[0].size + (if (blackCash[0]) 1 else 0),
                        Modifier.align(Alignment.CenterEnd).width(minOf(ownTrayWidth, 120.dp)),
                    ) { inspectOwnCards.value = it }
                }
                BoxWithConstraints(
                    Modifier.width(ownHandWidth).fillMaxHeight()
                        .border(1.dp, Color(0xFFBAA77B), RoundedCornerShape(8.dp)),
                ) {
                    // The hand box is bordered and sized to the computed hand width.
                    tableRound(
                        game, visualSeats, departure, panelNotice, departureMoving, model, playerPositions, busy,
                        cardPositions,
                    )
                }
                Row(
                    Modifier.width(controlsWidth),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Card(
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xCC102F26)),
                    ) {
                        SettlementBasket(displayedGame.balances[0], Modifier.width(76.dp).padding(3.dp), true) {
                            ownBasketPosition.value = it
                        }
                    }
                    Column(Modifier.width(128.dp)) {
                        Box(
                            Modifier.width(64.dp).height(48.dp).onGloballyPositioned {
                                playbackPosition.value = it.positionInRoot() - rootOrigin.value
                            },
                        )
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = { showTopUp.value = true }, enabled = canTopUp) {
                                Text("Пополнить")
                            }
                            TextButton(onClick = { showLeave.value = true }) {
                                Text(if (game.leaving) "В меню" else "Уйти", color = Color.White)
                            }
                        }
                    }
                }
            }
        }
    }
    // One flight per card in the current batch, drawn above the table.
    flyingCards.forEachIndexed { index, spec ->
        val recipient = if (dealing) LocalGameReducer.dealRecipient(game) else null
        // A table deal aims at the next free slot, "slot-<table size>", or at the table centre
        // when that slot has not been measured.
        val target = if (dealing && recipient == null) {
            cardPositions["slot-${game.table.size}"] ?: tablePosition.value
        } else if (recipient != null) {
            handPositions[recipient] ?: playerPositions[recipient]
        } else {
            // A played card aims at the table card it captures. Otherwise it aims at the slot of
            // its family from TableLayout.updatePlaces on the resolved or extended table, or at
            // the table centre.
            game.table.getOrNull(targetIndex)?.let { cardPositions["table-${it.id}"] } ?: run {
                val places = TableLayout.updatePlaces(result?.tableCards ?: (game.table + spec), game.places)
                cardPositions["slot-${places[spec.family]}"] ?: tablePosition.value
            }
        }
        // Cards flying together are fanned out a little so they don't cover each other.
        val spread = Offset(with(density) { (index * 10).dp.toPx() }, 0f)
        // Outside dealing, the source is a hand unless the card came from the deck.
        val fromHand = !dealing && game.source != CardSource.DECK
        // The human's card starts at its own hand slot; another seat's card starts at that seat's
        // hidden hand, then its badge. Deck cards start at the deck position.
        val start = if (fromHand) {
            if (game.activePlayer == 0) {
                cardPositions["hand-${spec.id}"] ?: playerPositions[0]
            } else {
                handPositions[game.activePlayer] ?: playerPositions[game.activePlayer]
            }
        } else {
            deckPosition.value
        }
        // The flight is rebuilt each frame from the same game fields, so only flightProgress moves
        // it; a start or target that is still null makes it use the fractional anchors.
        AnimatedCardFlight(
            CardFlight(
                game.serial * 2 + index,
                spec,
                if (fromHand) PlaySource.HAND else PlaySource.DECK,
                game.activePlayer,
                recipient,
                targetIndex,
                game.table.size,
                dealing,
                recipient != null,
                start?.plus(spread),
                target?.plus(spread),
                !dealing && targetIndex < game.table.size,
            ),
            rootOrigin.value,
            flightProgress,
            Modifier.fillMaxSize(),
        )
    }
    // The swap animation is drawn only while a swap is held for REVEAL, with zIndex 8.
    initialTripleReplacement.value?.let { replacement ->
        val returnedFrom = cardPositions["table-${replacement.returned.id}"] ?: tablePosition.value
        // Each endpoint falls back to the table centre until it has been measured.
        val replacementTo = cardPositions["table-${replacement.replacement.id}"] ?: tablePosition.value
        // The first half returns the card to the deck, the second half deals its replacement.
        if (replacementProgress < 0.5f) {
            // The first half returns the old card from its table spot to the deck, with progress
            // doubled. Example: replacementProgress 0.25 becomes 0.5.
            AnimatedCardFlight(
                CardFlight(
                    id = game.serial * 2 + 1,
                    card = replacement.returned,
                    source = PlaySource.HAND,
                    sourcePlayerIndex = 0,
                    tableCardCount = game.table.size,
                    startPosition = returnedFrom,
                    endPosition = deckPosition.value,
                ),
                rootOrigin.value,
                2f * replacementProgress,
                Modifier.fillMaxSize().zIndex(8f),
            )
        } else if (replacementProgress < 1f) {
            // The second half deals the replacement from the deck to its table spot. Example: 0.75
            // becomes 0.5; an index of -1 for a card not on the table is clamped to 0.
            AnimatedCardFlight(
                CardFlight(
                    id = game.serial * 2 + 2,
                    card = replacement.replacement,
                    source = PlaySource.DECK,
                    sourcePlayerIndex = 0,
                    targetTableIndex = game.table.indexOf(replacement.replacement).coerceAtLeast(0),
                    tableCardCount = game.table.size,
                    startPosition = deckPosition.value,
                    endPosition = replacementTo,
                ),
                rootOrigin.value,
                2f * (replacementProgress - 0.5f),
                Modifier.fillMaxSize().zIndex(8f),
            )
        }
    }
    // paymentFrame is built only when the recipient is non-null, so the forced non-null is backed
    // by that. The human's basket centre overrides seat 0's badge centre.
    if (paymentFrame != null) {
        EntryPaymentLayer(
            paymentFrame,
            paymentRecipient!!,
            playerPositions + (ownBasketPosition.value?.let { mapOf(0 to it) } ?: emptyMap()),
            rootOrigin.value,
            Modifier.fillMaxSize(),
        )
    }
    // Captured cards fly to the capturing seat once a resolution exists.
    if (game.phase == GamePhase.CAPTURE && result != null) {
        // Landing falls back from the target card to the table centre, then to the root origin, so
        // it is never null.
        val landing = game.table.getOrNull(targetIndex)?.let { cardPositions["table-${it.id}"] }
            ?: tablePosition.value
            ?: rootOrigin.value
        AnimatedCaptureFlight(
            CaptureFlight(
                game.serial,
                result.capturedCards,
                game.activePlayer,
                targetIndex,
                game.table.size,
                result.capturedCards.map { card ->
                    if (card == game.pendingCard) {
                        // The played card starts from the offset spot where its own flight landed,
                        // over the captured card.
                        landing + with(density) { Offset(8.dp.toPx(), 7.dp.toPx()) }
                    } else {
                        cardPositions["table-${card.id}"] ?: landing
                    }
                },
                playerPositions[game.activePlayer],
            ),
            rootOrigin.value,
            flightProgress,
            Modifier.fillMaxSize(),
        )
    }
    // Banners and previews are hidden during settlement, which has its own, and during the choice,
    // which covers the table.
    if (!game.settlement && game.phase != GamePhase.CHOICE) {
        // Only notices that are not panel notices become the banner. "ПРОПУСК КОНА +20" also shows
        // that player's forced reveal card.
        visibleNotice?.takeIf { !panelNoticeTitles.contains(it.title) }?.let { notice ->
            AnnouncementOverlay(
                TableAnnouncement(
                    notice.id,
                    YagiNames.display(notice.title),
                    tablePlayers[notice.player].name + " · " + YagiNames.display(notice.subtitle),
                    notice.wealth,
                    if (notice.title == "ПРОПУСК КОНА +20") game.forcedReveals?.get(notice.player) else null,
                ),
                Modifier.align(Alignment.TopCenter).fillMaxWidth(0.53f).padding(top = 6.dp),
                model::dismissNotice,
            )
        }
        // The opponent preview is centred, at most 580dp by 270dp.
        inspectPlayer.value?.let { seat ->
            OpponentCardsPreview(
                tablePlayers[seat].name,
                game.captured[seat],
                Modifier.align(Alignment.Center)
                    .width((maxWidth * 0.66f).coerceAtMost(580.dp))
                    .height((maxHeight * 0.65f).coerceAtMost(270.dp)),
            )
        }
        // The own-cards preview uses the same box, drawn above the opponent preview.
        if (inspectOwnCards.value) {
            OpponentCardsPreview(
                tablePlayers[0].name,
                game.captured[0],
                Modifier.align(Alignment.Center)
                    .width((maxWidth * 0.66f).coerceAtMost(580.dp))
                    .height((maxHeight * 0.65f).coerceAtMost(270.dp))
                    .zIndex(12f),
            )
        }
    }
    // In the tutorial, the overlay restricts the choice to TutorialGame's recommended card.
    if (game.phase == GamePhase.CHOICE) {
        CardChoiceOverlay(
            game.choices,
            cardPositions,
            rootOrigin.value,
            { model.choose(it.id) },
            Modifier.fillMaxSize(),
            if (model.tutorial) TutorialGame.recommendedChoice(game) else null,
        )
    }
    // The participation prompt uses the same timing gate as the turn timer: the human's turn, no
    // queued notices, and noticeStartsAt reached.
    if (game.phase == GamePhase.PARTICIPATION && game.humanTurn && game.notices.isEmpty() &&
        model.now >= game.noticeStartsAt
    ) {
        Surface(
            Modifier.align(Alignment.Center).padding(8.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF102F26),
        ) {
            Column(Modifier.padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (game.participationForced) "Обязательный пропуск · остаётся пятёрка" else "Сыграть этот кон?",
                    color = Color.White,
                    fontSize = 18.sp,
                )
                // ParticipationProgress receives two parallel lists over every seat index: whether
                // each seat is seated and whether it has already decided.
                val progress = ParticipationProgress.from(
                    game.hands.indices.map { game.seats.contains(it) },
                    game.hands.indices.map { (game.decidedSeats ?: emptyList()).contains(it) },
                )
                Text(
                    "После вас выбирают: ${progress.waitingAfterYou} · Ещё должны уйти: ${progress.mustSkip}",
                    color = Color(0xFFF6C453),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Example: 7 seated players give 2 more skips; five or fewer give 0.
                val skipsLeft = (game.seats.size - 5).coerceAtLeast(0)
                // Counts seated players who have not decided; a null decidedSeats counts every
                // seat as unanswered.
                val unanswered = game.seats.count { !(game.decidedSeats ?: emptyList()).contains(it) }
                Text("Ещё пропусков: $skipsLeft · не ответили: $unanswered", color = Color.White, fontSize = 12.sp)
                Text("Ваши четыре карты видны внизу", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                // The countdown is hidden when the skip is forced or in the tutorial, where the
                // bot does not step in.
                if (!game.participationForced && !model.tutorial) {
                    Text(
                        "На решение: ${game.remainingSeconds(model.now)} с · затем выберет бот",
                        color = if (game.remainingSeconds(model.now) <= 5) Color(0xFFFFB4AB) else Color(0xFFF6C453),
                        fontSize = 12.sp,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A forced skip disables both buttons; the tutorial also disables skipping.
                    Button(onClick = { model.participate(true) }, enabled = !game.participationForced) {
                        Text("Играть")
                    }
                    TextButton(
                        onClick = { model.participate(false) },
                        enabled = !game.participationForced && !model.tutorial,
                    ) {
                        Text("Пропустить")
                    }
                }
            }
        }
    }
    // Every phase other than SCORE, COLLECT and DISTRIBUTE is shown as READY. The next round is
    // enabled only with no notices and no pending leave, and elapsed time is divided by the speed
    // as in the payment frame.
    if (game.settlement) {
        SettlementOverlay(
            game,
            tablePlayers.take(game.participantCount),
            scores,
            game.deltas,
            yagi,
            game.balances,
            when (game.phase) {
                GamePhase.SCORE -> SettlementPhase.SCORE
                GamePhase.COLLECT -> SettlementPhase.COLLECT
                GamePhase.DISTRIBUTE -> SettlementPhase.DISTRIBUTE
                else -> SettlementPhase.READY
            },
            model::nextRound,
            Modifier.fillMaxSize(),
            blackCash,
            game.balances,
            elapsed / speed,
            game.topUpCredits,
            game.notices.isEmpty() && !game.leaving,
            rootOrigin.value,
            canTopUp,
            { showTopUp.value = true },
            game.phase == GamePhase.ENDED,
            onSessionEnded,
            visibleNotice,
            model::dismissNotice,
            game.captured,
            game.seats,
            game.entryPayments ?: emptyList(),
            model.tutorial,
        )
    }
    // The speed button appears once its placeholder has reported a position, drawn at zIndex 10.
    playbackPosition.value?.let { position ->
        Box(Modifier.offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }.zIndex(10f)) {
            PlaybackButton(game, model::toggleSpeed)
        }
    }
}

// Lays out the table area and the seats around it with their animated positions.
@Composable
private fun BoxWithConstraintsScope.layoutGameTable(
    model: GameViewModel,
    game: LocalGame,
    opponents: List<Int>,
    spectators: List<Int>,
    panelNotice: GameNotice?,
    departure: GameNotice?,
    departureMoving: Boolean,
    ownHandWidth: Dp,
    departureAnimationMillis: Int,
    departedOrder: List<Int>,
    visualSeats: List<Int>,
    playerPositions: SnapshotStateMap<Int, Offset>,
    inspectPlayer: MutableState<Int?>,
    cardPositions: SnapshotStateMap<String, Offset>,
    handPositions: SnapshotStateMap<Int, Offset>,
    tablePosition: MutableState<Offset?>,
    deckPosition: MutableState<Offset?>,
    topHeight: Dp,
    sideWidth: Dp,
    sideSeats: Boolean,
    tableHiddenIds: Set<String>,
    displayedGame: LocalGame,
    showTurnTimer: Boolean,
    actionText: String,
) {
    val areaWidth = maxWidth
    val areaHeight = maxHeight
    // The spectator strip takes 43dp only when there is at least one spectator.
    val spectatorHeight = if (spectators.isEmpty()) 0.dp else 43.dp
    val availableHeight = (areaHeight - spectatorHeight - 5.dp).coerceAtLeast(40.dp)
    // Side panels never take more than 28% of the width.
    val sidePanelWidth = minOf(sideWidth, areaWidth * .28f)
    // The first two opponents, reversed, go left; up to two from the end of the rest go right; any
    // remainder sits opposite. Example: [1..7] gives left [2,1], right [6,7], opposite [3,4,5];
    // [1,2,3] gives left [2,1], right [3], opposite none.
    val left = opponents.take(2).reversed()
    val right = opponents.takeLast((opponents.size - 2).coerceIn(0, 2))
    val opposite = opponents.drop(2).dropLast(right.size)
    // With side seats the table sits between both panels and a 12dp gap.
    val tableW = if (sideSeats) areaWidth - sidePanelWidth * 2 - 12.dp else areaWidth
    val handHeaderHeight = 41.dp
    val sideFanH = (availableHeight - handHeaderHeight - 45.dp) / 3f
    // A fanned hand is about 1.32*H wide, while a card is approximately 210/324 as wide as it is high.
    // Fit the widest human hand on the table into the same measured table area.
    val fannedHandH = ((tableW - 70.dp) / 5f - 6.dp) / 1.32f * 324f / 210f
    // The reserved hand height is the smallest of 100dp, a third of the side height and the fan
    // fit, but never under 28dp.
    val reservedHandHeight = minOf(100.dp, sideFanH, fannedHandH).coerceAtLeast(28.dp)
    // The opposite row takes vertical room only when it has seats.
    val middleTop = if (opposite.isEmpty()) 0.dp else handHeaderHeight + reservedHandHeight
    val tableX = if (sideSeats) sidePanelWidth + 6.dp else 0.dp
    // The side layout puts the table below the opposite row; the narrow layout puts it below the
    // whole top strip.
    val tableY = spectatorHeight + if (sideSeats) middleTop else topHeight + 5.dp
    val tableH = (areaHeight - tableY).coerceAtLeast(30.dp)
    // The closed-hand fit uses the same width formula as the fanned hand.
    val closedFanH = ((tableW - 70.dp) / 5f - 6.dp) / 1.32f * 324f / 210f
    // Closed hands get at most half of the table height minus margins, the fan fit and 100dp, and
    // at least 8dp.
    val closedHandHeight =
        minOf(((tableH - 42.dp) / 2f - 4.dp).coerceAtLeast(8.dp), closedFanH, 100.dp)
            .coerceAtLeast(8.dp)
    TableSurface(
        cards = game.table, cardsLeft = game.deck.size,
        secondsLeft = game.remainingSeconds(model.now),
        humanTurn = showTurnTimer,
        revealedCount = game.revealed, hiddenIds = tableHiddenIds,
        initialTriples = game.initialTriples, places = game.places, round = game.round,
        actionText = actionText,
        flipProgress = if (game.phase == GamePhase.REVEAL) {
            // During REVEAL the flip finishes once eight cards are revealed; before that it
            // follows the phase's elapsed fraction.
            if (game.revealed >= 8) 1f else {
                ((model.now - game.phaseStarted).toFloat() /
                    game.duration()).coerceIn(0f, 1f)
            }
        } else null,
        onCardPosition = remember { { card, position -> cardPositions["table-${card.id}"] = position } },
        onDeckPosition = remember { { offset -> deckPosition.value = offset } },
        onSlotPosition = remember { { slot, position -> cardPositions["slot-$slot"] = position } },
        modifier = Modifier.offset(tableX, tableY).size(tableW, tableH).onGloballyPositioned {
            tablePosition.value = it.boundsInRoot().center
        },
        highlightedIds = if (model.tutorial) {
            game.table.filter {
                game.hands[0].firstOrNull { card ->
                    card.id == TutorialGame.recommendedCard(game)
                }?.family == it.family
            }.map { it.id }.toSet()
        } else {
            CaptureHints.tableIds(
                game.hands[0], game.table,
                game.humanTurn && game.phase == GamePhase.TURN,
                model.now, game.turnDeadline,
            )
        },
    )

    // Seat 0 gets a badge only when it is not among the visual seats or while it departs.
    val visibleSeats = game.hands.indices.filter { seat ->
        seat != 0 || seat !in visualSeats || departure?.player == 0
    }
    visibleSeats.forEach { seat ->
        key(game.round, seat) {
            val isSpectator = seat in spectators
            // A seat that sits out is drawn compact.
            val compactPanel = compactSeatPanel(isSpectator, seat in game.seats)
            // Departed players keep their order of departure in the spectator strip; others use
            // their spectator order.
            val spectatorIndex =
                (if (seat in departedOrder) departedOrder.indexOf(seat) else spectators.indexOf(seat))
                    .coerceAtLeast(0)
            // Compact panels are a third of the width.
            val compactWidth = (areaWidth - 10.dp) / 3f
            val sideGroup = when (seat) {
                in left -> left
                in right -> right
                else -> opposite
            }
            val sideIndex = sideGroup.indexOf(seat).coerceAtLeast(0)
            val normalIndex = opponents.indexOf(seat).coerceAtLeast(0)
            // Example: no side seats, 4 opponents and 600dp give (600-15)/4 = 146.25dp each.
            val fullWidth = when {
                !sideSeats -> (areaWidth - 5.dp * (opponents.size - 1)) /
                    opponents.size.coerceAtLeast(1)
                seat !in left && seat !in right -> (tableW - 5.dp * (opposite.size - 1)) /
                    opposite.size.coerceAtLeast(1)
                else -> sidePanelWidth
            }
            // Opposite seats take the row above the table; side seats split the available height
            // with 6dp gaps.
            val fullHeight = when {
                !sideSeats -> topHeight
                seat !in left && seat !in right -> middleTop - 5.dp
                else -> (availableHeight - 6.dp * (sideGroup.size - 1)) /
                    sideGroup.size.coerceAtLeast(1)
            }
            val targetWidth = if (compactPanel) compactWidth else fullWidth
            val targetHeight = if (compactPanel) 38.dp else fullHeight
            // Spectators line up in the top strip; side seats stick to the outer edges; opposite
            // seats start at the table's left edge.
            val targetX = when {
                isSpectator -> spectatorIndex * (compactWidth + 5.dp)
                !sideSeats -> normalIndex * (fullWidth + 5.dp)
                seat in left -> 0.dp
                seat in right -> areaWidth - sidePanelWidth
                else -> tableX + sideIndex * (fullWidth + 5.dp)
            }
            val targetY = when {
                isSpectator -> 0.dp
                !sideSeats || (seat !in left && seat !in right) -> spectatorHeight
                else -> spectatorHeight + sideIndex * (fullHeight + 6.dp)
            }
            // Seat 0 starts with its own hand's size and with no move; the effect sets
            // compactStarted on the first pass, so the badge then animates out from the bottom.
            var compactStarted by remember { mutableStateOf(seat != 0) }
            LaunchedEffect(Unit) { compactStarted = true }
            val normalStart = (areaWidth - ownHandWidth) / 2f
            // Seat 0 moves to its target only when no departure is pending or its departure has
            // started.
            val shouldMove =
                seat != 0 || (compactStarted && (departure == null || departureMoving))
            val startX = if (shouldMove) targetX else normalStart
            val startY = if (shouldMove) targetY else areaHeight + 5.dp
            val startW = if (compactStarted) targetWidth else ownHandWidth
            val startH = if (compactStarted) targetHeight else 100.dp
            // Each of the four values animates over the departure length; a changed target
            // restarts that animation.
            val x by animateDpAsState(startX, tween(departureAnimationMillis), label = "seat-x")
            val y by animateDpAsState(startY, tween(departureAnimationMillis), label = "seat-y")
            val w by animateDpAsState(startW, tween(departureAnimationMillis), label = "seat-width")
            val h by animateDpAsState(startH, tween(departureAnimationMillis), label = "seat-height")
            SeatBadge(
                index = seat,
                game = displayedGame,
                modifier = Modifier.offset(x, y).size(w, h).zIndex(
                    if (departure?.player == seat) 2f else 1f
                ),
                onPosition = remember(seat) { { offset -> playerPositions[seat] = offset } },
                onInspect = remember(seat) {
                    { pressed ->
                        if (pressed) inspectPlayer.value = seat else {
                            if (inspectPlayer.value == seat) {
                                inspectPlayer.value = null
                            }
                        }
                    }
                },
                onHandPosition = remember(seat) { { offset -> handPositions[seat] = offset } },
                compact = compactPanel, announcement = panelNotice?.takeIf { it.player == seat },
                onDismiss = remember(model) { model::dismissNotice },
                moving = departureMoving, closedHandHeight = closedHandHeight,
                facing = when {
                    sideSeats && seat in left -> TableFacingEdge.RIGHT
                    sideSeats && seat in right -> TableFacingEdge.LEFT
                    else -> TableFacingEdge.BOTTOM
                },
            )
        }
    }
}

// Lays out the human seat of the round: the seat name with the first-turn medal,
// the hand of cards with their play state, and the panel announcement.
@Composable
private fun BoxWithConstraintsScope.tableRound(
    game: LocalGame,
    visualSeats: List<Int>,
    departure: GameNotice?,
    panelNotice: GameNotice?,
    departureMoving: Boolean,
    model: GameViewModel,
    playerPositions: SnapshotStateMap<Int, Offset>,
    busy: Boolean,
    cardPositions: SnapshotStateMap<String, Offset>,
) {
    // At least four card widths are reserved, even for a shorter hand.
    val cardsInRow = game.hands[0].size.coerceAtLeast(4)
    val gap = 6.dp
    val byRowWidth = (maxWidth - gap * (cardsInRow - 1)) / cardsInRow
    // The smallest of the row fit, the height fit (minus a font-scaled label) and 56dp. Example:
    // 260dp by 100dp with 4 cards at font scale 1 gives min(60.5, 49.3, 56) = 49.3dp.
    val cardWidth = minOf(
            byRowWidth.coerceAtLeast(12.dp),
            ((maxHeight - 24.dp * LocalDensity.current.fontScale) * 210f / 324f).coerceAtLeast(12.dp),
            56.dp,
        )
    // The hand turns transparent while not seated or departing but stays laid out, so its
    // positions are still reported.
    Column(
        modifier = Modifier
            .align(Alignment.Center)
            .alpha(if (0 in visualSeats && !(departure?.player == 0)) 1f else 0f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tablePlayers[0].name,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 18.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .weight(1f, fill = false)
                    .onGloballyPositioned { playerPositions[0] = it.boundsInRoot().center },
            )
            // First seated player in turn order, counting from the starting player
            val titleHolder = (0 until game.participantCount)
                .map { (game.startingPlayer + it) % game.participantCount }
                .firstOrNull { it in game.seats }
            if (titleHolder == 0) {
                FirstTurnMedal()
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A card that is flying stays in the row but turns transparent, so the row does not
            // close up under it.
            for (card in game.hands[0]) {
                val flyingCard = card == game.pendingCard &&
                    game.phase in setOf(GamePhase.PLAY, GamePhase.CAPTURE)
                HatoCardFace(
                    card = card,
                    modifier = Modifier
                        .width(cardWidth)
                        .onGloballyPositioned {
                            // Hand positions are read as starting points for the human's play
                            // flights.
                            cardPositions["hand-${card.id}"] = it.boundsInRoot().center
                        }
                        .alpha(if (flyingCard) 0f else 1f),
                    enabled = !busy && model.canPlay(card.id),
                    highlighted = if (model.tutorial) !busy && model.canPlay(card.id)
                        else CaptureHints.handIds(
                            hand = game.hands[0],
                            table = game.table,
                            ownTurn = game.humanTurn && game.phase == GamePhase.TURN,
                            now = model.now,
                            deadline = game.turnDeadline,
                        ).contains(card.id),
                    highlightDescription = if (model.tutorial) "Следующий шаг обучения" else "Подходит к семье на столе",
                    onClick = { playCard(model, card) },
                )
            }
        }
    }
    // The notice covers the hand unless the departure has begun.
    panelNotice?.let { notice ->
        if (notice.player == 0 && !departureMoving) {
            PanelAnnouncement(
                notice = notice,
                game = game,
                modifier = Modifier.fillMaxSize(),
                onDismiss = model::dismissNotice,
            )
        }
    }
    // The medal stays visible over seat 0's notice, as on the other badges.
    if (panelNotice?.player == 0) {
        val medalHolder = (0 until game.participantCount)
            .map { (game.startingPlayer + it) % game.participantCount }
            .firstOrNull { it in game.seats }
        if (medalHolder == 0) {
            FirstTurnMedal(Modifier.align(Alignment.TopEnd).zIndex(2f))
        }
    }
}

// Body of the captured-cards dialog: header with the total points, then scoring and zero-point cards.
@Composable
private fun CapturedCardsDialogContent(
    cards: List<CardSpec>,
    name: String,
    onDismiss: () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The popup takes 80% by 76% of the screen, capped at 640dp by 300dp.
        val popupWidth = (maxWidth * 0.80f).coerceAtMost(640.dp)
        val popupHeight = (maxHeight * 0.76f).coerceAtMost(300.dp)

        Surface(
            modifier = Modifier
                .width(popupWidth)
                .height(popupHeight),
            color = Color(0xFF102F26),
            shape = RoundedCornerShape(18.dp),
        ) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "$name · ${cards.sumOf { it.points }} оч.",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                    )
                    TextButton(onClick = onDismiss) {
                        Text("Закрыть")
                    }
                }

                Text(
                    text = "Таймер хода продолжает идти",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 12.sp,
                )

                // An empty list adds a message, but both headers and rows still follow.
                if (cards.isEmpty()) {
                    Text(
                        text = "Пока нет взятых карт",
                        color = Color.White,
                    )
                }

                Text(
                    text = "Очковые карты",
                    color = Color(0xFFF6C453),
                    fontSize = 12.sp,
                )
                val scoringCards = cards.filter { it.points > 0 }
                CapturedCardRow(
                    label = "окно-очки",
                    cards = scoringCards,
                    compact = false,
                    maxCardHeight = 90,
                    showPoints = true,
                    modifier = Modifier
                        .weight(1f),
                )

                Text(
                    text = "Пустышки",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp,
                )
                val zeroPointCards = cards.filter { it.points == 0 }
                CapturedCardRow(
                    label = "окно-пустые",
                    cards = zeroPointCards,
                    compact = false,
                    maxCardHeight = 90,
                    modifier = Modifier
                        .weight(1f),
                )
            }
        }
    }
}

@Composable
private fun BoxWithConstraintsScope.TableSurfaceContent(
    revealedCount: Int,
    flipProgress: Float?,
    publicSlots: List<List<CardSpec?>>?,
    cards: List<CardSpec>,
    places: Map<Int, Int>,
    round: Int,
    tableScroll: ScrollState,
    onSlotPosition: (Int, Offset) -> Unit,
    onCardPosition: (CardSpec, Offset) -> Unit,
    hiddenIds: Set<String>,
    highlightedIds: Set<String>,
    onChoose: ((CardSpec) -> Unit)?,
    stackInspection: MutableState<List<CardSpec>?>,
    onDeckPosition: (Offset) -> Unit,
    cardsLeft: Int,
    humanTurn: Boolean,
    actionText: String,
    secondsLeft: Int,
) {
    // The initial layout holds while fewer than eight cards are face up or a flip is running.
    val initialLayout = revealedCount < 8 || flipProgress != null
    // Public slots take priority; otherwise the layout depends on whether the table is still in
    // its initial arrangement.
    val slots = publicSlots
        ?: if (initialLayout) TableLayout.initialSlots(cards) else TableLayout.slots(cards, places)
    val deckLaneWidth = 54.dp
    val slotGap = 4.dp
    val availableWidth = (maxWidth - deckLaneWidth).coerceAtLeast(30.dp)
    val columns = TableLayout.columns
    val rows = TableLayout.visibleRows
    val minRankGap = 4.dp
    // The bottom strip grows with font scale, up to 52dp.
    val piPauseH = (36.dp * LocalDensity.current.fontScale).coerceAtMost(52.dp)
    val deckLaneW = minOf(82.dp * LocalDensity.current.fontScale, maxWidth * 0.25f)
    val arenaH = (maxHeight - piPauseH).coerceAtLeast(12.dp)
    val slotW = availableWidth / columns
    // Rows share the arena's height evenly.
    val rowH = arenaH / rows
    // Пропорции карты — 210 × 324.
    val cardH = minOf(
        rowH - minRankGap * (rows - 1),
        (slotW - 6.dp) / 1.32f * 324f / 210f,
    ).coerceIn(8.dp, 100.dp)
    // The width follows the 210:324 ratio; each card in a stack shifts right by 16% of it.
    val cardW = cardH * 210f / 324f
    val lift = cardW * 0.16f

    // The watermark is drawn first, beneath every card.
    RoundWatermark(round, Modifier.fillMaxSize())

    // Не меньше двух полных рядов, дальше — до последнего занятого слота.
    val perScreen = columns * rows
    // Example: 8 columns and 2 rows show 16 slots; with the last occupied slot at 20, 21 are
    // shown.
    val shown = slots.take(max(perScreen, slots.indexOfLast { it.isNotEmpty() } + 1))
    val lastOccupied = slots.indexOfLast { it.isNotEmpty() }
    val rowHeightPx = with(LocalDensity.current) { (arenaH / rows).toPx() }
    // Reruns when the last slot, row height or scroll range change.
    LaunchedEffect(lastOccupied, rowHeightPx, tableScroll.maxValue) {
        // Прокрутка к последнему занятому ряду, если он ниже видимых.
        val lastRow = lastOccupied / columns
        // Example: the last occupied slot 20 with 8 columns is row 2; with 2 visible rows, the
        // table scrolls by one row height.
        if (lastRow >= rows) {
            tableScroll.animateScrollTo(((lastRow - rows + 1) * rowHeightPx).roundToInt())
        }
    }

    Box(Modifier.fillMaxSize().padding(start = deckLaneWidth, bottom = piPauseH)) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(tableScroll),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Every row has the same height.
        shown.chunked(columns).forEachIndexed { row, rowSlots ->
        Row(
            modifier = Modifier.height(rowH).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            rowSlots.forEachIndexed { col, slotCards ->
            Box(
                modifier = Modifier
                    .width(slotW)
                    .height(cardH)
                    .onGloballyPositioned {
                        // Slot positions are reported only in the final layout without public
                        // slots.
                        if (publicSlots == null && !initialLayout) {
                            onSlotPosition(row * columns + col, it.boundsInRoot().center)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // A stack is one card wide plus a lift per extra card.
                val stackWidth = cardW + lift * (slotCards.size - 1).coerceAtLeast(0)
                Box(
                    modifier = Modifier
                        .width(stackWidth)
                        .height(cardH),
                    contentAlignment = Alignment.TopStart,
                ) {
                    slotCards.forEachIndexed { index, card ->
                        val isRevealed = if (card == null) false else (publicSlots != null || (flipProgress?.let { it >= 0.5f }
                            ?: TableLayout.isFaceUp(cards.indexOf(card), revealedCount)))
                        // Revealed cards run from -180 to 0 degrees and hidden ones from 0 to 180,
                        // so each turns edge-on at the midpoint and swaps its face there.
                        val turn = Modifier.graphicsLayer {
                            rotationY = flipProgress?.let { it * 180f - if (isRevealed) 180f else 0f } ?: 0f
                            cameraDistance = 12f * density
                        }
                        // Hidden cards and empty spots show the back.
                        if (!isRevealed || card == null) {
                            CardBack(
                                modifier = Modifier
                                    .width(cardW)
                                    .then(turn),
                            )
                        } else {
                            // Долгое нажатие показывает всю стопку, если карту нельзя выбрать.
                            val holdInspect =
                                if (card.id !in hiddenIds && (card.id !in highlightedIds || onChoose == null)) {
                                    Modifier.holdToInspect { pressed ->
                                        stackInspection.value = if (pressed) slotCards.filterNotNull() else null
                                    }
                                } else {
                                    Modifier
                                }
                            // Hidden cards turn transparent but still report their positions.
                            val cardModifier = Modifier
                                .width(cardW)
                                .offset(x = lift * index)
                                .then(turn)
                                .onGloballyPositioned { onCardPosition(card, it.boundsInRoot().center) }
                                .alpha(if (card.id in hiddenIds) 0f else 1f)
                                .then(holdInspect)
                            // A card is clickable only when it is highlighted and a choose handler
                            // is set.
                            HatoCardFace(
                                card = card,
                                modifier = cardModifier,
                                highlighted = card.id in highlightedIds,
                                onClick = if (card.id in highlightedIds && onChoose != null) {
                                    { onChoose(card) }
                                } else null,
                            )
                        }
                    }
                }
            }
            }
        }
        }
    }
    }

    Box(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .width(deckLaneWidth - slotGap)
            .padding(bottom = piPauseH),
        contentAlignment = Alignment.Center,
    ) {
        // The deck reports its centre as the start for deals and the end for returned cards.
        CardBack(
            modifier = Modifier
                .width(cardW.coerceAtMost(deckLaneWidth - slotGap))
                .onGloballyPositioned { onDeckPosition(it.boundsInRoot().center) },
        )
    }

    // The bottom strip holds the deck count, the action caption and the timer.
    Row(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .height(piPauseH),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    )  {
        Text(
            text = "В колоде: $cardsLeft",
            modifier = Modifier.width(deckLaneW),
            color = Color.White,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            maxLines = 2,
        )
        Text(
            text = actionText,
            modifier = Modifier.weight(1f),
            color = if (humanTurn) Color(0xFFF6C453) else Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // The timer turns red at five seconds or less on the human's turn.
        Text(
            text = if (humanTurn) "$secondsLeft с" else "…",
            modifier = Modifier.width(36.dp * LocalDensity.current.fontScale),
            color = Color(if (humanTurn && secondsLeft <= 5) 0xFFFFB4AB else 0xFFF6C453),
            fontSize = 16.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.End,
        )
    }
}

@Composable
private fun cardRowContent(
    cards: List<CardSpec>,
    compact: Boolean,
    rowState: LazyListState,
    label: String,
    maxCardHeight: Int,
    showPoints: Boolean = true,
    overlapCards: Boolean = true
) {
    BoxWithConstraints {
        // Cards fill the row's height up to maxCardHeight.
        val cardHeight = maxHeight.coerceAtMost(maxCardHeight.dp)
        // Cards keep a 210:324 width-to-height ratio.
        val cardWidth = cardHeight * 210f / 324f
        // Overlapping cards step by half a card; separate cards step by a full card plus 6dp.
        val overlap = if (overlapCards) cardWidth / 2 else cardWidth + 6.dp
        Row(modifier = Modifier.fillMaxWidth().height(cardHeight), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            LazyRow(modifier = Modifier.weight(1f).fillMaxSize(), state = rowState, horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Cards are grouped by family, with families in ascending order.
                val families = cards.groupBy { it.family }.toSortedMap()
                items(families.entries.toList(), key = { "$label-${it.key}" }) { (_, entries) ->
                    val count = entries.size
                    // Example: 3 cards 30dp wide with overlap give 30 + 15*2 = 60dp.
                    val totalWidth = if (count == 1) cardWidth else cardWidth + overlap * (count - 1)
                    Box(Modifier.width(totalWidth).height(cardHeight)) {
                        entries.forEachIndexed { index, card ->
                            val offset = overlap * index
                            // The family's point total sits on its last card; later cards are
                            // drawn above earlier ones.
                            SmallPlayingCard(card, if (showPoints && card == entries.last()) entries.sumOf { it.points } else null, Modifier.align(Alignment.CenterStart).offset(x = offset).zIndex(index.toFloat()))
                        }
                    }
                }
            }
        }
        // An arrow appears when there are more than four cards.
        if (cards.size > 4) Text("\u203a", modifier = Modifier.align(Alignment.CenterEnd), color = Color(0xFFF6C453), fontWeight = FontWeight.Bold)
    }
}

// A captured card in a tray row; the family's points, when given, sit at its corner.
@Composable
private fun SmallPlayingCard(card: CardSpec, points: Int?, modifier: Modifier) {
    Box(modifier.fillMaxHeight()) {
        // The face's own points are turned off; only the family total is shown.
        HatoCardFace(card, Modifier.fillMaxHeight(), showPoints = false)
        points?.let {
            Text(
                "$it",
                modifier = Modifier.align(Alignment.BottomEnd)
                    .background(Color(0xFF102F26), RoundedCornerShape(4.dp))
                    .padding(horizontal = 3.dp),
                color = Color(0xFFF6C453),
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
fun PlayerBadge(
    player: TablePlayer,
    handCount: Int,
    cards: List<CardSpec>,
    balance: Int,
    active: Boolean,
    yagiCount: Int,
    modifier: Modifier = Modifier,
    onInspect: (Boolean) -> Unit,
    onHandPosition: (Offset) -> Unit,
    closedHandHeight: Dp,
    onCapturedPosition: (Offset) -> Unit = {},
    facing: TableFacingEdge = TableFacingEdge.BOTTOM,
    firstTurn: Boolean = false
) {
    // A press reports true and its release or cancellation false, as on the other seat panels.
    Card(
        modifier = modifier.holdToInspect(onInspect).border(if (active) 2.dp else 1.dp, Color(if (active) 0xFFF6C453 else 0xFFBAA77B), RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xEE102F26))
    ) {
        // The first player is shown in bold.
        Text(
            player.name,
            modifier = Modifier.padding(horizontal = if (facing == TableFacingEdge.BOTTOM) 8.dp else 6.dp),
            color = Color.White,
            fontWeight = if (firstTurn) FontWeight.Bold else FontWeight.Normal
        )
        Text("$balance", modifier = Modifier.padding(horizontal = 8.dp), color = Color(0xFFF6C453))
        Box(
            Modifier
                .height(closedHandHeight)
                .padding(horizontal = 8.dp)
                .onGloballyPositioned { onHandPosition(it.boundsInRoot().center) }
        ) {
            Text("$handCount", color = Color.White)
        }
        // Shows the captured count and the yagi count.
        Text(
            "${cards.size} / $yagiCount",
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .onGloballyPositioned { onCapturedPosition(it.boundsInRoot().center) },
            color = Color.White
        )
    }
}

// This file holds part of the top-level functions of GameTableScreen.kt. This part draws the
// card content of the settlement overlay for one seat. Members used here and declared elsewhere:
// fun CapturedCardRow(label: String, cards: List<CardSpec>, compact: Boolean, modifier: Modifier, maxCardHeight: Int, showPoints: Boolean, overlapCards: Boolean)
// private fun formatRoundDelta(delta: Int): String
// fun shortYagiName(yagi: Yagi): String
// fun BubyshkaBalance(amount: Int, compact: Boolean, modifier: Modifier, darkText: Boolean, onBalancePosition: (Offset) -> Unit)
// fun BeanIcon(modifier: Modifier)

@Composable
private fun SettlementOverlayCardContent(
    frame: SettlementSnapshot,
    phase: SettlementPhase,
    balances: List<Int>,
    openingBalances: List<Int>,
    notice: GameNotice?,
    onDismissNotice: () -> Unit,
    game: LocalGame,
    deltas: List<Int>,
    scores: List<Int>,
    yagiByPlayer: List<Set<Yagi>>,
    blackCashByPlayer: List<Boolean>,
    captured: List<List<CardSpec>>,
    players: List<TablePlayer>,
    topUpCredits: List<Int>,
    basketPositions: SnapshotStateMap<Int, Offset>,
    index: Int,
) {
    Box(
        Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val yagis = yagiByPlayer[index]
            val blackCash = blackCashByPlayer[index]
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The mascot appears when the captured cards form any named combination.
                if (capturedCombinationNames(captured[index]).isNotEmpty()) WealthMascot(modifier = Modifier.size(20.dp))
                Text(
                    text = players[index].name,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 16.sp,
                    maxLines = 1,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BeanIcon(Modifier.size(16.dp))
                // Zero counts as a gain for colour.
                Text(
                    text = formatRoundDelta(deltas[index]),
                    color = if (deltas[index] >= 0) Color(0xFF166534) else Color(0xFFA51D1D),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 19.sp,
                    maxLines = 1,
                )
            }
            // The middle scrolls when combinations overflow.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Карты: ${scores[index]} оч.", fontSize = 12.sp, lineHeight = 14.sp)
                // Only scoring cards are listed here.
                CapturedCardRow(
                    label = "итоги-$index",
                    cards = captured[index].filter { it.points > 0 },
                    compact = false,
                    modifier = Modifier.height(60.dp),
                    maxCardHeight = 58,
                    showPoints = true,
                )
                yagis.forEach { yagi ->
                    Text(
                        text = shortYagiName(yagi),
                        color = Color(0xFF8A5A00),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                if (blackCash) Text("Тон-той яги", color = Color(0xFF8A5A00), fontSize = 11.sp)
                // Extra combinations come from AdditionalCombinations.
                AdditionalCombinations.detect(captured[index]).forEach { combination ->
                    Text(
                        text = combination.displayName,
                        color = Color(0xFF8A5A00),
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // Credits show only after the settlement is complete.
                if (phase == SettlementPhase.READY && topUpCredits[index] > 0) {
                    Text(
                        text = "Пополнение: +${topUpCredits[index]}",
                        color = Color(0xFF166534),
                        fontSize = 11.sp,
                    )
                }
            }
            // Before READY the balance is the opening balance plus the frame's change. Example: 30
            // and -5 show 25.
            val animatedBalance = if (phase == SettlementPhase.READY) {
                balances[index]
            } else {
                openingBalances[index] + frame.balanceChanges[index]
            }
            // The label reports its centre into basketPositions for the transfer layer.
            BubyshkaBalance(
                amount = animatedBalance,
                compact = true,
                darkText = true,
                onBalancePosition = remember(index) { { position -> basketPositions[index] = position } },
            )
        }
        // Panel notices are shown over their own seat.
        if (notice != null && notice.player == index && notice.title in panelNoticeTitles) {
            PanelAnnouncement(notice, game, Modifier.fillMaxSize(), onDismissNotice)
        }
    }
}

@Composable
private fun SettlementOverlayContent(
    canTopUp: Boolean,
    onTopUp: () -> Unit,
    ended: Boolean,
    onNextRound: () -> Unit,
    nextRoundEnabled: Boolean,
    onExit: () -> Unit,
    tutorial: Boolean,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Top-up is offered only when allowed.
        if (canTopUp) {
            TextButton(onClick = onTopUp) { Text("−2 и +50", style = controlTextStyle, maxLines = 1) }
        }
        // There is no next-round button once the game has ended.
        if (!ended) {
            Button(
                onClick = onNextRound,
                enabled = nextRoundEnabled,
            ) {
                Text(if (tutorial) "Повторить обучение" else "Следующий кон")
            }
        }
        TextButton(onClick = onExit) {
            Text("В меню", style = controlTextStyle, maxLines = 1)
        }
    }
}

private fun formatRoundDelta(delta: Int): String {
    // Example: 5 gives "+5", -3 gives "−3" with a minus sign, 0 gives "±0".
    return if (delta > 0) "+$delta" else if (delta < 0) "−${kotlin.math.abs(delta)}" else "±0"
}

/** Короткое название яги. */
internal fun shortYagiName(yagi: Yagi): String = when (yagi) {
    // The when has no else branch, so every Yagi value needs a name here.
    Yagi.FAMILY_4 -> "Чой-яги"
    Yagi.FAMILY_10 -> "Пуй-Яги"
    Yagi.FAMILY_12 -> "Пи-яги"
    Yagi.RED_POETRY_RIBBONS -> "красные с текстом"
    Yagi.BLUE_RIBBONS -> "синие полоски"
    Yagi.PLAIN_RIBBONS -> "красные полоски"
}

/**
 * Бубышки, летящие между центром и корзинками игроков. Положение каждой задаёт [frame]
 * через прогресс её перелёта.
 *
 * - [collecting] — из корзинок к [center]; иначе из [center] к корзинкам. Без [center]
 *   ничего не рисуется.
 * - [basketPositions] — корзинки игроков по индексу игрока.
 * - [rootOrigin] — начало координат слоя; все позиции переводятся в его локальную систему.
 */
@Composable
fun BubyshkaTransferLayer(
    frame: SettlementSnapshot,
    collecting: Boolean,
    basketPositions: Map<Int, Offset>,
    center: Offset?,
    rootOrigin: Offset,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        for (flight in frame.flights) {
            // Flights without a basket position are skipped; nothing is drawn without a centre.
            val basket = basketPositions[flight.playerIndex]?.minus(rootOrigin)
            val centerLocal = center?.minus(rootOrigin)
            if (basket != null && centerLocal != null) {
                val start = if (collecting) basket else centerLocal
                val end = if (collecting) centerLocal else basket
                // Beans move in a straight line at their flight's progress.
                val position = start + (end - start) * flight.progress
                // Every bean is tilted -18 degrees.
                withTransform({ rotate(-18f, position) }) {
                    drawBean(position, Size(9.dp.toPx(), 14.dp.toPx()))
                }
            }
        }
    }
}

@Composable
private fun BubyshkaShape(modifier: Modifier = Modifier) {
    // Наклон тот же, что у бубышек в слое перелёта.
    Box(
        modifier
            .size(9.dp, 14.dp)
            .graphicsLayer { rotationZ = -18f }
            .background(Color(0xFFFFFEF5), RoundedCornerShape(50))
            .border(1.dp, Color(0xFFD8D2BD), RoundedCornerShape(50)),
    )
}

// A balance line made of a bean icon and the amount, which reports its on-screen centre
// through a callback.
@Composable
fun BubyshkaBalance(
    amount: Int,
    compact: Boolean,
    modifier: Modifier = Modifier,
    darkText: Boolean = false,
    onBalancePosition: ((Offset) -> Unit)? = null
) {
    // The row reports its root centre to the optional callback.
    Row(
        modifier = modifier.onGloballyPositioned { coordinates ->
            onBalancePosition?.invoke(coordinates.boundsInRoot().center)
        },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        BeanIcon(
            modifier = Modifier.size(if (compact) 14.dp else 18.dp)
        )
        Text(
            text = amount.toString(),
            color = if (darkText) Color(0xFF352A1B) else Color.White,
            fontSize = if (compact) 12.sp else 14.sp,
            lineHeight = 14.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Draws the basket with a pile of beans (at most 45, in shrinking rows of 9..1) and the balance label below it.
@Composable
fun SettlementBasket(
    amount: Int,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    mini: Boolean = false,
    onPosition: (Offset) -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // Mini, compact and full sizes are checked in that order.
        val basketWidth = when {
            mini -> 40.dp
            compact -> 64.dp
            else -> 88.dp
        }
        val basketHeight = when {
            mini -> 28.dp
            compact -> 64.dp
            else -> 76.dp
        }
        // The basket reports its root centre.
        Canvas(modifier = Modifier.size(basketWidth, basketHeight).onGloballyPositioned { onPosition(it.boundsInRoot().center) }) {
            val w = size.width
            val h = size.height
            drawOval(Color.Black.copy(alpha = .22f), Offset(w * .14f, h * .86f), Size(w * .74f, h * .12f))
            drawRoundRect(Color(0xFFB4BEB1), Offset(w * .34f, h * .79f), Size(w * .32f, h * .14f), CornerRadius(w * .05f))
            val handle = Path().apply {
                moveTo(w * .06f, h * .46f)
                cubicTo(w * .10f, h * .99f, w * .90f, h * .99f, w * .94f, h * .46f)
                close()
            }
            drawPath(handle, Color(0xFFE5EBDA))
            drawPath(handle, Color(0xFF63786B), style = Stroke(width = w * .025f))
            clipPath(handle) {
                drawOval(Color(0xFFBACAB8), Offset(w * .50f, h * .36f), Size(w * .55f, h * .56f))
                drawLine(Color(0xFFFFFCE7), Offset(w * .18f, h * .59f), Offset(w * .29f, h * .74f), strokeWidth = w * .045f)
            }
            drawOval(Color(0xFF537163), Offset(w * .05f, h * .35f), Size(w * .90f, h * .24f))
            drawOval(Color(0xFF263E32), Offset(w * .09f, h * .39f), Size(w * .82f, h * .16f))
            // At most 45 beans, drawn in rows of 9 down to 1 (9+8+...+1). Example: 12 gives 9 and
            // 3.
            var remaining = amount.coerceIn(0, 45)
            for (row in 0 until 9) {
                val rowBeans = min(remaining, 9 - row)
                if (rowBeans == 0) break
                repeat(rowBeans) { index ->
                    val side = if (index % 2 == 0) index / 2 else -((index + 1) / 2)
                    // Rows with an even count shift half a step so they stay centred.
                    val x = w * (.5f + (side + if (rowBeans % 2 == 0) .5f else 0f) * .081f)
                    // Each row rises 4.4% of the height, with a small fixed jitter.
                    val y = h * (.47f - row * .044f + (((index * 7 + row * 3) % 3) - 1) * .005f)
                    // The angle, between -35 and 35 degrees, comes from the index and row, so it
                    // is the same on every frame.
                    val angle = ((index * 37 + row * 23) % 71 - 35).toFloat()
                    withTransform({ rotate(angle, Offset(x, y)) }) {
                        drawBean(Offset(x, y), Size(w * .115f, h * .14f))
                    }
                }
                remaining -= rowBeans
            }
            // The rim is drawn last, over the beans.
            val rim = Path().apply {
                moveTo(w * .05f, h * .46f)
                quadraticTo(w * .5f, h * .66f, w * .95f, h * .46f)
            }
            drawPath(rim, Color(0xFF647D6A), style = Stroke(width = h * .05f))
            drawPath(rim, Color(0xFFF6F5DF), style = Stroke(width = h * .025f))
        }
        // The balance text sits below the basket.
        BubyshkaBalance(amount = amount, compact = true)
    }
}
