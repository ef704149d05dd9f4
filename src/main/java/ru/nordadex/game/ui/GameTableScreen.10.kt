package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Small gold medal marker with an accessible label for the player who moves first.
@Composable
fun FirstTurnMedal(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .size(22.dp)
            .semantics {
                // Screen readers announce this label for the box; without mergeDescendants, the
                // emoji Text stays a separate semantics node.
                contentDescription = "Первый ход"
            },
        contentAlignment = Alignment.Center
    ) {
        // The box is fixed at 22dp, but the 18sp glyph grows with the system font scale.
        Text(
            text = "🥇",
            fontSize = 18.sp,
            maxLines = 1
        )
    }
}
