package ru.nordadex.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.nordadex.game.protocol.AchievementView

private val Gold = Color(0xFFE7BD75)

@Composable
private fun AchievementProgress(entry: AchievementView) {
    // Show progress towards the first unclaimed tier, or the last tier once all are claimed
    val tier = entry.tiers.firstOrNull { !it.claimed } ?: entry.tiers.lastOrNull()
    // With no tiers, the target falls back to 1 so the bar fraction below never divides by zero.
    val target = tier?.target ?: 1
    // Capping keeps the bar fraction at most 1 and the label at most the target. For example,
    // progress 150 with target 100 shows "100 / 100" and fills the full width.
    val value = entry.progress.coerceAtMost(target.toLong())
    Box(
        modifier = Modifier.fillMaxWidth().height(24.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFDED7C8)),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.align(Alignment.CenterStart).fillMaxWidth(value.toFloat() / target.toFloat()).height(24.dp).background(Gold))
        Text("$value / $target", color = Color(0xFF26372F), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun AchievementReward(entry: AchievementView, canClaim: Boolean, onClaim: (Int) -> Unit) {
    val tier = entry.tiers.firstOrNull { !it.claimed }
    val ready = tier != null && entry.progress >= tier.target
    // The click passes the tier's target, not its reward, to onClaim. The button is enabled only
    // when an unclaimed tier's target is reached and canClaim is true.
    Button(
        onClick = { if (tier != null) onClaim(tier.target) },
        enabled = ready && canClaim,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics {
            contentDescription = tier?.let { "${if (ready) "Забрать" else "Награда"} ${it.reward} бубышек" } ?: "Награды получены"
        },
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Gold,
            contentColor = Color(0xFF26372F),
            disabledContainerColor = Color(0xFFDED7C8),
            disabledContentColor = Color(0xFF596052),
        ),
        contentPadding = PaddingValues(horizontal = 4.dp),
    ) {
        // A null tier means every tier is claimed, or there are none, so no reward amount is
        // shown.
        if (tier == null) {
            Text("Получено", style = MaterialTheme.typography.labelLarge)
        } else {
            Text(
                text = if (ready) "Забрать ${tier.reward}" else tier.reward.toString(),
                style = MaterialTheme.typography.labelLarge,
            )
            BeanIcon(Modifier.padding(start = 4.dp).size(18.dp))
        }
    }
}
