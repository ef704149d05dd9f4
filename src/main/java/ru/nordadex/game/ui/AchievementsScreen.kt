package ru.nordadex.game.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.online.RoomBackButton
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementView

private val Cream = Color(0xFFFFF1D4)
private val CardCream = Color(0xFFFFF9EC)
private val Gold = Color(0xFFE7BD75)

// Body of the achievements screen: title row, filter row, profile prompt,
// loading and empty states, achievement sections, error and refresh controls.
@Composable
private fun AchievementsScreenContent(
    onBack: () -> Unit,
    model: OnlineLobbyModel,
    snapshot: AchievementSnapshot?,
    entries: List<AchievementView>,
    onOnline: () -> Unit,
    selectedFilter: MutableIntState,
    selectedAchievement: MutableState<AchievementView?>,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RoomBackButton(onBack = onBack)
            Text("Достижения", color = Cream, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        }

        // weight(1f) gives the scrolling column only the height left under the title row, so the
        // back button and title stay fixed while the content scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Without a profile, only the sign-in prompt is shown: no filters, entries, error card
            // or refresh button.
            if (!model.hasProfile) {
                Surface(Modifier.fillMaxWidth(), RoundedCornerShape(20.dp), CardCream, Color(0xFF26372F)) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Войдите в онлайн", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                        Text("Достижения сохраняются в онлайн-профиле. Он появится после входа в онлайн.")
                        Button(onClick = onOnline, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) {
                            Text("Онлайн")
                        }
                    }
                }
            } else {
                Row(
                    Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The selection is stored as an index, so selectedFilter must hold a valid
                    // position in AchievementFilter.entries; the empty-state lookup below indexes
                    // the list with it directly.
                    AchievementFilter.entries.forEachIndexed { index, filter ->
                        if (selectedFilter.intValue == index) {
                            // Tapping the already selected filter writes the same index again,
                            // which changes nothing.
                            Button(
                                onClick = { selectedFilter.intValue = index },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Gold,
                                    contentColor = Color(0xFF253428),
                                ),
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) { Text(filter.label) }
                        } else {
                            TextButton(
                                onClick = { selectedFilter.intValue = index },
                                modifier = Modifier.heightIn(min = 48.dp),
                            ) { Text(filter.label, color = Cream) }
                        }
                    }
                }

                // The spinner appears only on the first load. Once a snapshot exists, a reload
                // keeps the old entries on screen and shows the "Обновляем…" line instead.
                if (model.achievementBusy && snapshot == null) {
                    Box(Modifier.fillMaxWidth().padding(28.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Gold)
                    }
                } else if (snapshot == null) {
                    Text("Достижения ещё не загружены.", color = Cream)
                } else if (entries.isEmpty()) {
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(16.dp), CardCream, Color(0xFF26372F)) {
                        Text(
                            emptyMessage(AchievementFilter.entries[selectedFilter.intValue]),
                            modifier = Modifier.padding(18.dp),
                        )
                    }
                } else {
                    // With no keys, this lambda is created once and reused across recompositions.
                    // It only writes into the MutableState it captured, so a stale capture cannot
                    // occur while that state object stays the same.
                    val selectFullAchievement = remember {
                        { view: AchievementView -> selectedAchievement.value = view }
                    }
                    // Special entries are kept out of the grid and drawn once, in the bordered
                    // section below. filter keeps their original order.
                    val visibleEntries = entries.filter { !it.special }
                    AchievementGrid(
                        entries = visibleEntries,
                        snapshot = snapshot,
                        model = model,
                        onDetails = selectFullAchievement,
                    )
                    // The bordered section is omitted entirely when the current filter leaves no
                    // special entries.
                    entries.filter { it.special }.takeIf { it.isNotEmpty() }?.let { specialAchievements ->
                        Surface(
                            Modifier.fillMaxWidth(),
                            RoundedCornerShape(22.dp),
                            Color.Transparent,
                            border = BorderStroke(1.dp, Gold),
                        ) {
                            SpecialAchievements(
                                entries = specialAchievements,
                                snapshot = snapshot,
                                model = model,
                                selectedAchievement = selectedAchievement,
                            )
                        }
                    }
                }

                // The error card sits below whatever content is shown, so an error from a reload
                // does not hide entries that are already loaded.
                model.achievementError?.let { error ->
                    Surface(Modifier.fillMaxWidth(), RoundedCornerShape(14.dp), CardCream, Color(0xFF26372F)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(error)
                            // Retry is disabled while a load is running, so a second request
                            // cannot start on top of it.
                            Button(
                                onClick = remember(model) { { model.loadAchievements() } },
                                enabled = !model.achievementBusy,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            ) { Text("Повторить") }
                        }
                    }
                }
                // This text shows only during a reload of existing data. The first load is covered
                // by the spinner above.
                if (model.achievementBusy && snapshot != null) Text("Обновляем…", color = Cream)
                // The refresh button is always present for a signed-in profile, even when there is
                // no error, and shares the busy guard with the retry button.
                TextButton(
                    onClick = remember(model) { { model.loadAchievements() } },
                    enabled = !model.achievementBusy,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                ) { Text("Обновить достижения") }
            }
        }
    }

}
