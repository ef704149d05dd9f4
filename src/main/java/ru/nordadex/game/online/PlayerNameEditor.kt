/*
 * Shows a name button and, when it is opened, a dialog for renaming the player, driven by the
 * lobby model's snapshot, busy, reconnecting and error state. Saving trims the draft, remembers it
 * as submitted and sends a Rename action. The dialog closes only when the snapshot later reports
 * that exact name, or when the player enters a room. A draft counts as valid when the registration
 * encoder accepts it without throwing.
 */
package ru.nordadex.game.online

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.protocol.LobbyWireCodec

@Composable
fun PlayerNameEditor(model: OnlineLobbyModel) {
    // Renders nothing at all until the snapshot carries a self name.
    val current = model.snapshot?.self?.name ?: return
    val inRoom = model.snapshot?.room != null
    var open by rememberSaveable { mutableStateOf(false) }
    var draft by rememberSaveable { mutableStateOf("") }
    // Holds the pending rename (null means none), so a rejected or still-unconfirmed name keeps
    // the dialog open and shows model.error.
    var submitted by rememberSaveable { mutableStateOf<String?>(null) }

    // Close the dialog once the snapshot reports the submitted name.
    LaunchedEffect(current, submitted) {
        if (submitted != null && current == submitted) {
            open = false
            submitted = null
        }
    }
    // Entering a room closes the dialog at once, even with a rename in flight.
    LaunchedEffect(inRoom) { if (inRoom) open = false }

    TextButton(
        onClick = {
            draft = current
            submitted = null
            open = true
        },
        enabled = !model.busy && !inRoom,
    ) { Text("Имя") }

    if (inRoom) Text("Сменить имя можно после выхода из комнаты.")
    if (!open || inRoom) return

    val clean = draft.trim()
    // Any exception from the encoder counts as an invalid name, so the encoder's own limits decide
    // validity.
    val valid = runCatching { LobbyWireCodec.encodeRegistration(clean) }.isSuccess
    AlertDialog(
        onDismissRequest = { if (!model.busy) open = false },
        confirmButton = {
            Button(
                onClick = {
                    if (model.snapshot?.room == null) {
                        // The room is checked again at click time, reading the model rather than
                        // the composed inRoom value.
                        submitted = clean
                        model.act(LobbyBody.Rename(clean))
                    }
                },
                enabled = valid && clean != current && !model.busy && !model.reconnecting && !inRoom,
            ) { Text("Сохранить") }
        },
        dismissButton = {
            TextButton(onClick = { open = false }, enabled = !model.busy) { Text("Отмена") }
        },
        title = { Text("Имя игрока") },
        text = {
            Column {
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !model.busy,
                    label = { Text("Новое имя") },
                    isError = draft.isNotEmpty() && !valid,
                    singleLine = true,
                )
                Text("Имя изменится в профиле. Ваши бубышки сохранятся.")
                model.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
