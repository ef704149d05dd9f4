/*
 * Runs the tutorial: once the view model finishes loading, it starts a medium-difficulty game and
 * shows the shared game table under a header bar with exit and restart buttons. Two dialogs
 * overlay the table, driven by view model fields: one for the current tutorial prompt and one for
 * storage errors. The screen reads all its state from GameViewModel, so it redraws as those fields
 * change.
 */
package ru.nordadex.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.nordadex.game.rules.BotDifficulty
import ru.nordadex.game.rules.HatoDeck

@Composable
fun TutorialScreen(padding: PaddingValues, model: GameViewModel, onExit: () -> Unit) {
    // Keyed on loading, so this runs again when loading flips; a game is started only after
    // loading ends and only if none was restored.
    LaunchedEffect(model.loading) {
        if (!model.loading && model.game == null) model.start(BotDifficulty.MEDIUM)
    }
    BackHandler(enabled = false, onBack = onExit)

    Column(modifier = Modifier.fillMaxSize().padding(padding)) {
        Surface(color = Color(0xFF11392D), contentColor = Color.White) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    if (model.game?.settled == true) "Кон завершён" else "Обучение",
                    modifier = Modifier.weight(1f).padding(vertical = 10.dp),
                )
                TextButton(onClick = onExit) { Text("В меню") }
                // remember(model) keeps one restart lambda for each model instance; replace = true
                // starts a new game even though one already exists.
                val restart = remember(model) { { model.start(BotDifficulty.MEDIUM, replace = true) } }
                // Disabled while loading, so a restart cannot begin during another load.
                TextButton(onClick = restart, enabled = !model.loading) { Text("Заново") }
            }
        }
        // weight(1f) gives the table all height left under the header; the outer padding is
        // already applied, so the table gets empty padding.
        Box(modifier = Modifier.weight(1f)) { GameTableScreen(PaddingValues(), model, onExit) }
    }

    // The dialog shows while tutorialPrompt is non-null. Its empty onDismissRequest means tapping
    // outside does not close it, so it closes only through acknowledgeTutorial or exit.
    model.tutorialPrompt?.let { prompt ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text(prompt.title) },
            text = {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    if (prompt.family || prompt.cards.isNotEmpty()) {
                        Row(
                            modifier = Modifier.padding(bottom = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // When family is set, every deck card with family 10 is shown and
                            // prompt.cards is ignored.
                            val cards = if (prompt.family) HatoDeck.cards.filter { it.family == 10 } else prompt.cards
                            cards.forEach { HatoCardFace(it, Modifier.width(48.dp)) }
                        }
                    }
                    Text(prompt.text)
                }
            },
            confirmButton = { TextButton(onClick = model::acknowledgeTutorial) { Text("Понятно") } },
            dismissButton = { TextButton(onClick = onExit) { Text("Выйти") } },
        )
    }

    // The confirm button restarts the tutorial when no game exists (for example, if the start
    // failed) and otherwise retries storing the current game. Its label follows the same check.
    model.storageError?.let { saveError ->
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Ошибка сохранения") },
            text = { Text(saveError) },
            confirmButton = {
                TextButton(onClick = { if (model.game == null) model.start(BotDifficulty.MEDIUM, replace = true) else model.retryStorage() }) {
                    Text(if (model.game == null) "Начать обучение заново" else "Повторить сохранение")
                }
            },
            dismissButton = { TextButton(onClick = onExit) { Text("В меню") } },
        )
    }
}
