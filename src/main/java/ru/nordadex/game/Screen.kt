/*
 * Routes between the app's screens using one saveable Screen value: it renders the composable for
 * the current value and changes the value through callbacks. Effects keyed on the screen tell the
 * two game models which one is visible, set which model counts as on the menu, and keep the
 * display awake during play. Online screens render nothing until MainActivity supplies the lobby
 * model, which onOnlineRequested asks for before navigating there. The online screens also move
 * between room and table on their own as the room's session starts or ends.
 */
package ru.nordadex.game

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.online.ObserverTableScreen
import ru.nordadex.game.online.OnlineLobbyScreen
import ru.nordadex.game.online.OnlineTableScreen
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.ui.AboutScreen
import ru.nordadex.game.ui.AchievementsScreen
import ru.nordadex.game.ui.AudioSettingsScreen
import ru.nordadex.game.ui.DifficultyScreen
import ru.nordadex.game.ui.GameTableScreen
import ru.nordadex.game.ui.GameViewModel
import ru.nordadex.game.ui.HomeMenu
import ru.nordadex.game.ui.TutorialScreen
import ru.nordadex.game.ui.aboutSections
import ru.nordadex.game.ui.rulesSections
import ru.nordadex.game.updates.UpdateModel
import ru.nordadex.game.updates.UpdateOffer
import ru.nordadex.game.updates.UpdateSettings

/**
 * Held through rememberSaveable, so the current screen survives activity recreation.
 */
private enum class Screen {
    HOME, DIFFICULTY, GAME, TUTORIAL, RULES, ABOUT, SETTINGS, ACHIEVEMENTS, ONLINE, ONLINE_GAME,
}

