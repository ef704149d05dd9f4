package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlin.comparisons.minOf
import kotlin.ranges.coerceAtLeast
import ru.nordadex.game.rules.CaptureHints
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GameNotice
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame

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
    // At least four slots are assumed, so a short hand never gets wider cards than a four-card
    // row, and an empty hand never divides by zero.
    val cardsInRow = game.hands[0].size.coerceAtLeast(4)
    val gap = 6.dp
    // For example, maxWidth 360dp with four cards gives (360 - 3 * 6) / 4 = 85.5dp, which the 56dp
    // cap below then reduces.
    val byRowWidth = (maxWidth - gap * (cardsInRow - 1)) / cardsInRow
    // The smallest of three limits wins: the row fit, the height left after the font-scaled name
    // row (times 210/324), and 56dp. The first two never go below 12dp.
    val cardWidth = minOf(
            byRowWidth.coerceAtLeast(12.dp),
            ((maxHeight - 24.dp * LocalDensity.current.fontScale) * 210f / 324f).coerceAtLeast(12.dp),
            56.dp,
        )
    // Alpha 0 hides the seat but keeps it laid out, so the name and card positions are still
    // recorded.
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
            // fill = false lets a long name shrink with an ellipsis so the medal keeps its room.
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
            // This is null when no seat is occupied, so no medal is drawn.
            if (titleHolder == 0) {
                FirstTurnMedal()
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            for (card in game.hands[0]) {
                // The card in flight stays in the row at alpha 0, so its slot and recorded
                // position remain.
                val flyingCard = card == game.pendingCard &&
                    game.phase in setOf(GamePhase.PLAY, GamePhase.CAPTURE)
                HatoCardFace(
                    card = card,
                    modifier = Modifier
                        .width(cardWidth)
                        .onGloballyPositioned {
                            cardPositions["hand-${card.id}"] = it.boundsInRoot().center
                        }
                        .alpha(if (flyingCard) 0f else 1f),
                    enabled = !busy && model.canPlay(card.id),
                    recommended = if (model.tutorial) !busy && model.canPlay(card.id)
                        else CaptureHints.handIds(
                            hand = game.hands[0],
                            table = game.table,
                            allowedTurn = game.humanTurn && game.phase == GamePhase.TURN,
                            now = model.now,
                            turnDeadline = game.turnDeadline,
                        ).contains(card.id),
                    recommendationHint = if (model.tutorial) "Следующий шаг обучения" else "Подходит к семье на столе",
                    tutorial = model.tutorial,
                    onClick = { playCardFromHand(model, card) },
                )
            }
        }
    }
    // The panel is shown only for this seat's notice, and not while the departure animation runs.
    panelNotice?.let { notice ->
        if (notice.player == 0 && !departureMoving) {
            PanelAnnouncement(
                notice = notice,
                game = game,
                modifier = Modifier.fillMaxSize(),
                onDismissPanel = model::dismissPanel,
            )
        }
    }
    // The medal is drawn again above the panel, even during departure.
    if (panelNotice?.player == 0) {
        val medalHolder = (0 until game.participantCount)
            .map { (game.startingPlayer + it) % game.participantCount }
            .firstOrNull { it in game.seats }
        if (medalHolder == 0) {
            FirstTurnMedal(Modifier.align(Alignment.TopEnd).zIndex(2f))
        }
    }
}
