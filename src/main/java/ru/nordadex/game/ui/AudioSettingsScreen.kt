/*
 * Compose UI for switching game sound effects, background music and vibration on or off. The
 * compact dialog and the full screen only draw the AudioSettings they are given and pass each
 * switch change on. The full screen writes every change back through model.updateAudioSettings,
 * using a copy of the current settings with one field changed, so the next recomposition shows the
 * new value. The screen also runs a vibration test and, when an online lobby snapshot exists,
 * shows and edits the player name.
 */
package ru.nordadex.game.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.online.PlayerNameEditor

/**
 * Stateless dialog: each switch shows the value in options, so it only moves once the caller
 * passes in updated options. Tapping outside and pressing the confirm button both call onDismiss.
 */
@Composable
fun TableAudioSettingsDialog(options: AudioSettings, onEffects: (Boolean) -> Unit, onMusic: (Boolean) -> Unit, onVibration: (Boolean) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = onDismiss) { Text("Готово") } }, title = { Text("Настройки звука") }, text = {
        Column(modifier = Modifier.heightIn(max = 180.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) { Text("Звуки игры"); Switch(checked = options.effects, onCheckedChange = onEffects) }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) { Text("Фоновая музыка"); Switch(checked = options.music, onCheckedChange = onMusic) }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) { Text("Вибрация"); Switch(checked = options.vibration, onCheckedChange = onVibration) }
            Text("Изменения сохраняются.", style = MaterialTheme.typography.bodySmall)
        }
    })
}

@Composable
fun AudioSettingsScreen(
    padding: PaddingValues,
    model: GameViewModel,
    online: OnlineLobbyModel? = null,
    updates: @Composable () -> Unit = {}
) {
    // Read again on every recomposition, so each copy below starts from the latest saved settings
    // and changes only one field.
    val options = model.audioSettings
    // Saved across configuration changes; null hides the result text.
    var vibrationTestResult by rememberSaveable { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // The name row appears only when a lobby model is present and its snapshot is non-null.
        online?.snapshot?.let { snapshot ->
            Text("Имя игрока: ${snapshot.self.name}", style = MaterialTheme.typography.titleMedium)
            online?.let { PlayerNameEditor(it) }
        }
        Setting("Звуки игры", "Карты, яги, свой ход, таймер и бубышки", options.effects) {
            model.updateAudioSettings(options.copy(effects = it))
        }
        Setting("Фоновая музыка", "В меню тихо, за игровым столом ещё тише", options.music) {
            model.updateAudioSettings(options.copy(music = it))
        }
        Setting("Вибрация", "Свой ход и битие, свои яги, выигрыш и +20", options.vibration) {
            model.updateAudioSettings(options.copy(vibration = it))
            // Toggling vibration clears the last test result, so an old message is not shown after
            // the setting changes.
            vibrationTestResult = null
        }
        // The message is picked from the Boolean that testVibration returns. The button is
        // disabled while vibration is off.
        TextButton(onClick = {
            vibrationTestResult = if (model.testVibration()) {
                "Отправлены два проверочных импульса. Если их не чувствуете, проверьте системную вибрацию и энергосбережение."
            } else {
                "На этом устройстве вибрация недоступна."
            }
        }, enabled = options.vibration) {
            Text("Проверить вибрацию")
        }
        vibrationTestResult?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        Text("Настройки сохраняются. В фоне приложения звук и вибрация выключаются.", style = MaterialTheme.typography.bodyMedium)
        // Caller-supplied content is drawn last, below the notes.
        updates()
    }
}

/**
 * The text column takes weight 1f, so the switch stays at the right edge even when the description
 * wraps.
 */
@Composable private fun Setting(title: String, description: String, checked: Boolean, onChecked: (Boolean) -> Unit) = Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
    Column(Modifier.weight(1f)) { Text(title, style = MaterialTheme.typography.titleMedium); Text(description, style = MaterialTheme.typography.bodyMedium) }
    Switch(checked = checked, onCheckedChange = onChecked)
}
