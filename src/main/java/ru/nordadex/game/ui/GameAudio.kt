/*
 * Plays the card game's sound effects, voice lines, looping menu music and vibration on Android,
 * based on whether the app is in the foreground, which screen is showing, the user's settings and
 * audio focus. The caller passes the current state to update; update requests or gives up focus,
 * stops feedback that no longer applies, then lets updateMusic start the looping track or fade its
 * volume. play turns a GameFeedback into a vibration waveform, a short SoundPool sample, or a
 * queued voice line. Voice lines play one at a time on a MediaPlayer and duck the samples and
 * music while they speak. Focus changes and fade steps run on a main-looper handler. release is
 * the final call, after which the pool is gone.
 */
package ru.nordadex.game.ui

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import ru.nordadex.game.R
import ru.nordadex.game.rules.FeedbackSound
import ru.nordadex.game.rules.FeedbackVibration
import ru.nordadex.game.rules.GameFeedback

internal class GameAudio(private val context: Context) {
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
    private val manager = context.getSystemService(AudioManager::class.java)
    private val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        context.getSystemService(VibratorManager::class.java)?.defaultVibrator
    else @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
    private val handler = Handler(Looper.getMainLooper())
    private val pool = SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build()
    /**
     * IDs of samples whose load finished with status 0. play skips a sample until its ID is here,
     * so events that arrive before loading ends are silent rather than delayed.
     */
    private val loaded = mutableSetOf<Int>()
    /**
     * Stream IDs of recent samples, capped at 16 in play. They are used to duck, restore and stop
     * playing effects, so older streams drop out of all three.
     */
    private val streams = ArrayDeque<Int>()
    private val samples = mutableMapOf<FeedbackSound, Int>()
    private val voices = ArrayDeque<FeedbackSound>()
    private var music: MediaPlayer? = null
    private var voice: MediaPlayer? = null
    /**
     * Non-null only while the looping chip-transfer stream runs. play and syncTransfers check it
     * so that a second loop never starts.
     */
    private var chipStream: Int? = null
    private var foreground = false
    private var table = false
    private var menu = false
    private var focus = false
    private var settings = AudioSettings()
    /**
     * Volume last applied by fadeMusic. Each fade starts from here, so an interrupted fade
     * continues from where it stopped.
     */
    private var musicVolume = 0f
    /**
     * Raised by every new fade and by stopAll. Pending fade steps that carry an older value return
     * without acting, which cancels them.
     */
    private var fadeVersion = 0
    private val resources = mapOf(
        FeedbackSound.DEAL to R.raw.hato_deal_card,
        FeedbackSound.DISCARD to R.raw.hato_discard_card,
        FeedbackSound.PLACE to R.raw.hato_place_card,
        FeedbackSound.CAPTURE to R.raw.hato_capture_cards,
        FeedbackSound.REVEAL to R.raw.hato_reveal_table,
        FeedbackSound.TURN to R.raw.hato_human_turn,
        FeedbackSound.TWENTY to R.raw.hato_entry_twenty,
        FeedbackSound.CHIPS to R.raw.hato_bubyshki_transfer,
        FeedbackSound.TIMER to R.raw.hato_timer_tick,
        FeedbackSound.TONTOI to R.raw.hato_tontoi_yagi,
        FeedbackSound.PI to R.raw.hato_pi_yagi,
        FeedbackSound.PUN to R.raw.hato_pun_yagi,
        FeedbackSound.CHOI to R.raw.hato_choi_yagi,
        FeedbackSound.TWICE to R.raw.hato_twice,
        FeedbackSound.OGWAN to R.raw.hato_ogwan,
        FeedbackSound.GODORI to R.raw.hato_godori,
        FeedbackSound.GODORI_TWICE to R.raw.hato_godori_twice,
        FeedbackSound.YEONJOM to R.raw.hato_yeonjom_yagi,
        FeedbackSound.THRICE to R.raw.hato_thrice,
        FeedbackSound.PAHATO to R.raw.hato_pahato
    )
    /**
     * These sounds are never loaded into the pool; nextVoice streams them through a MediaPlayer.
     */
    private val voiceSounds = setOf(
        FeedbackSound.TWENTY, FeedbackSound.TONTOI, FeedbackSound.PI, FeedbackSound.PUN,
        FeedbackSound.CHOI, FeedbackSound.OGWAN, FeedbackSound.GODORI,
        FeedbackSound.GODORI_TWICE, FeedbackSound.YEONJOM, FeedbackSound.TWICE,
        FeedbackSound.THRICE, FeedbackSound.PAHATO
    )
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(attributes)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener({ change ->
            focus = change == AudioManager.AUDIOFOCUS_GAIN
            if (focus) updateMusic() else stopAll()
        }, handler)
        .build()

