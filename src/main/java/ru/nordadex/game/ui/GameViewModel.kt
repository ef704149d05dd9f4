/*
 * Keeps one locally saved card game for the UI. It loads the game from an AtomicFile at start and
 * writes every changed state back before exposing it. All work runs under one mutex: a 16 ms loop
 * advances the clock and applies the automatic top-up while the table is visible, and player
 * actions go through change. A failed save or load sets storageError, which halts both the loop
 * and change until retryStorage or start clears it. Tutorial mode uses its own file, freezes play
 * while a lesson prompt is pending, and keeps read lessons in preferences.
 */
package ru.nordadex.game.ui

import android.app.Application
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.nordadex.game.rules.BotDifficulty
import ru.nordadex.game.rules.GameFeedbackPlanner
import ru.nordadex.game.rules.GamePhase
import ru.nordadex.game.rules.LocalGame
import ru.nordadex.game.rules.LocalGameCodec
import ru.nordadex.game.rules.LocalGameReducer
import ru.nordadex.game.rules.TutorialGame

class GameViewModel @JvmOverloads constructor(
    application: Application,
    val tutorial: Boolean = false,
) : AndroidViewModel(application) {
    private val lessonPreferences = application.getSharedPreferences("tutorial-v2", android.content.Context.MODE_PRIVATE)
    /**
     * Held as Compose state so tutorialPrompt, which is derived from it, updates when a lesson is
     * acknowledged or the tutorial restarts.
     */
    private var readLessons by mutableStateOf(lessonPreferences.getStringSet("read", emptySet())!!.toSet())
    private val audioPreferences = application.getSharedPreferences("game-audio", android.content.Context.MODE_PRIVATE)
    private val audio = GameAudio(application)
    private val feedback = GameFeedbackPlanner()
    var audioSettings by mutableStateOf(
        AudioSettings(
            effects = audioPreferences.getBoolean("effects", true),
            music = audioPreferences.getBoolean("music", true),
            vibration = audioPreferences.getBoolean("vibration", true),
        ),
    )
        private set
    /**
     * Tutorial and regular games use separate files, so starting one never overwrites the other's
     * save.
     */
    private val file = AtomicFile(File(application.filesDir, if (tutorial) "tutorial-game-v2.bin" else "local-game-v1.bin"))
    /**
     * Serializes loading, ticks and actions, so each reducer sees the latest saved game and file
     * writes never overlap.
     */
    private val mutation = Mutex()
    var game by mutableStateOf<LocalGame?>(null)
        private set
    var loading by mutableStateOf(true)
        private set
    var storageError by mutableStateOf<String?>(null)
        private set
    var now by mutableLongStateOf(System.currentTimeMillis())
        private set
    /**
     * Each change resets the feedback planner to the current game and time and refreshes audio for
     * the new visibility.
     */
    var foreground = false
        set(value) {
            field = value
            feedback.reset(game, System.currentTimeMillis())
            updateAudio()
        }
    var gameVisible = false
        set(value) {
            field = value
            feedback.reset(game, System.currentTimeMillis())
            updateAudio()
        }
    /**
     * Unlike the other two flags, this one only affects audio and leaves the feedback planner
     * alone.
     */
    var menuVisible = true
        set(value) {
            field = value
            updateAudio()
        }
    /**
     * Always null outside the tutorial. Inside it, a non-null prompt pauses the clock and blocks
     * play, choose and participate until it is acknowledged.
     */
    val tutorialPrompt: TutorialPrompt?
        get() = if (tutorial) game?.let { TutorialLessons.pending(it, readLessons) } else null

    init {
        viewModelScope.launch {
            mutation.withLock {
                game = try {
                    withContext(Dispatchers.IO) {
                        // AtomicFile.readFully restores from the backup when one exists, so a save
                        // interrupted mid-write can still be loaded.
                        if (file.baseFile.exists() || File("${file.baseFile.path}.bak").exists()) {
                            LocalGameCodec.decode(file.readFully())
                        } else {
                            null
                        }
                    }
                } catch (_: Exception) {
                    // The game stays null, and the error also stops the tick loop and change until
                    // start clears it.
                    storageError = "Не удалось открыть сохранённую партию. Можно начать новую."
                    null
                }
                // Set only after game is assigned. start and change ignore calls until then.
                loading = false
                feedback.reset(game, System.currentTimeMillis())
            }
            // Advances the game clock while the table (or a pending leave) is on screen.
            while (true) {
                // The game also ticks off-table while a leave is pending. For example, leaving =
                // true with the table hidden still advances the clock.
                if (foreground && (gameVisible || game?.leaving == true) && storageError == null) {
                    now = System.currentTimeMillis()
                    mutation.withLock {
                        // While a tutorial prompt is showing, the game is frozen but feedback is
                        // still presented.
                        game?.takeIf { !(tutorial && tutorialPrompt != null) }?.let { current ->
                            val next = if (tutorial) {
                                TutorialGame.tick(current, now)
                            } else {
                                // The player is topped up automatically once, when the balance goes negative.
                                val topped = if (
                                    current.balances[0] < 0 &&
                                    !current.topUpUsed[0] &&
                                    !current.leaving &&
                                    !current.settlement &&
                                    current.notices.isEmpty()
                                ) LocalGameReducer.topUp(current, now) else current
                                // The tick receives the topped-up state, so both changes are saved
                                // in one write. For example, a balance of -5 with topUpUsed[0]
                                // false and no notices is topped up and ticked together.
                                LocalGameReducer.tick(topped, now)
                            }
                            // persist skips the write when the tick returns an equal game, so idle
                            // frames do not touch the disk.
                            persist(next, current)
                        }
                        presentFeedback()
                    }
                }
                // The loop keeps polling about every 16 ms even while hidden. It simply does
                // nothing until the conditions hold.
                delay(16)
            }
        }
    }

    fun acknowledgeTutorial() {
        val prompt = tutorialPrompt ?: return
        readLessons = readLessons + prompt.id
        // commit writes synchronously, so an acknowledged lesson is stored before the next prompt
        // is computed.
        lessonPreferences.edit().putStringSet("read", readLessons).commit()
    }

    /**
     * In the tutorial only the recommended card is allowed, and only with no prompt open. If "a"
     * is recommended, canPlay("b") is false.
     */
    fun canPlay(id: String): Boolean =
        !tutorial || (tutorialPrompt == null && game?.let { TutorialGame.recommendedCard(it) } == id)

    fun canChoose(id: String): Boolean =
        !tutorial || (tutorialPrompt == null && game?.let { TutorialGame.recommendedChoice(it) } == id)

    fun updateAudioSettings(options: AudioSettings) {
        audioSettings = options
        audioPreferences.edit()
            .putBoolean("effects", options.effects)
            .putBoolean("music", options.music)
            .putBoolean("vibration", options.vibration)
            .apply()
        updateAudio()
    }

    fun testVibration(): Boolean = audio.testVibration()

    private fun updateAudio() = audio.update(foreground, gameVisible, menuVisible, audioSettings)

    /**
     * When hidden, transfer sound is switched off and the planner is reset. When visible, each
     * event the planner observes is played.
     */
    private fun presentFeedback() {
        if (!foreground || !gameVisible) {
            audio.syncTransfers(false)
            feedback.reset(game, now)
            return
        }
        val value = game ?: return
        // Transfers count as active only in the three money-moving phases and only once
        // phaseStarted has been reached. A phase scheduled for later stays inactive.
        val active = value.phase in setOf(GamePhase.ENTRY_PAYMENT, GamePhase.COLLECT, GamePhase.DISTRIBUTE) &&
            now >= value.phaseStarted
        audio.syncTransfers(active)
        feedback.observe(value, now).forEach { audio.play(it, active) }
    }

    override fun onCleared() {
        audio.release()
        super.onCleared()
    }

    /**
     * The game and clock are updated only after finishWrite succeeds, so the UI never shows an
     * unsaved state. On any failure the old game stays and storageError is set.
     */
    private suspend fun persist(updated: LocalGame, previous: LocalGame?) {
        if (updated == previous) return
        try {
            withContext(Dispatchers.IO) {
                val bytes = LocalGameCodec.encode(updated)
                val output = file.startWrite()
                try {
                    output.write(bytes)
                    file.finishWrite(output)
                } catch (error: Exception) {
                    // Discards the partial new file and leaves the previous save intact.
                    file.failWrite(output)
                    throw error
                }
            }
            game = updated
            now = System.currentTimeMillis()
            presentFeedback()
        } catch (_: Exception) {
            storageError = "Не удалось сохранить партию. Игра приостановлена, чтобы не потерять ход или повторить расчёт."
        }
    }

    private fun change(block: (LocalGame, Long) -> LocalGame) {
        // Actions are dropped while loading or after a storage error, and also when there is no
        // game.
        if (loading || storageError != null) return
        viewModelScope.launch {
            mutation.withLock {
                val current = game ?: return@withLock
                persist(block(current, System.currentTimeMillis()), current)
            }
        }
    }

    fun start(difficulty: BotDifficulty, replace: Boolean = false) {
        if (loading) return
        viewModelScope.launch {
            mutation.withLock {
                val current = game
                // Without replace, start is ignored while an unfinished game exists. The fast flag
                // is carried over from the previous game.
                if (!replace && current != null && current.phase != GamePhase.ENDED) return@withLock
                // Clearing the error here lets a new game recover after the saved one failed to
                // open.
                storageError = null
                if (tutorial) {
                    // Restarting the tutorial clears read lessons, so every prompt shows again.
                    readLessons = emptySet()
                    lessonPreferences.edit().remove("read").commit()
                }
                persist(
                    if (tutorial) TutorialGame.new(System.currentTimeMillis())
                    else LocalGame.new(difficulty, System.currentTimeMillis(), current?.fast == true),
                    game,
                )
            }
        }
    }

    fun retryStorage() {
        viewModelScope.launch {
            mutation.withLock {
                game?.let {
                    storageError = null
                    // Passing null as the previous game defeats the equality check, forcing the
                    // current game to be rewritten.
                    persist(it, null)
                }
            }
        }
    }

    /**
     * A non-recommended tutorial move returns the same value, which persist then skips.
     */
    fun play(id: String) = change { value, time ->
        if (tutorial) if (canPlay(id)) TutorialGame.play(value, id, time) else value
        else LocalGameReducer.play(value, id, time)
    }

    fun choose(id: String) = change { value, time ->
        if (tutorial) if (canChoose(id)) TutorialGame.choose(value, id, time) else value
        else LocalGameReducer.choose(value, id, time)
    }

    fun participate(play: Boolean) = change { current, time ->
        if (tutorial) if (tutorialPrompt == null) TutorialGame.participate(current, play, time) else current
        else LocalGameReducer.participate(current, play, time)
    }

    /**
     * Leaving is a no-op in the tutorial.
     */
    fun leave() = if (!tutorial) change { value, time -> LocalGameReducer.leave(value, time) } else Unit

    fun topUp() = change { value, time -> LocalGameReducer.topUp(value, time) }

    /**
     * In the tutorial, the next round restarts the whole tutorial. The difficulty argument is not
     * passed to TutorialGame.new.
     */
    fun nextRound() = if (tutorial) start(BotDifficulty.MEDIUM, true) else change { value, time ->
        LocalGameReducer.nextRound(value, time)
    }

    fun dismissNotice() = change { value, time -> LocalGameReducer.dismissNotice(value, time) }
    fun toggleSpeed() = change { value, time -> LocalGameReducer.toggleSpeed(value, time) }
}
