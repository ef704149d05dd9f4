package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementView

/** Содержимое карточки ачивы: иконка → название → уровни прогресса → награда. */
@Composable internal fun AchievementCardContent(
    entry: AchievementView,
    snapshot: AchievementSnapshot,
    model: OnlineLobbyModel,
    onDetails: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Арт + название — единая кликабельная область, открывающая описание.
        // Прогресс — отдельной строкой.
        Surface(
            onClick = onDetails,
            modifier = Modifier.fillMaxWidth().semantics {
                // Screen readers get one label for the whole clickable area that holds the art and
                // the title.
                contentDescription = "Описание: ${entry.title}"
            },
            color = Color.Transparent,
            contentColor = Color(0xFF26372F),
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The art slot has a fixed 60dp height, whatever the artwork draws.
                Box(
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    AchievementArtwork(entry.artCardIds, compact = true)
                }
                // The title takes at least 40dp and grows for longer titles.
                Box(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        entry.title,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
        AchievementProgress(entry)
        // The claim button is enabled only while the snapshot allows a claim and
        // model.achievementBusy is false, so no second claim can start while the model is busy.
        AchievementReward(
            entry = entry,
            canClaim = snapshot.canClaim && !model.achievementBusy,
            onClaim = remember(model, entry) {
                { tier -> model.claimAchievement(entry.assetId, tier) }
            },
        )
    }
}
