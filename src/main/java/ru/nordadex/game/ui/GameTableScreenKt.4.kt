package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.CardSpec

// Body of the captured-cards dialog: header with the total points, then scoring and zero-point cards.
@Composable
private fun CapturedCardsDialogContent(
    cards: List<CardSpec>,
    name: String,
    onDismiss: () -> Unit,
) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Takes 80% of the available width, never above 640dp: a 400dp-wide screen gives 320dp, a
        // 1000dp one gives 640dp.
        val popupWidth = (maxWidth * 0.80f).coerceAtMost(640.dp)
        // Takes 76% of the height, capped at 300dp, so the two weighted rows below split a bounded
        // space.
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
                    // The total sums every card, including the zero-point ones.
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

                // An empty list adds this notice but still draws both section labels and both
                // (empty) rows.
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
                // Only cards with points above zero go here; the row below takes exactly zero, so
                // no card appears in both.
                val scoringCards = cards.filter { it.points > 0 }
                // weight(1f) on both rows gives each an equal share of the height left after the
                // header and labels.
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
