package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.LocalGame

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
                Text("Пропускает", color = Color(0xFFF6C453), fontSize = 10.sp, lineHeight = 12.sp)
            }
        }
        if (!compact) {
            Text(
                text = when {
                    // Order matters: a player who left the seats is shown as leaving even if
                    // recorded as decided.
                    index !in game.seats -> "Ухожу"
                    // A null decidedSeats counts as nobody having decided yet.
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
    // Keyed on onPosition so the positioning callback is rebuilt only when the consumer changes.
    // It reports the hand's center in root coordinates.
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
        // At most three card backs are drawn whatever the count, and a negative count draws none.
        val visibleCount = count.coerceIn(0, 3)
        // Cards keep a 0.62 width-to-height ratio. Example: maxWidth 200.dp, maxCardHeight 48.dp
        // gives base 32.dp, clamped to 29.76.dp, so the card is 29.76 by 48.dp. maxCardHeight must
        // be at least about 32.3.dp, or the coerceIn bounds cross and it throws.
        val baseWidth = (maxWidth * 0.16f).coerceIn(20.dp, maxCardHeight * 0.62f)
        val cardHeight = (baseWidth / 0.62f).coerceAtMost(maxCardHeight)
        val cardWidth = cardHeight * 0.62f
        // Splits the width into visibleCount + 1 gaps so the cards sit evenly inside. Example:
        // 200.dp with 3 cards gives step 50.dp and offsets 50, 100 and 150.dp. Steps never go
        // below 16.dp, so cards may overflow narrow boxes.
        val step = (maxWidth / (visibleCount.coerceAtLeast(1) + 1)).coerceAtLeast(16.dp)
        val startX = step

        repeat(visibleCount) { index ->
            FaceDownCard(
                width = cardWidth,
                height = cardHeight,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = startX + step * index),
            )
        }
    }
}
