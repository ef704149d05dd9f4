package ru.nordadex.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import ru.nordadex.game.rules.SettlementSnapshot
import ru.nordadex.game.rules.Yagi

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
        if (canTopUp) {
            TextButton(onClick = onTopUp) { Text("−2 и +50", style = controlTextStyle, maxLines = 1) }
        }
        // The next-round button is hidden once the game has ended, while the exit button is always
        // shown.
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
    // Negative values use the minus sign character rather than a hyphen, and zero shows as "±0".
    return if (delta > 0) "+$delta" else if (delta < 0) "−${kotlin.math.abs(delta)}" else "±0"
}

/** Короткое название яги. */
internal fun shortYagiName(yagi: Yagi): String = when (yagi) {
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
            // A flight whose player has no basket position is skipped, and so is every flight when
            // center is null. Positions are shifted by rootOrigin into the canvas's local
            // coordinates.
            val basket = basketPositions[flight.playerIndex]?.minus(rootOrigin)
            val centerLocal = center?.minus(rootOrigin)
            if (basket != null && centerLocal != null) {
                val start = if (collecting) basket else centerLocal
                val end = if (collecting) centerLocal else basket
                // Linear interpolation along the straight path from start to end. With start (0,
                // 0), end (100, 40) and progress 0.25, the bean is drawn at (25, 10).
                val position = start + (end - start) * flight.progress
                // The rotation pivots on the bean's own position, so it tilts in place instead of
                // swinging around the canvas origin.
                withTransform({ rotate(-18f, position) }) {
                    drawBean(position, Size(9.dp.toPx(), 14.dp.toPx()))
                }
            }
        }
    }
}

/**
 * Size and tilt match the beans drawn in BubyshkaTransferLayer, so still and flying beans look
 * alike.
 */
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
