package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.CardSpec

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
    // Left badges align the header to the start; bottom and right badges align it to the end.
    val horizontalTextAlignment = when (facing) {
        TableFacingEdge.BOTTOM -> Alignment.End
        TableFacingEdge.RIGHT -> Alignment.End
        TableFacingEdge.LEFT -> Alignment.Start
    }
    Column(
        modifier = cutoutAwarePanel(Modifier.fillMaxSize().padding(5.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp, horizontalTextAlignment),
            verticalAlignment = Alignment.CenterVertically
        ) {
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
                Text(
                    "${cards.sumOf { it.points }} оч.\n${cards.size} карт",
                    color = Color(0xFFFFF1D4),
                    fontSize = 10.sp,
                    lineHeight = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The callback is remembered per onCapturedPosition, so recompositions reuse the
                // same positioning lambda unless the callback itself changes. It reports the
                // pile's centre in root coordinates.
                val captureMeasured = remember(onCapturedPosition) {
                    { coordinates: LayoutCoordinates ->
                        val bounds = coordinates.boundsInRoot()
                        onCapturedPosition(bounds.center)
                    }
                }
                CapturedCards(cards, compact = true, modifier = Modifier.weight(1f).fillMaxWidth().onGloballyPositioned(captureMeasured))
            }
            Column(
                modifier = Modifier.width(closedHandHeight + 8.dp).fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The hand takes all the height the yagi mark leaves free below it.
                HiddenHand(count = handCount, modifier = Modifier.fillMaxWidth().weight(1f), onPosition = onHandPosition, maxCardHeight = closedHandHeight)
                YagiMark(yagiCount)
            }
        }
    }
}
