package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.collections.chunked
import kotlin.ranges.coerceIn
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementView

private val CardCream = Color(0xFFFFF9EC)

/**
 * Lays entries out as rows of equal-width tiles sized from the available width.
 */
@Composable
private fun BoxWithConstraintsScope.AchievementGridContent(
    entries: List<AchievementView>,
    snapshot: AchievementSnapshot,
    model: OnlineLobbyModel,
    onDetails: (AchievementView) -> Unit,
) {
    // As many 144dp tiles with 8dp gaps as fit the width, kept between 1 and 6.
    val columns = (((maxWidth + 8.dp) / 144.dp).toInt()).coerceIn(1, 6)
    // Width left after the columns - 1 gaps, shared evenly. At 400dp wide: columns = 408 / 144 =
    // 2, so each tile is (400 - 8) / 2 = 196dp.
    val tileWidth = (maxWidth - (8.dp * (columns - 1))) / columns
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The last row may hold fewer tiles; they keep tileWidth instead of stretching. An empty
        // list draws no rows.
        entries.chunked(columns).forEach { rowEntries ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowEntries.forEach { entry ->
                    AchievementCard(
                        entry = entry,
                        snapshot = snapshot,
                        model = model,
                        modifier = Modifier.width(tileWidth),
                        onDetails = { onDetails(entry) },
                    )
                }
            }
        }
    }
}

@Composable
private fun AchievementCard(
    entry: AchievementView,
    snapshot: AchievementSnapshot,
    model: OnlineLobbyModel,
    modifier: Modifier,
    onDetails: () -> Unit,
) {
    // Flat card with no elevation, shadow or border, so only the cream fill sets it apart.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = CardCream,
        contentColor = Color(0xFF26372F),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null,
    ) {
        AchievementCardContent(
            entry = entry,
            onDetails = onDetails,
            snapshot = snapshot,
            model = model,
        )
    }
}
