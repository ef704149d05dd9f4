/*
 * Describes one release and rejects bad values at construction: the version name format, a size
 * from 1 byte up to 128 MiB, a minSdk of 26 or more, a fixed package name, a lowercase hex
 * SHA-256, and an HTTPS URL on a fixed host whose path contains the versionCode. available decides
 * whether the release is offered.
 */
package ru.nordadex.game.updates

import java.net.URI

data class UpdateRelease(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val size: Long,
    val minSdk: Int,
    val packageName: String,
) {
    init {
        require(versionCode > 0 && versionName.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+")))
        require(size in 1..(128 * 1024 * 1024) && minSdk >= 26)
        require(
            packageName == "ru.nordadex.game" &&
                sha256.matches(Regex("[a-f0-9]{64}")),
        )
        val parsed = URI(apkUrl)
        // The URL must match exactly, with no port, user info, query or fragment; for versionCode
        // 71 the path must be /android/releases/71/Hato.apk.
        require(
            parsed.scheme == "https" &&
                parsed.host == "releases.example" &&
                parsed.port == -1 &&
                parsed.rawUserInfo == null &&
                parsed.rawQuery == null &&
                parsed.rawFragment == null &&
                parsed.rawPath == "/android/releases/$versionCode/Hato.apk",
        )
    }

    /**
     * For example, versionCode 71 with minSdk 26 is available for installed version 70 on SDK 30,
     * but not on SDK 25.
     */
    fun available(installedVersion: Int, sdk: Int) =
        versionCode > installedVersion && minSdk <= sdk
}
