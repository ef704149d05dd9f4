package ru.nordadex.game.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import ru.nordadex.game.R
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementView

@Composable
private fun AchievementDetailsDialogContent(
    short: Boolean,
    entry: AchievementView,
    activeGame: Boolean,
    model: OnlineLobbyModel,
    onDismiss: () -> Unit,
    snapshot: AchievementSnapshot?,
    onClaim: (Int) -> Unit,
) {
    Column(
        modifier = Modifier.padding(if (short) 12.dp else 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        androidx.compose.material3.Text(entry.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // Длинный текст прокручивается внутри этой колонки.
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (short) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // In the short layout the artwork sits beside the text in a fixed 90 dp column
                    // instead of above it.
                    Box(Modifier.width(90.dp), contentAlignment = Alignment.TopStart) {
                        AchievementArtwork(entry.artCardIds, compact = false)
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        androidx.compose.material3.Text(entry.description)
                        AchievementProgress(entry)
                    }
                }
            } else {
                AchievementArtwork(entry.artCardIds, compact = false)
                androidx.compose.material3.Text(entry.description)
                AchievementProgress(entry)
            }
            if (activeGame) {
                androidx.compose.material3.Text(
                    "Награда пойдёт в запас. Баланс за столом не изменится.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            model.achievementError?.let {
                androidx.compose.material3.Text(it, color = MaterialTheme.colorScheme.error)
            }
        }
        // Кнопки лежат вне прокручиваемой части.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                val canClaim = snapshot?.canClaim == true
                // The button is off when there is no snapshot, when the snapshot forbids claiming,
                // or while a claim is in progress, so a second tap cannot send a second claim.
                AchievementReward(entry, canClaim = canClaim && !model.achievementBusy, onClaim = onClaim)
            }
            TextButton(onClick = onDismiss, modifier = Modifier.heightIn(min = 48.dp)) {
                androidx.compose.material3.Text(stringResource(R.string.action_close))
            }
        }
    }
}

@Composable
private fun AchievementProgress(entry: AchievementView) {
    // Achievements with no target get no counter or bar at all.
    if (entry.progressTarget == null) return
    // The ratio is clamped to 0..1 so overshoot still draws a full bar, while the text above keeps
    // the raw numbers: 3 of 5 gives 0.6, and 7 of 5 shows "7/5" with the bar at 1.
    val progress = (entry.progressValue / entry.progressTarget).coerceIn(0f, 1f)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        androidx.compose.material3.Text("${entry.progressValue}/${entry.progressTarget}")
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth().height(8.dp))
    }
}

@Composable
private fun AchievementReward(
    entry: AchievementView,
    canClaim: Boolean,
    onClaim: (Int) -> Unit,
) {
    Button(
        onClick = {
            onClaim(entry.rewardStickers)
        },
        enabled = canClaim,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFFFC400),
            contentColor = Color.Black,
            disabledContainerColor = Color(0xFFE6E6E6),
            disabledContentColor = Color.DarkGray,
        ),
        border = BorderStroke(1.dp, Color.Black),
        shape = RoundedCornerShape(0.dp),
        modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 48.dp),
    ) {
        AchievementDialogSticker()
        Spacer(Modifier.width(12.dp))
        // A claimed entry always reads as received, whatever canClaim says, because it is checked
        // first.
        val action = when {
            entry.claimed -> stringResource(R.string.achievements_received)
            canClaim -> stringResource(R.string.achievements_claim)
            else -> stringResource(R.string.achievements_not_ready)
        }
        Text(AchievementRewardFormat.label(entry.rewardStickers, action))
    }
}

@Composable
private fun AchievementDialogSticker() {
    Canvas(Modifier.size(22.dp)) {
        val star = Path().apply {
            val c = size.width / 2f
            // Ten vertices alternate between the outer radius c and the inner radius 0.42·c, 36°
            // apart, starting straight up at -90°. That gives a five-pointed star.
            repeat(10) { i ->
                val angle = -PI / 2 + i * PI / 5
                val radius = if (i % 2 == 0) c else c * .42f
                // The centre uses the width for both axes, so this relies on the square canvas set
                // by size(22.dp).
                val x = c + radius * cos(angle).toFloat()
                val y = c + radius * sin(angle).toFloat()
                if (i == 0) moveTo(x, y) else lineTo(x, y)
            }
            close()
        }
        drawPath(star, Color(0xFFFFC400))
        // The outline is drawn after the fill so it sits on top of it.
        drawPath(star, Color.Black, style = Stroke(1.6f))
    }
}
