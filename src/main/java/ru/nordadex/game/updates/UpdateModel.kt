/*
 * Runs an in-app update flow: on creation it restores an APK that was already downloaded, check
 * fetches the latest release, download saves it with progress, and install verifies it and hands
 * it to the Android package installer. Every client call runs on one single-thread executor, so
 * calls happen one after another off the main thread. Each result is posted back to the main
 * looper before Compose state changes. The busy flag makes check, download and install return
 * early while another task runs. When install permission is missing, install opens the system
 * settings and resumed picks the flow up again when the user comes back.
 */
package ru.nordadex.game.updates

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ru.nordadex.game.BuildConfig

class UpdateModel(app: Application) : AndroidViewModel(app) {
    private val client = AndroidUpdateClient(app)
    /**
     * One thread only, so restore, check, download and verify never overlap; onCleared shuts it
     * down.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Worker results are posted through this handler, so all state writes happen on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only by restore or a finished download; cleared when the release changes or verification
     * fails.
     */
    private var apk: File? = null
    /**
     * Holds the elapsedRealtime of the last check that actually started, whether manual or
     * automatic.
     */
    private var checkedAt: Long? = null
    /**
     * Set when install sends the user to settings, so resumed knows to try again.
     */
    private var awaitingPermission = false

    var release by mutableStateOf<UpdateRelease?>(null); private set
    var busy by mutableStateOf(false); private set
    /**
     * Null when no download is running; 0 at start, then updated by the client's callback.
     */
    var progress by mutableStateOf<Int?>(null); private set
    var message by mutableStateOf("Версия 0.9.70"); private set
    /**
     * Becomes true whenever a newer installable version is found; the UI may set it back.
     */
    var offer by mutableStateOf(false)
    var ready by mutableStateOf(false); private set
    /**
     * Goes up on every resume, so observers can react each time the activity returns to the
     * foreground.
     */
    var foregroundTick by mutableIntStateOf(0); private set

    init {
        // Kept busy until restore finishes, so check and download cannot start against a
        // half-known state.
        busy = true
        worker.execute {
            val restored = client.restored()
            main.post {
                busy = false
                if (restored != null) {
                    val (release, file) = restored
                    this.release = release
                    apk = file
                    ready = true
                    message = "Обновление ${release.versionName} скачано"
                }
            }
        }
    }

    fun check(automatic: Boolean = false) {
        val checkTime = SystemClock.elapsedRealtime()
        // Returns before the timestamp is written, so a refused call does not restart the
        // interval.
        if (busy) return
        // Automatic checks run at most once every six hours
        if (automatic) checkedAt?.let { if (checkTime - it < 21600000L) return }
        // A manual check also resets the timer. For example, after a manual check at 1000 ms, an
        // automatic call at 2000 ms returns early. The first automatic call runs because checkedAt
        // is still null.
        checkedAt = checkTime
        busy = true
        if (!automatic) message = "Проверяем обновления…"
        worker.execute {
            val checked = runCatching { client.latest() }
            main.post {
                busy = false
                checked.fold(
                    { value ->
                        if (value.available(
                                BuildConfig.VERSION_CODE,
                                Build.VERSION.SDK_INT,
                            )
                        ) {
                            // Data class equality: if any field differs from the known release,
                            // the downloaded file no longer matches it and is dropped.
                            if (release != value) {
                                apk = null
                                ready = false
                            }
                            release = value
                            message = "Доступна версия ${value.versionName}"
                            offer = true
                        } else {
                            release = null
                            apk = null
                            ready = false
                            // A higher versionCode that is not available can only mean its minSdk
                            // is above this device's SDK.
                            message = if (value.versionCode > BuildConfig.VERSION_CODE) {
                                "Эта версия Хато не поддерживает ваш Android"
                            } else {
                                "Установлена последняя версия 0.9.70"
                            }
                        }
                    },
                    {
                        // Automatic checks fail silently and keep the previous message.
                        if (automatic) return@fold
                        message = "Не удалось проверить обновление. Проверьте интернет и повторите попытку"
                    },
                )
            }
        }
    }

    fun download() {
        // Needs a release from check or restore; without one the call does nothing.
        val selected = release ?: return
        if (busy) return
        busy = true
        ready = false
        progress = 0
        message = "Скачиваем ${selected.versionName}…"
        worker.execute {
            val downloaded = runCatching {
                client.download(selected) {
                    // The worker posts in order on one handler, so every progress update is
                    // handled before the final post below, which resets progress to null.
                    main.post { progress = it }
                }
            }
            main.post {
                busy = false
                progress = null
                downloaded.fold(
                    {
                        apk = it
                        ready = true
                        message = "Обновление ${selected.versionName} скачано. Можно установить"
                    },
                    {
                        // IOException is treated as a dropped connection; any other failure shows
                        // its own message when it has one.
                        message = if (it is IOException) {
                            "Скачивание оборвалось. Проверьте интернет и попробуйте ещё раз"
                        } else {
                            it.message ?: "Не удалось скачать обновление. Повторите попытку"
                        }
                    },
                )
            }
        }
    }

    fun install(activity: ComponentActivity) {
        val file = apk ?: return
        val selected = release ?: return
        if (busy) return
        // Without permission to install unknown apps, the intent below would not lead to
        // installation, so the user is sent to settings first.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            awaitingPermission = true
            message = "Разрешите установку для Хато, затем вернитесь в приложение"
            val opened = runCatching {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    ),
                )
            }
            // Starting the settings screen can throw; the flag is cleared so a later resume does
            // not retry.
            if (opened.isFailure) {
                awaitingPermission = false
                message = "Не удалось открыть разрешение установки. Проверьте настройки Android"
            }
            return
        }
        busy = true
        worker.execute {
            // Verification of the file against the release runs on the worker thread; a thrown
            // error is taken as a failed check.
            val verified = runCatching { client.verify(file, selected) }
            main.post {
                busy = false
                verified.fold(
                    {
                        val opened = runCatching {
                            // The authority is the package name plus ".updates"; the file is
                            // exposed as a content URI rather than a file path.
                            val uri = FileProvider.getUriForFile(
                                activity,
                                "${activity.packageName}.updates",
                                file,
                            )
                            activity.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            )
                            message = "Подтвердите обновление в окне Android"
                        }
                        if (opened.isFailure) {
                            message = "Не удалось открыть установщик. Повторите попытку"
                        }
                    },
                    {
                        // A file that fails verification is discarded, so the user must download
                        // it again before installing.
                        ready = false
                        apk = null
                        message = it.message ?: "Проверка APK не пройдена"
                    },
                )
            }
        }
    }

    fun resumed(activity: ComponentActivity) {
        foregroundTick++
        if (!awaitingPermission) return
        awaitingPermission = false
        // The permission is checked again on return; if granted, install runs again with the same
        // file.
        if (activity.packageManager.canRequestPackageInstalls()) install(activity)
        else message = "Установка не разрешена. Нажмите «Установить», чтобы повторить"
    }

    override fun onCleared() {
        // Interrupts any running task and drops queued ones when the model is destroyed.
        worker.shutdownNow()
        super.onCleared()
    }
}