/** The app's screens; it holds the current one and shows, for each, the screen that exists for it. */
@Composable
fun HatoApp(
    activity: ComponentActivity,
    gameModel: GameViewModel,
    tutorialModel: GameViewModel,
    onlineModel: OnlineLobbyModel?,
    startOnline: Boolean,
    updateModel: UpdateModel,
    onOnlineRequested: () -> Unit,
) {
    // startOnline only sets the first value; after recreation the saved screen takes precedence.
    var screen by rememberSaveable { mutableStateOf(if (startOnline) Screen.ONLINE else Screen.HOME) }
    val padding = WindowInsets.safeDrawing.asPaddingValues()
    // The screens are dark, so the status bar icons are light while the app shows.
    DisposableEffect(activity) {
        // The previous appearance is put back on dispose, so leaving the composition restores the
        // bars as they were found.
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        val previous = controller.isAppearanceLightStatusBars
        controller.isAppearanceLightStatusBars = false
        onDispose { controller.isAppearanceLightStatusBars = previous }
    }
    // Only the model whose game shows is visible; the screen stays on while a game shows. The
    // tutorial model never plays the menu music, so one menu music plays.
    DisposableEffect(screen) {
        // Worked cases: on GAME only gameModel is gameVisible and no model is menuVisible. On
        // ONLINE_GAME neither model is visible. On SETTINGS gameModel.menuVisible is true.
        gameModel.gameVisible = screen == Screen.GAME
        tutorialModel.gameVisible = screen == Screen.TUTORIAL
        tutorialModel.menuVisible = false
        gameModel.menuVisible = screen !in setOf(Screen.GAME, Screen.TUTORIAL, Screen.ONLINE_GAME)
        if (screen in setOf(Screen.GAME, Screen.TUTORIAL, Screen.ONLINE_GAME)) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Disposal runs before the effect runs again for the next screen, so each switch first
        // clears visibility and the keep-on flag, and then the new screen sets what it needs. For
        // example, going from GAME to TUTORIAL removes the flag and adds it again.
        onDispose {
            tutorialModel.gameVisible = false
            gameModel.gameVisible = false
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // Runs once at first composition and again each time foregroundTick changes, each time as an
    // automatic check.
    LaunchedEffect(updateModel.foregroundTick) { updateModel.check(automatic = true) }
    // Screens without a back handler of their own return to the menu.
    BackHandler(enabled = screen != Screen.HOME) { screen = Screen.HOME }
    val home = { screen = Screen.HOME }
    when (screen) {
        Screen.HOME -> {
            // Play resumes an unfinished game; with no game, or an ended one, it goes to
            // difficulty selection first.
            HomeMenu(
                padding,
                onPlay = {
                    screen = if (gameModel.game?.let { it.phase != GamePhase.ENDED } == true) Screen.GAME
                    else Screen.DIFFICULTY
                },
                onTutorial = { screen = Screen.TUTORIAL },
                onOnline = { onOnlineRequested(); screen = Screen.ONLINE },
                onAchievements = { onOnlineRequested(); screen = Screen.ACHIEVEMENTS },
                onRules = { screen = Screen.RULES },
                onAbout = { screen = Screen.ABOUT },
                onSettings = { screen = Screen.SETTINGS },
                onExit = { activity.finish() },
            )
            // Composed only inside the HOME branch, so update offers appear only on the menu.
            UpdateOffer(updateModel, activity)
        }
        // replace = true starts a fresh game at the chosen difficulty before switching to the
        // table.
        Screen.DIFFICULTY -> DifficultyScreen(padding) { difficulty ->
            gameModel.start(difficulty, replace = true)
            screen = Screen.GAME
        }
        Screen.GAME -> GameTableScreen(padding, gameModel, home)
        Screen.TUTORIAL -> TutorialScreen(padding, tutorialModel, home)
        Screen.RULES -> AboutScreen(padding, "Правила", rulesSections)
        Screen.ABOUT -> AboutScreen(padding, "Об игре", aboutSections)
        // Settings accept a null online model, unlike the online branches below.
        Screen.SETTINGS -> AudioSettingsScreen(padding, gameModel, onlineModel, updates = { UpdateSettings(updateModel, activity) })
        // While the model is still null this branch renders nothing; the HOME callbacks create the
        // model first, and recomposition then fills the screen.
        Screen.ONLINE -> onlineModel?.let { model ->
            OnlineLobbyScreen(padding, model, onBack = home, onTable = { model.showTable(); screen = Screen.ONLINE_GAME })
            // A running session of the player's room opens the table, unless the player left it.
            val sessionId = model.snapshot?.room?.sessionId
            // Keyed on both values, so the jump is checked again whenever the session id changes
            // or tableHidden flips.
            LaunchedEffect(sessionId, model.tableHidden) {
                if (sessionId != null && !model.tableHidden) screen = Screen.ONLINE_GAME
            }
        }
        Screen.ONLINE_GAME -> onlineModel?.let { model ->
            val lobby = model.snapshot
            val room = { screen = Screen.ONLINE }
            when {
                // Without a running session for the player's room the table goes back to the room.
                lobby?.room?.sessionId == null -> LaunchedEffect(Unit) { screen = Screen.ONLINE }
                // lobby is not null here, because the first branch handles null. When room.waiting
                // is true for the player's id, the observer view shows; otherwise the playable
                // table does.
                lobby.room.waiting(lobby.self.playerId) -> ObserverTableScreen(padding, model, onRoom = room)
                else -> OnlineTableScreen(
                    padding, model, gameModel.audioSettings, onRoom = room,
                    onAchievements = { screen = Screen.ACHIEVEMENTS },
                )
            }
        }
        // Achievements load again whenever hasProfile changes. activeGame is true whenever the
        // room has a session id.
        Screen.ACHIEVEMENTS -> onlineModel?.let { model ->
            LaunchedEffect(model.hasProfile) { model.loadAchievements() }
            AchievementsScreen(
                padding, model, onOnline = { screen = Screen.ONLINE },
                activeGame = model.snapshot?.room?.sessionId != null, onBack = home,
            )
        }
    }
}
