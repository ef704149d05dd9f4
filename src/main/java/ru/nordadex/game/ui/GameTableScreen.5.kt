package ru.nordadex.game.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.nordadex.game.rules.CardSpec
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame

private fun playCard(model: GameViewModel, card: CardSpec) {
    model.play(card.id)
}

@Composable
internal fun LeaveButton(showLeave: MutableState<Boolean>, onSessionEnded: () -> Unit) {
    // The dialog flag is cleared before onSessionEnded runs, so it is not left set after
    // navigating away.
    val onClick = remember(showLeave, onSessionEnded) { { setShowLeave(showLeave, false); onSessionEnded() } }
    TextButton(onClick = onClick, content = { Text("Выйти") })
}

@Composable
internal fun CancelLeaveButton(showLeave: MutableState<Boolean>) {
    val onDismiss = remember(showLeave) { { setShowLeave(showLeave, false) } }
    TextButton(onClick = onDismiss, content = { Text("Назад") })
}

@Composable
internal fun LeaveDialogText(game: LocalGame) {
    val text = if (!game.leaving && game.phase != GamePhase.ENDED) {
        "Покинуть партию?"
    } else {
        "Вернуться в меню?"
    }
    Text(text)
}

@Composable
internal fun SettledText(game: LocalGame) {
    val text = if (game.settled) {
        "Итоговые балансы сохранены."
    } else {
        "Бот доиграет ваш кон. Можно наблюдать за ним или вернуться в меню; " +
            "партия продолжится, пока приложение открыто, и сохранится при закрытии."
    }
    Text(text)
}

@Composable
internal fun ConfirmLeaveButton(
    model: GameViewModel,
    showLeave: MutableState<Boolean>,
    game: LocalGame,
    onSessionEnded: () -> Unit,
) {
    // The check reads game as captured for this lambda; game is a remember key, so a new game
    // value gets a fresh lambda. With neither leaving nor settled set, the dialog only closes and
    // the screen stays, matching the "Доиграть ботом" label.
    val onConfirm = remember(model, showLeave, game, onSessionEnded) {
        {
            model.leave()
            setShowLeave(showLeave, false)
            if (game.leaving || game.settled) {
                onSessionEnded()
            }
        }
    }
    Button(
        onClick = onConfirm,
        content = { Text(if (!game.leaving && !game.settled) "Доиграть ботом" else "В меню") },
    )
}

@Composable
internal fun CloseLeaveButton(showLeave: MutableState<Boolean>) {
    val onDismiss = remember(showLeave) { { setShowLeave(showLeave, false) } }
    TextButton(onClick = onDismiss, content = { Text("Закрыть") })
}

@Composable
internal fun BalanceText(game: LocalGame) {
    Text(
        "Баланс: ${game.balances[0]}. " +
            "Одно пополнение при каждом новом уходе в минус.",
    )
}

@Composable
internal fun TopUpButton(model: GameViewModel, showTopUp: MutableState<Boolean>, canTopUp: Boolean) {
    // canTopUp is not a key because the lambda never reads it; the enabled flag alone gates
    // clicks.
    val onConfirm = remember(model, showTopUp) {
        {
            model.topUp()
            setShowTopUp(showTopUp, false)
        }
    }
    Button(onClick = onConfirm, enabled = canTopUp, content = { Text("Пополнить") })
}

@Composable
internal fun CancelTopUpButton(showTopUp: MutableState<Boolean>) {
    val onDismiss = remember(showTopUp) { { setShowTopUp(showTopUp, false) } }
    TextButton(onClick = onDismiss, content = { Text("Позже") })
}

@Composable
fun CapturedCardsDialog(
    name: String,
    cards: List<CardSpec>,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        CapturedCardsContent(cards, name, onDismiss)
    }
}
