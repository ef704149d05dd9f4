package ru.nordadex.game.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterHorizontally
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.protocol.AchievementClaim
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementView

private val Gold = Color(0xFFE7BD75)

/**
 * A null snapshot gives an empty list under every filter.
 */
private fun filteredAchievements(snapshot: AchievementSnapshot?, filter: AchievementFilter): List<AchievementView> {
    val entries = snapshot?.entries ?: emptyList()
    return when (filter) {
        AchievementFilter.ALL -> entries
        // An achievement is claimable when one of its tiers is reached but not yet claimed.
        AchievementFilter.CLAIMABLE -> entries.filter { view ->
            view.tiers.any { view.progress >= it.target && !it.claimed }
        }
        AchievementFilter.ORDINARY -> entries.filter { !it.special }
        AchievementFilter.SPECIAL -> entries.filter { it.special }
    }
}

/**
 * Same tier rule as the CLAIMABLE filter; keep both in step so the chip and the filter agree.
 */
private fun AchievementView.claimable(snapshot: AchievementSnapshot?): Boolean {
    return tiers.any { progress >= it.target && !it.claimed }
}

private fun emptyMessage(filter: AchievementFilter): String = when (filter) {
    AchievementFilter.ALL -> "Достижения появятся после загрузки каталога."
    AchievementFilter.CLAIMABLE -> "Пока нет наград, которые можно получить."
    AchievementFilter.ORDINARY -> "Обычных достижений пока нет."
    AchievementFilter.SPECIAL -> "Особых достижений пока нет."
}

@Composable
private fun AchievementGrid(
    entries: List<AchievementView>,
    snapshot: AchievementSnapshot?,
    model: OnlineLobbyModel,
    onDetails: (AchievementView) -> Unit,
) {
    // Draws nothing for an empty list rather than a zero-height grid.
    if (entries.isEmpty()) return
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Three columns only when wider than 600dp, otherwise two.
        val columns = if (maxWidth > 600.dp) 3 else 2
        // Sized up front because scrolling is off, so the grid must be tall enough to show every
        // row: rows are rounded up and given 136dp each, e.g. 5 entries in 2 columns make 3 rows,
        // 408dp.
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            modifier = Modifier
                .fillMaxWidth()
                .height((((entries.size + columns - 1) / columns) * 136).dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            userScrollEnabled = false,
        ) {
            // Keys are achievement ids, so ids must be unique within entries; Compose lazy grids
            // reject duplicate keys.
            items(entries, key = { it.id }) { achievement ->
                AchievementListItem(
                    achievement = achievement,
                    snapshot = snapshot,
                    model = model,
                    onDetails = onDetails,
                )
            }
        }
    }
}

@Composable
private fun AchievementListItem(
    achievement: AchievementView,
    snapshot: AchievementSnapshot?,
    model: OnlineLobbyModel,
    onDetails: (AchievementView) -> Unit,
) {
    Card(
        onClick = { onDetails(achievement) },
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Panel),
        border = BorderStroke(1.dp, Line),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // Weight without fill lets a long title shrink and ellipsize so the chip beside it
                // keeps its room.
                Text(
                    text = achievement.title,
                    color = Teal,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (achievement.claimable(snapshot)) {
                    // Shows the current tier as "T<n>", or a check mark when there is no current
                    // tier.
                    StateChip(achievement.currentTier(snapshot)?.let { "T$it" } ?: "✓")
                }
            }
            // Falls back to a generic line by kind when there is no description.
            Text(
                text = achievement.description ?: if (achievement.special) "Особое достижение" else "Обычное достижение",
                color = Muted,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = achievement.currentProgressText(snapshot),
                color = Ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            LinearProgressIndicator(
                progress = { achievement.progressFraction(snapshot) },
                modifier = Modifier.fillMaxWidth(),
                color = Teal.takeIf { achievement.claimable(snapshot) } ?: Gold,
            )
            Text(
                text = achievement.rewardTotal(snapshot)?.let { "+$it ✨" } ?: "Без награды",
                color = Muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The claim button appears only when a tier is returned here, and the claim goes
            // through the model's achievement load.
            achievement.claimableTier3(snapshot)?.let { tier ->
                MenuButton(
                    text = "Получить Т$tier",
                    onClick = { model.loadAchievements(AchievementClaim(achievement.id, tier)) },
                    primary = true,
                    modifier = Modifier.align(CenterHorizontally),
                )
            }
        }
    }
}

enum class AchievementFilter {
    ALL,
    CLAIMABLE,
    ORDINARY,
    SPECIAL,
}