    init {
        pool.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) loaded += id else Log.w("HatoAudio", "Sample load failed: $status")
        }
        // Loading is asynchronous; the listener above records each finished ID.
        resources.filterKeys { it !in voiceSounds }
            .forEach { (sound, resource) -> samples[sound] = pool.load(context, resource, 1) }
    }

    private fun trace(message: String) {
        // Debug logging is limited to debuggable builds.
        if (context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            Log.d("HatoAudio", message)
        }
    }

    fun update(active: Boolean, gameVisible: Boolean, menuVisible: Boolean, options: AudioSettings) {
        // becameActive is true only when going from background to foreground. optionsChanged is
        // true only when effects or music switch from off to on, for example effects going from
        // false to true. Switching either one off never triggers a focus request.
        val becameActive = active && !foreground
        val optionsChanged = !settings.effects && options.effects || !settings.music && options.music
        foreground = active
        table = gameVisible
        menu = menuVisible
        settings = options
        // The fields are updated before this return, so the next call compares against the current
        // state.
        if (!active) {
            stopAll()
            manager.abandonAudioFocusRequest(focusRequest)
            focus = false
            return
        }
        if (!settings.effects || !table) stopEffects()
        if (!settings.vibration || !table) vibrator?.cancel()
        // Focus is requested only on these triggers, only if something audible is enabled, and
        // only if focus is not already held. The music == null clause retries when a visible
        // screen still has no player, for example after an earlier request was denied.
        if ((becameActive || optionsChanged || (music == null && (menu || table))) &&
            (settings.effects || settings.music) && !focus
        ) focus = manager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!settings.effects && !settings.music) {
            manager.abandonAudioFocusRequest(focusRequest)
            focus = false
        }
        updateMusic()
    }

    /**
     * The outer runCatching covers construction and the data source, and the inner one releases
     * the half-built player before rethrowing. prepare then runs synchronously, so the result is
     * either a prepared player or null.
     */
    private fun createPlayer(resource: Int): MediaPlayer? =
        runCatching {
            MediaPlayer().apply {
                runCatching {
                    setAudioAttributes(attributes)
                    context.resources.openRawResourceFd(resource).use {
                        setDataSource(it.fileDescriptor, it.startOffset, it.length)
                    }
                }.onFailure { release() }.getOrThrow()
            }
        }.getOrElse {
            Log.w("HatoAudio", "Cannot prepare audio", it)
            null
        }?.apply {
            runCatching { prepare() }.onSuccess { setOnErrorListener { player, what, extra ->
                Log.w("HatoAudio", "Playback error $what/$extra")
                // On a playback error the failed player is released and, for a voice line, the
                // ducked volumes are restored as on completion and the queue moves on; returning
                // true stops the completion listener from also firing.
                if (player === voice) {
                    voice?.release()
                    voice = null
                    streams.forEach { pool.setVolume(it, 1f, 1f) }
                    nextVoice()
                    updateMusic()
                }
                if (player === music) {
                    music?.release()
                    music = null
                }
                true
            } }.onFailure {
                Log.w("HatoAudio", "Cannot prepare audio", it)
                // A player that fails to prepare is released and yields null, so callers treat it
                // as unavailable.
                release()
                return null
            }
        }

    private fun updateMusic() {
        val shouldPlay = foreground && (menu || table) && settings.music && focus
        // A new player starts silent and then fades in.
        if (shouldPlay && music == null) music = createPlayer(R.raw.hato_menu_music)?.apply {
            isLooping = true
            setVolume(0f, 0f)
            start()
        }
        // Music is quieter on the table, and quieter still while a voice line plays.
        fadeMusic(if (shouldPlay) if (table) if (voice == null) 0.22f else 0.09f else 0.7f else 0f)
    }

    private fun fadeMusic(target: Float) {
        val player = music ?: return
        // Capturing a fresh version makes any older fade still in progress stop at its next step.
        val version = ++fadeVersion
        val start = musicVolume
        // A fade up takes 14 steps of 25 ms, about 350 ms. A fade down takes 40 steps, about 1 s.
        // For example, going from 0.7 to 0.22 lowers the volume by 0.012 per step.
        val steps = if (target > start) 14 else 40
        // A paused player is started before a fade up so the rising volume can be heard.
        if (target > 0f && !player.isPlaying) player.start()
        fun step(index: Int) {
            // Steps also stop if the player was replaced or released during the fade.
            if (version != fadeVersion || music !== player) return
            musicVolume = start + (target - start) * index / steps
            player.setVolume(musicVolume, musicVolume)
            // The last step pauses at zero volume rather than leaving a silent player running.
            if (index < steps) handler.postDelayed({ step(index + 1) }, 25)
            else if (target == 0f) player.pause() else if (!player.isPlaying) player.start()
        }
        step(0)
    }

    fun play(event: GameFeedback, loopChips: Boolean = false) {
        // No vibration or sound plays unless the app is in the foreground and the table is
        // showing.
        if (!foreground || !table) return
        // Vibration depends only on its own setting and the hardware, not on the effects setting
        // or audio focus.
        if (settings.vibration && vibrator?.hasVibrator() == true) event.vibration?.let { kind ->
            vibrate(
                when (kind) {
                    // Each array alternates wait and vibrate durations in milliseconds, starting
                    // with a delay of 0.
                    FeedbackVibration.TURN -> longArrayOf(0, 35, 70, 35)
                    FeedbackVibration.PLAY -> longArrayOf(0, 12)
                    FeedbackVibration.CAPTURE -> longArrayOf(0, 24)
                    FeedbackVibration.YAGI -> longArrayOf(0, 35, 55, 35, 55, 65)
                    FeedbackVibration.WIN -> longArrayOf(0, 40, 70, 65, 90, 100)
                    FeedbackVibration.TWENTY -> longArrayOf(0, 30, 70, 70)
                }
            )
            trace("Vibration $kind")
        }
        if (!settings.effects || !focus) return
        val sound = event.sound ?: return
        // This stops a second chip loop from stacking on the one already running.
        if (sound == FeedbackSound.CHIPS && loopChips && chipStream != null) return
        if (sound in voiceSounds) {
            voices += sound
            nextVoice()
            return
        }
        val sample = samples[sound] ?: return
        if (sample !in loaded) return
        // A sample started during a voice line plays at the same 0.35 level that nextVoice gives
        // existing streams.
        val reduced = if (voice != null) 0.35f else 1f
        // A loop count of -1 repeats the chip sound until it is stopped. A stream ID of 0 means
        // SoundPool did not play.
        val stream = pool.play(sample, reduced, reduced, 1, if (sound == FeedbackSound.CHIPS && loopChips) -1 else 0, 1f)
        trace("Effect $sound stream=$stream loop=${sound == FeedbackSound.CHIPS && loopChips}")
        if (stream != 0 && sound == FeedbackSound.CHIPS && loopChips) {
            chipStream = stream
        }
        if (stream != 0) {
            streams += stream
            while (streams.size > 16) streams.removeFirst()
        }
    }

    /**
     * Keeps the chip loop in line with the caller's moving flag. play may decline to start it, for
     * example off the table, without focus or before the sample loads, which leaves chipStream
     * null so a later call with moving = true tries again.
     */
    fun syncTransfers(moving: Boolean) {
        if (!moving) {
            chipStream?.let { pool.stop(it); trace("CHIPS loop stopped stream=$it") }
            chipStream = null
        } else if (chipStream == null) play(GameFeedback(FeedbackSound.CHIPS), loopChips = true)
    }

    private fun vibrate(timings: LongArray) {
        val effect = VibrationEffect.createWaveform(timings, -1)
        // From API 33 vibration uses VibrationAttributes; older versions use the AudioAttributes
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) vibrator?.vibrate(
            effect,
            VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_MEDIA).build()
        ) else @Suppress("DEPRECATION") vibrator?.vibrate(effect, attributes)
    }

    /**
     * Returns whether a test pattern was sent. Unlike play, it does not require the table to be
     * showing.
     */
    fun testVibration(): Boolean {
        if (!foreground || !settings.vibration || vibrator?.hasVibrator() != true) return false
        vibrate(longArrayOf(0, 120, 100, 120))
        trace("Vibration TEST")
        return true
    }

    private fun nextVoice() {
        // Only one voice line plays at a time, under the same conditions as effects. Lines that
        // are blocked stay queued until something calls this again.
        if (voice != null || voices.isEmpty() || !foreground || !table || !settings.effects || !focus) return
        val sound = voices.removeFirst()
        streams.forEach { pool.setVolume(it, 0.35f, 0.35f) }
        voice = createPlayer(resources.getValue(sound))
        // The listed lines play at 0.55, while TWENTY, TWICE and PAHATO play at full volume.
        val gain = if (sound in setOf(FeedbackSound.TONTOI, FeedbackSound.PI, FeedbackSound.PUN, FeedbackSound.CHOI, FeedbackSound.OGWAN, FeedbackSound.GODORI, FeedbackSound.GODORI_TWICE, FeedbackSound.YEONJOM, FeedbackSound.THRICE)) 0.55f else 1f
        voice?.apply {
            setVolume(gain, gain)
            // When a line finishes, the player is freed, samples return to full volume, the next
            // line starts, and the music is raised again.
            setOnCompletionListener {
                release()
                voice = null
                streams.forEach { pool.setVolume(it, 1f, 1f) }
                nextVoice()
                updateMusic()
            }
            start()
        }
        // While a voice plays on the table, this lowers the music target to 0.09.
        updateMusic()
        if (voice != null) trace("Voice $sound volume=$gain")
        // If the player could not be created, the ducked streams are restored, the line is skipped
        // and the next queued one is tried, so one bad resource does not stall the queue.
        if (voice == null) { streams.forEach { pool.setVolume(it, 1f, 1f) }; nextVoice() }
    }

    private fun stopEffects() {
        // The voice queue is cleared along with the streams, so calling this drops pending lines
        // as well.
        chipStream?.let(pool::stop)
        chipStream = null
        streams.forEach(pool::stop)
        streams.clear()
        voices.clear()
        voice?.release()
        voice = null
    }

    private fun stopAll() {
        stopEffects()
        vibrator?.cancel()
        // Bumping the version cancels pending fade steps before the player is paused directly.
        fadeVersion++
        music?.pause()
    }

    /**
     * stopAll runs first so streams stop before the pool is released. Removing handler callbacks
     * keeps late fade steps from reaching the released player.
     */
    fun release() {
        stopAll()
        music?.release()
        music = null
        pool.release()
        manager.abandonAudioFocusRequest(focusRequest)
        handler.removeCallbacksAndMessages(null)
    }
}
