package ru.nordadex.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.nordadex.game.rules.GamePhase

/** Стол игры: пока идёт фаза порядка — экран «Определяем первый ход» с картами каждого
 *  участника и медалью у того, кто ходит первым, под его картой; в остальных фазах — раунд игры. */
@Composable
fun GameTableScreen(
    padding: PaddingValues,
    model: GameViewModel,
    onSessionEnded: () -> Unit,
) {
    val game = model.game
    // Returning early also skips BackHandler, so "back" is not intercepted while loading.
    if (game == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Загружаем партию…") }
        return
    }
    if (game.phase == GamePhase.ORDER) {
        // На экране «Определяем первый ход» «назад» выводит из игры и завершает сессию.
        BackHandler { model.leave(); onSessionEnded() }
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
            Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Определяем первый ход", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Row(Modifier.padding(top = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Seat index i is shared by orderCards and startingPlayer, so the players must
                    // keep table order.
                    tablePlayers.take(game.participantCount).forEachIndexed { i, player ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(player.name, color = Color.White)
                            // Cards are revealed one at a time, and orderShown counts how many are
                            // open. Only indices below it read orderCards.
                            if (i < game.orderShown) {
                                HatoCardFace(game.orderCards[i], Modifier.width(54.dp))
                            }
                            // The medal appears only once every card is revealed, so the first
                            // player stays hidden until the last card. For example, with 3
                            // participants and orderShown = 2, no medal is shown yet.
                            if (game.orderShown == game.participantCount && i == game.startingPlayer) {
                                FirstTurnMedal()
                            }
                        }
                    }
                }
            }
        }
    } else GameRound(padding, game, model, onSessionEnded)
}
