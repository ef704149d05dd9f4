/*
 * Fetches a JSON release manifest, downloads the APK it names into a temporary file and checks
 * that file before keeping it as the ready update. latest() reads and parses the manifest;
 * download() fills Hato.part through ApkTransfer, runs verify(), renames the file to Hato.apk and
 * only then writes ready.json. restored() reads ready.json back and verifies the stored APK again.
 * All three share one updates directory, and ready.json exists only after a download has passed
 * verification.
 */
package ru.nordadex.game.updates

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class AndroidUpdateClient(private val context: Context) {
    /**
     * Created when the client is constructed; the manifest copy, partial file and finished APK all
     * live here.
     */
    val directory = File(context.filesDir, "updates").apply { mkdirs() }

    private fun connection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            // With redirects off, a 3xx answer to the manifest request fails the 200 check below
            // instead of being followed.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }

    fun latest(): UpdateRelease {
        val conn = connection("https://downloads.example/android/latest.json")
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                error("Сервер обновлений недоступен (${conn.responseCode})")
            }
            // Reads at most one byte past the limit so an oversized response can be detected
            val bytes = conn.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                // Example: with 16,000 bytes buffered, the next read asks for min(1024, 385)
                // bytes, so the total can reach 16,385, which ends the loop and fails the size
                // check.
                while (output.size() <= 16_384) {
                    val count = input.read(buffer, 0, minOf(buffer.size, 16_385 - output.size()))
                    if (count < 0) {
                        break
                    }
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            if (bytes.size > 16_384) {
                error("Некорректный ответ сервера обновлений")
            }
            return parse(String(bytes, Charsets.UTF_8))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * getInt, getString and getLong throw on a missing or mistyped key, so a malformed manifest
     * surfaces as an exception to the caller.
     */
    fun parse(text: String): UpdateRelease = JSONObject(text).let {
        UpdateRelease(
            it.getInt("versionCode"),
            it.getString("versionName"),
            it.getString("apkUrl"),
            it.getString("sha256"),
            it.getLong("size"),
            it.getInt("minSdk"),
            it.getString("packageName")
        )
    }

    /**
     * runCatching turns a missing ready.json, bad JSON or any verify failure into null.
     */
    fun restored(): Pair<UpdateRelease, File>? = runCatching {
        val release = parse(File(directory, "ready.json").readText())
        val apk = File(directory, "Hato.apk")
        verify(apk, release)
        release to apk
    }.getOrNull()

    fun download(release: UpdateRelease, progress: (Int) -> Unit): File {
        // Removing the marker first means an interrupted or failed download leaves no ready.json,
        // so restored() returns null.
        File(directory, "ready.json").delete()
        val temp = File(directory, "Hato.part")
        try {
            val transfer = ApkTransfer({ connection(release.apkUrl) })
            transfer.download(temp, release.size, progress)
            verify(temp, release)
            val apk = File(directory, "Hato.apk")
            if (!temp.renameTo(apk)) error("Не удалось сохранить обновление")
            File(directory, "ready.json").writeText(
                JSONObject()
                    .put("versionCode", release.versionCode)
                    .put("versionName", release.versionName)
                    .put("apkUrl", release.apkUrl)
                    .put("sha256", release.sha256)
                    .put("size", release.size)
                    .put("minSdk", release.minSdk)
                    .put("packageName", release.packageName)
                    .toString()
            )
            return apk
        } finally {
            // After a successful rename nothing exists at this path, so this delete only cleans up
            // after a failure.
            temp.delete()
        }
    }

    fun verify(apk: File, release: UpdateRelease) {
        // Size is checked before hashing, so a file of the wrong length is rejected without
        // reading it.
        if (apk.length() != release.size) error("Неверный размер APK")
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) {
                    break
                }
                digest.update(buffer, 0, count)
            }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0A as "0a", and the comparison
        // is case-sensitive, so the manifest hash must be lowercase.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (actual != release.sha256) error("APK повреждён. Скачайте заново")

        val manager = context.packageManager
        @Suppress("DEPRECATION")
        val candidate = manager.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
            ?: error("Некорректный APK")
        @Suppress("DEPRECATION")
        val installed = manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        // The archive's own package name, version code, version name and minSdk must all equal the
        // manifest's values.
        val version = candidate.packageName == context.packageName &&
            candidate.versionCode == release.versionCode &&
            candidate.versionName == release.versionName &&
            candidate.applicationInfo?.minSdkVersion == release.minSdk
        if (!version) error("APK не соответствует версии")
        // available() is given the installed version code and the device SDK level; a false result
        // rejects the APK.
        if (!release.available(installed.versionCode, Build.VERSION.SDK_INT)) {
            error("Обновление уже установлено или несовместимо")
        }
        // The update must be signed with exactly the same certificates as the installed app
        @Suppress("DEPRECATION")
        val installedSigners = installed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
        @Suppress("DEPRECATION")
        val candidateSigners = candidate.signatures?.map { it.toCharsString() }?.toSet()
        // An installed app with no signatures always fails, and a candidate with none gives null,
        // which never equals a set.
        if (installedSigners.isEmpty() || installedSigners != candidateSigners) {
            error("Подпись APK отличается. Обновление поверх этой установки невозможно")
        }
    }
}
