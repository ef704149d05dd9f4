/*
 * Hosts the whole Compose UI in a landscape, fullscreen window and owns the view models it hands
 * to HatoApp: the main game model, a second game model for the tutorial, the update model, and an
 * online lobby model that is created lazily. The online model lives in Compose state, so when it
 * is created from the callback given to HatoApp, the UI recomposes with it. Whether it existed is
 * saved in the instance state, so after recreation onCreate builds it again before setting
 * content. onResume and onPause pass the foreground state on to the models.
 */
package ru.nordadex.game

import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import ru.nordadex.game.online.AndroidProfileStore
import ru.nordadex.game.online.OnlineLobbyModel
import ru.nordadex.game.ui.GameViewModel
import ru.nordadex.game.ui.HatoTheme
import ru.nordadex.game.updates.UpdateModel

class MainActivity : ComponentActivity() {
    private lateinit var gameModel: GameViewModel
    private lateinit var tutorialModel: GameViewModel
    private lateinit var updateModel: UpdateModel

    // Created on first use of online play; held in Compose state so the UI observes it.
    private var onlineModel: OnlineLobbyModel? by mutableStateOf(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape only, either side.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Fullscreen: content extends into the display cutout, system bars hidden (swipe to peek).
        applyFullscreen()

        gameModel = ViewModelProvider(this).get(GameViewModel::class.java)
        // The tutorial model is a GameViewModel built with a second argument of true and stored
        // under the key "tutorial", so it stays apart from the default instance fetched just
        // above. The factory ignores modelClass and always returns a GameViewModel.
        tutorialModel = ViewModelProvider(
            this,
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    GameViewModel(application, true) as T
            },
        ).get("tutorial", GameViewModel::class.java)

        updateModel = ViewModelProvider(this).get(UpdateModel::class.java)

        // If the lobby model existed before recreation, it is obtained again here;
        // ViewModelProvider returns the retained instance when one survived in the store.
        val restored = savedInstanceState?.getBoolean("hato.online.initialized") == true
        // Debug builds only: this intent extra creates the online model up front, and startOnline
        // below makes HatoApp open on the online screen.
        val deepLinkedTest =
            BuildConfig.DEBUG && intent.getBooleanExtra("hato.online.test", false)
        if (restored || deepLinkedTest) onlineModel = obtainOnlineModel()
        val startOnline = BuildConfig.DEBUG &&
            intent.getBooleanExtra("hato.online.test", false)

        setContent {
            HatoTheme {
                HatoApp(
                    this,
                    gameModel,
                    tutorialModel,
                    onlineModel,
                    startOnline,
                    updateModel,
                    {
                        // The model is created at most once. The foreground flag is sent here
                        // because onResume has already run and skipped the model while it was
                        // null.
                        if (onlineModel == null) {
                            onlineModel = obtainOnlineModel()
                            onlineModel?.onForegroundChanged(true)
                        }
                    },
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only a flag is saved, never the model itself; the key must match the one read in
        // onCreate.
        outState.putBoolean("hato.online.initialized", onlineModel != null)
        super.onSaveInstanceState(outState)
    }

    // Re-apply fullscreen on focus regain (after dialogs / permission prompts).
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyFullscreen()
    }

    private fun applyFullscreen() {
        // Content draws under the system bars; HatoApp turns the safe-drawing insets into padding
        // for each screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The cutout mode exists from API 28. API 30 and later use ALWAYS, which covers cutouts on
        // every edge, and older versions fall back to SHORT_EDGES.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val attrs = window.attributes
            attrs.layoutInDisplayCutoutMode =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                else
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // Assigning the attributes back makes the window apply the changed mode.
            window.attributes = attrs
        }
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun obtainOnlineModel(): OnlineLobbyModel {
        // The override is read only in debug builds and only if the name matches, for example
        // online-reconnect-a1.bin. Any other value, or a missing extra, leaves testProfile null
        // and uses the default model.
        val testProfile = if (BuildConfig.DEBUG) {
            intent.getStringExtra("hato.online.profile")
                ?.takeIf { Regex("online-reconnect-[a-z0-9-]+\\.bin").matches(it) }
        } else {
            null
        }
        return if (testProfile == null) {
            // Both branches use the default key, so whichever model this activity creates first is
            // the one every later call returns.
            ViewModelProvider(this).get(OnlineLobbyModel::class.java)
        } else {
            // Debug builds only: profile file name supplied through an intent extra.
            ViewModelProvider(
                this,
                object : ViewModelProvider.Factory {
                    @Suppress("UNCHECKED_CAST")
                    override fun <T : ViewModel> create(modelClass: Class<T>): T =
                        OnlineLobbyModel(
                            application,
                            AndroidProfileStore(application, testProfile),
                        ) as T
                },
            ).get(OnlineLobbyModel::class.java)
        }
    }

    override fun onResume() {
        super.onResume()
        // Each model is marked foreground, and updateModel also receives the activity, which it
        // needs on resume.
        gameModel.foreground = true
        tutorialModel.foreground = true
        onlineModel?.onForegroundChanged(true)
        updateModel.resumed(this)
    }

    override fun onPause() {
        // Foreground is cleared before super.onPause, in the reverse order of onResume.
        gameModel.foreground = false
        tutorialModel.foreground = false
        onlineModel?.onForegroundChanged(false)
        super.onPause()
    }
}
