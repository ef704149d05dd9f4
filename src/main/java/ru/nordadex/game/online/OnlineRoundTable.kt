package ru.nordadex.game.online

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.protocol.CommandBody
import ru.nordadex.game.protocol.DecisionKind
import ru.nordadex.game.protocol.GameVisualState
import ru.nordadex.game.protocol.PlayerSnapshot
import ru.nordadex.game.protocol.PresentationFrame
import ru.nordadex.game.protocol.PublicPlayerState
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.HatoDeck
import ru.nordadex.game.ui.BubyshkaBalance
import ru.nordadex.game.ui.CardBack
import ru.nordadex.game.ui.ComicChatBubble
import ru.nordadex.game.ui.HatoCardFace
import ru.nordadex.game.ui.QuickChatButton
import ru.nordadex.game.ui.TableSurface

private val cardsById = HatoDeck.cards.associateBy(CardSpec::id)

/**
 * The online table of one snapshot: the seats round an ellipse with their chat bubbles and
 * announcements, the table and deck, the own hand, the decision buttons with their timer and the
 * table's controls. An observer sees the same table without a hand, decisions or chat.
 */
@Composable
internal fun OnlineRoundTable(
    view: PlayerSnapshot,
    visual: GameVisualState,
    now: Long,
    model: OnlineLobbyModel,
    frame: PresentationFrame?,
    onRoom: () -> Unit = {},
    onLeave: () -> Unit = {},
    onResults: () -> Unit = {},
    onTopUp: () -> Unit = {},
    yagiNotice: PresentationFrame? = null,
    initialTripleReplacement: OnlineInitialTripleReplacement? = null,
    onAchievements: () -> Unit = {},
    observer: Boolean = false,
) {
    val decision = if (observer) null else ownDecision(view, now)
    val seats = if (observer) view.playersFromStarting() else view.playersFromSelf()
    val active = view.players.firstOrNull { it.player.playerId == view.activePlayerId }
    val topUps = remember(view.sessionId) { OnlineTopUpNotices() }
    LaunchedEffect(model.presentation) { model.presentation?.let(topUps::ingest) }
    // The own hand shrinks away once the player sits this round out or leaves the table.
    val shrinkStarted = remember(view.sessionId) { mutableStateOf(false) }
    val self = view.players.firstOrNull { it.player.playerId == view.selfPlayerId }
    LaunchedEffect(self?.playingRound, view.selfPlayerId in view.leavingPlayerIds) {
        if (!observer && (self?.playingRound == false || view.selfPlayerId in view.leavingPlayerIds)) markShrinkStarted(shrinkStarted)
    }
    // The announcement shown on a seat: a yagi call, else the current notice while it lasts.
    val notice = yagiNotice?.takeIf { it.snapshot.sessionId == view.sessionId }
        ?: PresentationFrame(view, visual).takeIf { visual.notice != null && now in visual.noticeStartsAt until visual.noticeDeadline }
    val chats = if (observer) emptyList() else model.visibleChats(view.sessionId)
    val actionText = when {
        decision?.kind == DecisionKind.PARTICIPATION -> "Сыграть этот кон?"
        decision?.kind == DecisionKind.PLAY_CARD -> "Ваш ход\nВыберите карту"
        decision?.kind == DecisionKind.CHOOSE_CAPTURE -> "Выберите захват"
        view.phase == GamePhase.ORDER -> "Определяем первый ход"
        view.phase in setOf(GamePhase.DEAL, GamePhase.TABLE_DEAL, GamePhase.REVEAL) -> "Раздаём карты"
        else -> "${active?.player?.name ?: ""} ходит"
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val tableWidth = maxWidth * 0.5f
        val tableHeight = maxHeight * 0.5f
        // Captured cards leave the table while their capture plays; a replacing card waits for its flight.
        val hidden = frame?.visual?.captureCardIds.orEmpty().toSet() + listOfNotNull(initialTripleReplacement?.replacement?.id)
        TableSurface(
            cards = view.table.mapNotNull { it.cardId?.let(cardsById::getValue) },
            cardsLeft = view.deckCount,
            secondsLeft = remainingSeconds(view, now),
            humanTurn = decision != null,
            revealedCount = visual.revealed,
            hiddenIds = hidden,
            initialTriples = emptySet(),
            places = emptyMap(),
            round = view.round,
            actionText = actionText,
            flipProgress = null,
            onCardPosition = { _, _ -> },
            onDeckPosition = {},
            onSlotPosition = { _, _ -> },
            modifier = Modifier.align(Alignment.Center).offset(y = (-20).dp).size(tableWidth, tableHeight),
            publicSlots = (0 until 12).map { slot -> view.table.filter { it.place == slot }.map { it.cardId?.let(cardsById::getValue) } },
            highlightedIds = view.ownCaptureChoiceIds.toSet().takeIf { decision?.kind == DecisionKind.CHOOSE_CAPTURE }.orEmpty(),
            onChoose = { card: CardSpec -> model.actGame(CommandBody.ChooseCapture(card.id)) }.takeIf { decision?.kind == DecisionKind.CHOOSE_CAPTURE },
        )
        seats.forEachIndexed { index, player ->
            if (index == 0 && !observer) return@forEachIndexed
            val (x, y) = onlineSeatAnchor(index, seats.size)
            Box(
                Modifier.offset(maxWidth * x - 60.dp, maxHeight * y.coerceIn(0.1f, 0.8f) - 34.dp)
                    .size(120.dp, 68.dp),
            ) {
                OnlineSeat(player, view, Modifier.fillMaxSize())
                notice?.takeIf { it.visual.notice?.playerId == player.player.playerId }?.let {
                    OnlinePanelAnnouncement(requireNotNull(it.visual.notice), it.snapshot, Modifier.fillMaxSize(), compact = true)
                }
                chats.firstOrNull { it.playerId == player.player.playerId }?.let { bubble ->
                    ComicChatBubble(bubble.phrase.text, player.player.name, tailUp = true, Modifier.align(Alignment.BottomCenter).offset(y = 44.dp))
                }
            }
        }
        view.publicPlayedCardId?.let { cardsById[it] }?.let {
            HatoCardFace(it, Modifier.align(Alignment.TopCenter).padding(top = 4.dp).width(40.dp))
        }
        if (view.phase == GamePhase.ORDER) OrderCards(view, Modifier.align(Alignment.Center))
        Row(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!observer && !shrinkStarted.value) {
                view.ownHandCardIds.mapNotNull(cardsById::get).forEach { card ->
                    HatoCardFace(
                        card,
                        Modifier.width(48.dp),
                        enabled = decision?.kind == DecisionKind.PLAY_CARD && !model.busy,
                        onClick = { model.actGame(CommandBody.PlayCard(card.id)) },
                    )
                }
                self?.let { BubyshkaBalance(it.balance, compact = false) }
                chats.firstOrNull { it.playerId == view.selfPlayerId }?.let { ComicChatBubble(it.phrase.text, self?.player?.name.orEmpty(), tailUp = false) }
            }
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                if (decision?.kind == DecisionKind.PARTICIPATION) {
                    Text("На решение: ${remainingSeconds(view, now)} с", color = Color(0xFFF6C453))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { model.actGame(CommandBody.Participate(true)) }, enabled = !model.busy) { Text("Играть") }
                        TextButton(onClick = { model.actGame(CommandBody.Participate(false)) }, enabled = !model.busy) { Text("Пропустить") }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (observer) {
                        TextButton(onClick = onLeave) { Text("Покинуть", color = Color.White) }
                    } else {
                        QuickChatButton(model.chatReady(), quickChatSender(model))
                        if (model.lastSettlement != null) TextButton(onClick = onResults) { Text("Итоги", color = Color.White) }
                        TextButton(onClick = onTopUp) { Text("Пополнить", color = Color.White) }
                        TextButton(
                            onClick = { model.actGame(CommandBody.ProposeReseat) },
                            enabled = !model.busy && view.reseatRequestedAt == null && view.reseatBallot == null,
                        ) { Text("Пересесть", color = Color.White) }
                        TextButton(onClick = onAchievements) { Text("Достижения", color = Color.White) }
                        TextButton(onClick = onRoom) { Text("Комната", color = Color.White) }
                        TextButton(onClick = onLeave) { Text("Выйти", color = Color.White) }
                    }
                }
            }
        }
        topUps.visible(now)?.let {
            Surface(Modifier.align(Alignment.TopCenter).padding(top = 40.dp), shape = RoundedCornerShape(8.dp), color = Color(0xFF102F26)) {
                Text(it, color = Color(0xFFF6C453), modifier = Modifier.padding(8.dp))
            }
        }
    }
}

