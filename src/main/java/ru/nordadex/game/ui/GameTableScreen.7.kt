package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.CardSpec

/**
 * Reports each slot's centre in root coordinates under a flat index. Column by column with two
 * rows, column 2 row 1 gives 5. Row by row with 4 columns, row 1 column 2 gives 6.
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
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        val label = "Кон $round"
        val baseStyle = TextStyle(fontSize = 96.sp, fontWeight = FontWeight.Black)
        // The label is measured once at the 96 sp base size and only re-measured when the round
        // changes. The fitted size below scales that measurement linearly.
        val measured = remember(label, measurer) { measurer.measure(label, baseStyle) }
        val maxTextWidth = with(density) { maxWidth.toPx() * 0.84f }
        val maxTextHeight = with(density) { maxHeight.toPx() * 0.65f }
        // The floor of 1 px keeps an empty or zero-size measurement from dividing by zero.
        val widthScale = maxTextWidth / measured.size.width.coerceAtLeast(1)
        val heightScale = maxTextHeight / measured.size.height.coerceAtLeast(1)
        // Capping the scale at 1 means the text only shrinks, never grows past 96 sp. For example,
        // a 500 px wide box allows 420 px, so an 840 px measurement gives about 48 sp, unless
        // height is tighter.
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

@Composable
fun CapturedTray(
    cards: List<CardSpec>,
    score: Int,
    yagiCount: Int,
    modifier: Modifier = Modifier,
    height: Dp = 100.dp,
    onInspect: (Boolean) -> Unit,
) = Card(
    modifier = holdToInspect(modifier.height(height), onInspect),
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
        // Weight gives the cards all the height left below the header row.
        CapturedCards(cards = cards, compact = false, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}
