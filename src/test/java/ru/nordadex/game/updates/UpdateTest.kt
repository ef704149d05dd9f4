/*
 * Runs the in-app update flow end to end under Robolectric. Returning to the foreground triggers
 * the check against StandInReleaseServer, and the offer's download button fetches the APK in
 * ranged chunks. Install first sends the player to the unknown-sources settings, then opens the
 * system installer through a content URI. UpdateModel is read through the activity's
 * ViewModelProvider so the test can wait on its busy flag, and each step is awaited by the text
 * the screen shows before the next click.
 */
package ru.nordadex.game.updates

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.nordadex.game.MainActivity
import ru.nordadex.game.awaitUntil
import ru.nordadex.game.shows
import ru.nordadex.game.forgetEarlierApplication
import ru.nordadex.game.stubs.StandInReleaseServer

/**
 * The update job through HatoApp against the stand-in release server. Robolectric can't read an
 * APK archive, so the package manager is told what a device reads from the stand-in's APK.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class UpdateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val server = StandInReleaseServer()

    init {
        // Runs in the constructor, so it happens before the rule launches MainActivity for the
        // test.
        forgetEarlierApplication()
    }

    @After
    fun stop() = server.close()

    /**
     * ViewModelProvider returns the same UpdateModel instance for as long as the activity's
     * ViewModelStore lives, so the test reads the model the screen uses.
     */
    private fun model() = ViewModelProvider(compose.activity)[UpdateModel::class.java]

    /** The automatic check runs when the app comes back to the foreground. */
    private fun offer() {
        // Waits until UpdateModel is no longer busy, so the check below does not overlap with work
        // from the restored state.
        compose.awaitUntil("the restored state") { !model().busy }
        // Dropping from RESUMED to STARTED and back is a pause and a resume, the foreground return
        // that starts the automatic check.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.awaitUntil("the offer") { compose.shows("Обновление Хато 0.9.71") }
    }

    @Test
    fun aNewerReleaseIsOfferedDownloadedInChunksVerifiedAndInstalledWithPermission() {
        // The installed app and the archive get the same 64-byte signature.
        val signer = Signature(ByteArray(64) { it.toByte() })
        val packages = shadowOf(compose.activity.packageManager)
        packages.getInternalMutablePackageInfo(compose.activity.packageName).signatures = arrayOf(signer)
        val updates = File(compose.activity.filesDir, "updates")
        // The archive info describes the same package at versionCode 82, name 0.9.71, with
        // minSdkVersion 26.
        val archive = PackageInfo().apply {
            packageName = "ru.nordadex.game"
            versionCode = 82
            versionName = "0.9.71"
            applicationInfo = compose.activity.applicationInfo.apply { minSdkVersion = 26 }
            signatures = arrayOf(signer)
        }
        // Both the partial file path and the final file path answer with this archive info.
        listOf("Hato.part", "Hato.apk").forEach { packages.setPackageArchiveInfo(File(updates, it).absolutePath, archive) }
        offer()
        compose.onNodeWithText("Скачать").performClick()
        compose.awaitUntil("the download") { compose.shows("Обновление 0.9.71 скачано. Можно установить") }
        // Chunks are 1_048_576 bytes: two full ranges, then a last range ending at the APK's final
        // byte, so this APK is over 2 MiB and at most 3 MiB.
        assertEquals(listOf("bytes=0-1048575", "bytes=1048576-2097151", "bytes=2097152-${server.apk.size - 1}"), server.ranges)
        assertEquals(server.apk.toList(), File(updates, "Hato.apk").readBytes().toList())
        // Without the permission, install opens its settings first.
        compose.onNodeWithText("Установить").performClick()
        compose.awaitUntil("the permission request") { compose.shows("Разрешите установку для Хато") }
        // The first activity started is the unknown-app-sources settings screen for this package.
        val settings = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:ru.nordadex.game", settings.dataString)
        // Once installs are allowed, another pause and resume lets the flow move on to the
        // installer.
        packages.setCanRequestPackageInstalls(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.awaitUntil("the installer") { compose.shows("Подтвердите обновление в окне Android") }
        val installer = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer receives the APK through a content URI under updates/, not through a file
        // path.
        assertEquals("content://ru.nordadex.game.updates/updates/Hato.apk", installer.dataString)
    }

    @Test
    fun aCorruptedApkIsRefused() {
        server.corrupt = true
        offer()
        compose.onNodeWithText("Скачать").performClick()
        compose.awaitUntil("the refusal") { compose.shows("APK повреждён. Скачайте заново") }
        // After the refusal, no Hato.apk is left in the updates folder.
        assertEquals(false, File(compose.activity.filesDir, "updates/Hato.apk").exists())
    }
}
