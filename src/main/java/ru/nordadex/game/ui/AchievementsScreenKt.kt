package ru.nordadex.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.protocol.AchievementView

internal val Cream = Color(0xFFFFF1D4)

private val Gold = Color(0xFFE7BD75)

private val CardCream = Color(0xFFFFF9EC)

@Composable
fun AchievementsScreen(
    padding: PaddingValues,
    model: OnlineLobbyModel,
    onOnline: () -> Unit,
    activeGame: Boolean,
    onBack: () -> Unit,
) {
    // Stored as an index into AchievementFilter.entries so rememberSaveable can keep it across
    // recreation; 0 is the first entry, and the index must stay within the entries range.
    var selectedFilter by rememberSaveable { mutableIntStateOf(0) }
    // Kept with plain remember, so an open details dialog does not survive recreation.
    var selectedAchievement by remember { mutableStateOf<AchievementView?>(null) }
    BackHandler(onBack = onBack)
    val achievements = model.achievements
    val filter = AchievementFilter.entries[selectedFilter]
    val filteredEntries = filteredAchievements(achievements, filter)
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(10.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = Color(0xE6142922),
        contentColor = Cream,
    ) {
        AchievementsScreenContent(
            onBack = onBack,
            model = model,
            achievements = achievements,
            filteredEntries = filteredEntries,
            onOnline = onOnline,
            selectedFilterState = { selectedFilter },
            onFilterSelected = { filter -> selectedFilter = filter },
            selectedAchievementState = { selectedAchievement },
            onAchievementSelected = { achievement -> selectedAchievement = achievement },
        )
    }

    selectedAchievement?.let { entry ->
        // Prefer the current copy of the selected entry from the latest snapshot.
        val details = achievements?.entries?.find { it.id == entry.id } ?: entry
        AchievementDetailsDialog(
            achievement = details,
            achievements = achievements,
            activeGame = activeGame,
            model = model,
            onDismiss = { selectedAchievement = null },
            onSelect = { target ->
                selectAchievementTarget(model, details, target)
            },
        )
    }
}