@Composable
private fun OnlineSeat(player: PublicPlayerState, view: PlayerSnapshot, modifier: Modifier) {
    val active = player.player.playerId == view.activePlayerId
    Card(
        modifier.border(if (active) 2.dp else 1.dp, Color(if (active) 0xFFF6C453 else 0xFFBAA77B), RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xEE102F26)),
    ) {
        Column(Modifier.padding(4.dp)) {
            Text(player.player.name, color = Color.White, fontSize = 12.sp, maxLines = 1)
            BubyshkaBalance(player.balance, compact = true)
            val points = player.capturedCardIds.sumOf { cardsById.getValue(it).points }
            Text(
                when {
                    player.player.playerId in view.leavingPlayerIds -> "уходит"
                    player.player.playerId in view.disconnectedPlayerIds -> "нет связи"
                    !player.playingRound -> "пропускает"
                    else -> "карт: ${player.handCount} · $points оч."
                },
                color = Color(0xFFF6C453), fontSize = 10.sp, maxLines = 1,
            )
        }
    }
}

@Composable
private fun OrderCards(view: PlayerSnapshot, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        view.orderCards.forEach { order ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(view.players.firstOrNull { it.player.playerId == order.playerId }?.player?.name.orEmpty(), color = Color.White)
                order.cardId?.let(cardsById::get)?.let { HatoCardFace(it, Modifier.width(44.dp)) } ?: CardBack(Modifier.width(44.dp))
            }
        }
    }
}
