package ru.nordadex.game.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.nordadex.game.rules.CardSource
import ru.nordadex.game.rules.GameNotice
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame

/**
 * List order matches seat index: SeatBadge reads tablePlayers[index], so index must stay below the
 * list size.
 */
private val tablePlayers = listOf(
    TablePlayer("Ты", 4290244264L),
    TablePlayer("Стасик", 4288679146L),
    TablePlayer("Мурлифик", 4287201944L),
    TablePlayer("Сашок", 4288470199L)
)

private val HandCardWidth = 56.dp

private data class TablePlayer(
    val name: String,
    val scoreTint: Long,
)

private enum class TableFacingEdge { BOTTOM, LEFT, RIGHT }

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
        // Example: five cards in hand with one pending from hand during PLAY gives a count of 4.
        val handCount = game.hands[index].size - heldOut
        // Unseated players show only a bordered card with their hand count instead of the full
        // badge.
        if (index in game.seats) {
            val captured = game.captured[index]
            PlayerBadge(
                player = tablePlayers[index],
                handCount = handCount,
                captured = captured,
                balance = game.balances[index],
                active = game.activePlayer == index,
                combinationCount = capturedCombinationNames(captured).size,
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
        // The "Ухожу" notice is hidden while moving is true; any other notice always shows over
        // the panel.
        if (announcement != null && (announcement.title != "Ухожу" || !moving)) {
            PanelAnnouncement(announcement, game, Modifier.fillMaxSize(), onDismiss)
        }
        // firstTurn is null when no participant is seated, so no medal is drawn. The medal appears
        // only while an announcement is shown.
        if (firstTurn != null && index == firstTurn && announcement != null) {
            FirstTurnMedal(
                Modifier
                    .align(
                        when (facing) {
                            // The medal sits on the panel edge named by facing.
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
