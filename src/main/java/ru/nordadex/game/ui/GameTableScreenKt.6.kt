package ru.nordadex.game.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.nordadex.game.rules.CardSpec

@Composable
private fun CapturedCardRow(
    cards: List<CardSpec>,
    compact: Boolean,
    rowState: LazyListState,
    label: String,
    maxCardHeight: Int,
    showPoints: Boolean = true,
    overlapCards: Boolean = true
) {
    BoxWithConstraints {
        // Height is capped at both the available height and maxCardHeight.
        val cardHeight = maxHeight.coerceAtMost(maxCardHeight.dp)
        // Cards keep a 210:324 width-to-height ratio.
        val cardWidth = cardHeight * 210f / 324f
        // Horizontal step between cards in a stack: half a card width when overlapping, otherwise
        // a full width plus a 6dp gap.
        val overlap = if (overlapCards) cardWidth / 2 else cardWidth + 6.dp
        Row(modifier = Modifier.fillMaxWidth().height(cardHeight), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            LazyRow(modifier = Modifier.weight(1f).fillMaxSize(), state = rowState, horizontalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Grouping yields one stack per family, and the sorted map fixes the stack order
                // by family key.
                val families = cards.groupBy { it.family }.toSortedMap()
                // Families are unique after grouping, so the label-prefixed keys never collide
                // within this row.
                items(families.entries.toList(), key = { "$label-${it.key}" }) { (_, entries) ->
                    val count = entries.size
                    // With a 108dp height, the card is 70dp wide; three overlapped cards take 70 +
                    // 35 × 2 = 140dp.
                    val totalWidth = if (count == 1) cardWidth else cardWidth + overlap * (count - 1)
                    Box(Modifier.width(totalWidth).height(cardHeight)) {
                        // Later cards get a higher zIndex, so each one is drawn over the one
                        // before it.
                        entries.forEachIndexed { index, card ->
                            val offset = overlap * index
                            // Only the card equal to the stack's last entry shows the points,
                            // which are the sum over the whole family.
                            SmallPlayingCard(card, if (showPoints && card == entries.last()) entries.sumOf { capturePoints(it) } else null, Modifier.align(Alignment.CenterStart).offset(x = offset).zIndex(index.toFloat()))
                        }
                    }
                }
            }
        }
        // The hint depends only on the card count, not on whether the row actually scrolls.
        if (cards.size > 4) Text("\u203a", modifier = Modifier.align(Alignment.CenterEnd), color = Color(0xFFF6C453), fontWeight = FontWeight.Bold)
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
    // pointerInput(Unit) is never restarted, so the latest callback must be read through this
    // state.
    val currentInspect by rememberUpdatedState(onInspect)
    Card(
        modifier = modifier.pointerInput(Unit) {
            // Fires on touch-down with true; nothing here reports false.
            detectTapGestures(onPress = { currentInspect(true) })
        }.border(if (active) 2.dp else 1.dp, Color(if (active) 0xFFF6C453 else 0xFFBAA77B), RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xEE102F26))
    ) {
        Text(
            player.name,
            modifier = Modifier.padding(horizontal = if (facing == TableFacingEdge.BOTTOM) 8.dp else 6.dp),
            color = Color.White,
            fontWeight = if (firstTurn) FontWeight.Bold else FontWeight.Normal
        )
        Text("$balance", modifier = Modifier.padding(horizontal = 8.dp), color = Color(0xFFF6C453))
        // Reports the hand area's centre in root coordinates after every layout pass.
        Box(
            Modifier
                .height(closedHandHeight)
                .padding(horizontal = 8.dp)
                .onGloballyPositioned { onHandPosition(it.boundsInRoot().center) }
        ) {
            Text("$handCount", color = Color.White)
        }
        Text(
            "${cards.size} / $yagiCount",
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .onGloballyPositioned { onCapturedPosition(it.boundsInRoot().center) },
            color = Color.White
        )
    }
}
