package ru.nordadex.game.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.nordadex.game.rules.CardResolution
import ru.nordadex.game.rules.CardSource
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.EntryPaymentSnapshot
import ru.nordadex.game.rules.GameNotice
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.LocalGameReducer
import ru.nordadex.game.rules.ParticipationProgress
import ru.nordadex.game.rules.TableLayout
import ru.nordadex.game.rules.TutorialGame
import ru.nordadex.game.rules.YagiNames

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
    yagi: List<Set<String>>,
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
    // Opponents sit at the sides only when the screen is at least 640 by 280 dp.
    val sideSeats = maxWidth >= 640.dp && maxHeight >= 280.dp
    // Each side column takes a quarter of the width, clamped to 120..260 dp, but no more than half
    // of what is left after 340 dp for the middle, and never under 120 dp. At 800 dp this is
    // min(200, 230) = 200 dp; at 640 dp it is min(160, 150) = 150 dp.
    val sideWidth = minOf(
        (maxWidth * 0.25f).coerceIn(120.dp, 260.dp),
        ((maxWidth - 340.dp) / 2).coerceAtLeast(120.dp),
    )
    // The top row takes 34% of the height, clamped to 100..145 dp. At 360 dp this gives about 122
    // dp.
    val topHeight = (maxHeight * 0.34f).coerceIn(100.dp, 145.dp)
    val ownTrayWidth = if (maxWidth < 600.dp) 104.dp else 144.dp
    val controlsWidth = 212.dp
    // The hand takes what is left of the row after the tray, the controls and 24 dp (6 dp padding
    // on both sides plus two 6 dp gaps), capped at 260 dp and never under 48 dp. At 500 dp wide:
    // 500 - 104 - 212 - 24 = 160 dp.
    val ownHandWidth = minOf(260.dp, (maxWidth - ownTrayWidth - controlsWidth - 24.dp).coerceAtLeast(48.dp))
    // The human seat is watched from outside once it has left the table or is leaving it right now.
    val observing = !visualSeats.contains(0) || departure?.player == 0
    // The bar shrinks to 48 dp once seat 0 has left the table, otherwise it is 32% of the height
    // clamped to 96..112 dp. It animates over the departure duration so it moves in step with the
    // departure.
    val ownBarHeight by animateDpAsState(
        if (!visualSeats.contains(0)) 48.dp else minOf(112.dp, (maxHeight * 0.32f).coerceAtLeast(96.dp)),
        tween(departureAnimationMillis),
        label = "own-bar-height",
    )
    val opponents = visualSeats.filter { it != 0 }
    // Spectators are the hands whose seats are not drawn at the table.
    val spectators = game.hands.indices.filter { !visualSeats.contains(it) }
    Column(Modifier.fillMaxSize().padding(6.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            OpponentSeatsArea(
                spectators, sideWidth, opponents, sideSeats, game, topHeight, model, showTurnTimer, tableHiddenIds,
                actionText, cardPositions, deckPosition, tablePosition, visualSeats, departure, departedOrder,
                departureMoving, ownHandWidth, departureAnimationMillis, displayedGame, panelNotice, playerPositions,
                inspectPlayer, handPositions,
            )
        }
        // An observing human has no hand, so the bar shows only the tray, the basket and the
        // buttons.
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
                    SettlementBasket(displayedGame.balances[0], Modifier.width(52.dp), true, true) {
                        ownBasketPosition.value = it
                    }
                    // This empty box only measures where the playback button goes, and the button
                    // itself is drawn at the end of this function. Only one branch is composed at
                    // a time, so only one box writes playbackPosition.
                    Box(
                        Modifier.width(64.dp).height(48.dp).onGloballyPositioned {
                            // The root position is made relative to rootOrigin so the offset at
                            // the end of this function lands on this box.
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
                    OwnHandArea(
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
    // The flight target depends on the kind of flight. A dealt card with no recipient goes to the
    // next free table slot, a dealt card with a recipient goes to that player's hand area, and a
    // played card lands on the table card at targetIndex, or else in the slot its family gets
    // after the table layout is updated.
    flyingCards.forEachIndexed { index, spec ->
        val recipient = if (dealing) LocalGameReducer.dealRecipient(game) else null
        val target = if (dealing && recipient == null) {
            cardPositions["slot-${game.table.size}"] ?: tablePosition.value
        } else if (recipient != null) {
            handPositions[recipient] ?: playerPositions[recipient]
        } else {
            game.table.getOrNull(targetIndex)?.let { cardPositions["table-${it.id}"] } ?: run {
                val places = TableLayout.updatePlaces(result?.tableCards ?: (game.table + spec), game.places)
                cardPositions["slot-${places[spec.family]}"] ?: tablePosition.value
            }
        }
        // Cards flying together are fanned out a little so they don't cover each other.
        val spread = Offset(with(density) { (index * 10).dp.toPx() }, 0f)
        val fromHand = !dealing && game.source != CardSource.DECK
        val start = if (fromHand) {
            if (game.activePlayer == 0) {
                // The human's card starts from its own slot in the hand. An opponent's card starts
                // from that seat's hand area.
                cardPositions["hand-${spec.id}"] ?: playerPositions[0]
            } else {
                handPositions[game.activePlayer] ?: playerPositions[game.activePlayer]
            }
        } else {
            deckPosition.value
        }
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
    // The first half of replacementProgress returns the card to the deck and the second half deals
    // its replacement, each rescaled to 0..1. At 0.75 the second flight is at 0.5. From 1 onwards
    // neither flight is drawn.
    initialTripleReplacement.value?.let { replacement ->
        val returnedFrom = cardPositions["table-${replacement.returned.id}"] ?: tablePosition.value
        val replacementTo = cardPositions["table-${replacement.replacement.id}"] ?: tablePosition.value
        // The first half returns the card to the deck, the second half deals its replacement.
        if (replacementProgress < 0.5f) {
            AnimatedCardFlight(
                CardFlight(
                    id = game.serial * 2 + 1,
                    card = replacement.returned,
                    source = PlaySource.HAND,
                    player = 0,
                    tableSize = game.table.size,
                    from = returnedFrom,
                    to = deckPosition.value,
                ),
                rootOrigin.value,
                2f * replacementProgress,
                Modifier.fillMaxSize().zIndex(8f),
            )
        } else if (replacementProgress < 1f) {
            AnimatedCardFlight(
                CardFlight(
                    id = game.serial * 2 + 2,
                    card = replacement.replacement,
                    source = PlaySource.DECK,
                    player = 0,
                    targetIndex = game.table.indexOf(replacement.replacement).coerceAtLeast(0),
                    tableSize = game.table.size,
                    from = deckPosition.value,
                    to = replacementTo,
                ),
                rootOrigin.value,
                2f * (replacementProgress - 0.5f),
                Modifier.fillMaxSize().zIndex(8f),
            )
        }
    }
    if (paymentFrame != null) {
        // paymentRecipient must be set whenever paymentFrame is. Seat 0 is drawn at its basket
        // once that position is known, because the map on the right of + overrides key 0.
        EntryPaymentLayer(
            paymentFrame,
            paymentRecipient!!,
            playerPositions + (ownBasketPosition.value?.let { mapOf(0 to it) } ?: emptyMap()),
            rootOrigin.value,
            Modifier.fillMaxSize(),
        )
    }
    if (game.phase == GamePhase.CAPTURE && result != null) {
        // The landing point falls back from the target table card to the table anchor and then to
        // the root origin, so it is never null.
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
                        // The pending card is shifted 8 by 7 dp off the landing point so it stays
                        // visible on top of the captured card.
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
    // Notices and previews are hidden during settlement and while a card choice is open.
    if (!game.settlement && game.phase != GamePhase.CHOICE) {
        // Titles in panelNoticeTitles are left out of the overlay. The forced reveal is shown only
        // with the skip notice.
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
        inspectPlayer.value?.let { seat ->
            OpponentCardsPreview(
                tablePlayers[seat].name,
                game.captured[seat],
                Modifier.align(Alignment.Center)
                    .width((maxWidth * 0.66f).coerceAtMost(580.dp))
                    .height((maxHeight * 0.65f).coerceAtMost(270.dp)),
            )
        }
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
    // The participation prompt waits until no notices are queued and noticeStartsAt has passed.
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
                // Every seat beyond five has to skip. With 7 seats, 2 skips are left. A null
                // decidedSeats counts as nobody having decided.
                val skipsLeft = (game.seats.size - 5).coerceAtLeast(0)
                val unanswered = game.seats.count { !(game.decidedSeats ?: emptyList()).contains(it) }
                Text("Ещё пропусков: $skipsLeft · не ответили: $unanswered", color = Color.White, fontSize = 12.sp)
                Text("Ваши четыре карты видны внизу", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                // The countdown is not shown for a forced skip or in the tutorial. It turns red at
                // 5 seconds or less.
                if (!game.participationForced && !model.tutorial) {
                    Text(
                        "На решение: ${game.remainingSeconds(model.now)} с · затем выберет бот",
                        color = if (game.remainingSeconds(model.now) <= 5) Color(0xFFFFB4AB) else Color(0xFFF6C453),
                        fontSize = 12.sp,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Button(onClick = { model.participate(true) }, enabled = !game.participationForced) {
                        Text("Играть")
                    }
                    // The tutorial never allows skipping.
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
            model::advanceSettlement,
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
            model::nextRound,
            game.captured,
            game.seats,
            game.entryPayments ?: emptyList(),
            model.tutorial,
        )
    }
    // The playback button is drawn last, at zIndex 10, over the placeholder measured in the own
    // bar.
    playbackPosition.value?.let { position ->
        Box(Modifier.offset { IntOffset(position.x.roundToInt(), position.y.roundToInt()) }.zIndex(10f)) {
            PlaybackButton(game, model::togglePlayback)
        }
    }
}
