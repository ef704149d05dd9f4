// Stand-in for the Hato release servers downloads.example and releases.example (they can't be had):
// HTTPS on 127.0.0.1:443 with the certificate of server.p12, serving latest.json and an APK of a
// newer version that aapt builds on start, with the ranged reads ApkTransfer asks for. The JVM is
// pointed at it by settings, not by code: -Djdk.net.hosts.file=stubs/releases/hosts and the trust
// store stubs/releases/trust.p12 (password "standin"), as the pom's test runs do.
package ru.nordadex.game.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.random.Random

/**
 * Serves version [versionCode] ([versionName]) of the app. With [corrupt], the APK it sends differs
 * by one byte from the one latest.json describes.
 */
class StandInReleaseServer(
    val versionCode: Int = 82,
    val versionName: String = "0.9.71",
    var corrupt: Boolean = false,
    port: Int = 443,
) : AutoCloseable {
    val apk: ByteArray = buildApk()
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /** The Range headers of the APK requests, in order. */
    val ranges = CopyOnWriteArrayList<String?>()

    private val workers = Executors.newFixedThreadPool(2)
    private val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls())
        executor = workers
        createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    private fun tls(): SSLContext {
        val password = "standin".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(STUBS, "server.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    /** A real, unsigned APK of the newer version, padded past 2 MiB so that it comes in three ranges. */
    private fun buildApk(): ByteArray {
        val dir = Files.createTempDirectory("hato-release").toFile()
        File(dir, "AndroidManifest.xml").writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="ru.nordadex.game" """ +
                """android:versionCode="$versionCode" android:versionName="$versionName">""" +
                """<uses-sdk android:minSdkVersion="26" android:targetSdkVersion="35" /><application android:label="Hato" /></manifest>""",
        )
        File(dir, "assets").mkdirs()
        File(dir, "assets/padding.bin").writeBytes(Random(versionCode).nextBytes(2_500_000))
        val process = ProcessBuilder(
            "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-A", "assets", "-F", "Hato.apk",
        ).directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "aapt failed: $output" }
        return File(dir, "Hato.apk").readBytes().also { dir.deleteRecursively() }
    }

    val latestJson: String
        get() = """{"versionCode":$versionCode,"versionName":"$versionName",""" +
            """"apkUrl":"https://releases.example/android/releases/$versionCode/Hato.apk",""" +
            """"sha256":"$sha256","size":${apk.size},"minSdk":26,"packageName":"ru.nordadex.game"}"""

    private fun handle(exchange: HttpExchange) {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val path = exchange.requestURI.path
        when {
            host == "downloads.example" && path == "/android/latest.json" -> {
                val body = latestJson.toByteArray()
                exchange.responseHeaders["Content-Type"] = "application/json"
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            host == "releases.example" && path == "/android/releases/$versionCode/Hato.apk" -> {
                val served = if (corrupt) apk.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() } else apk
                val range = exchange.requestHeaders.getFirst("Range")
                ranges += range
                exchange.responseHeaders["Content-Type"] = "application/vnd.android.package-archive"
                // Only the bytes=start-end form is matched here; an open-ended range such as
                // bytes=N- or a multi-part range gets the whole APK with 200, which HTTP permits
                // in place of 206.
                val match = range?.let { Regex("bytes=(\\d+)-(\\d+)").matchEntire(it) }
                if (match == null) {
                    exchange.sendResponseHeaders(200, served.size.toLong())
                    exchange.responseBody.write(served)
                } else {
                    val start = match.groupValues[1].toInt()
                    val end = minOf(match.groupValues[2].toInt(), served.size - 1)
                    exchange.responseHeaders["Content-Range"] = "bytes $start-$end/${served.size}"
                    exchange.sendResponseHeaders(206, (end - start + 1).toLong())
                    exchange.responseBody.write(served, start, end - start + 1)
                }
            }
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    override fun close() {
        https.stop(0)
        workers.shutdownNow()
    }

    companion object {
        /** This folder: the key store and the hosts file are read from here. */
        val STUBS = File(System.getProperty("hato.stubs", "stubs/releases"))
    }
}
