// Stand-in for the Hato game server (the real server can't be had): plain HTTP on 127.0.0.1,
// answering every request AndroidLobbyClient makes with the project's own codecs, and a clock
// thread that advances the games. Start it with the command in the README.
package ru.nordadex.game.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import ru.nordadex.game.protocol.AchievementsWireCodec
import ru.nordadex.game.protocol.GameWireCodec
import ru.nordadex.game.protocol.LobbyWireCodec
import ru.nordadex.game.protocol.ObserverWireCodec
import ru.nordadex.game.protocol.OpenRoomsWireCodec
import ru.nordadex.game.protocol.PresentationWireCodec
import ru.nordadex.game.protocol.QuickChatCodec
import ru.nordadex.game.protocol.WalletRecoveryWireCodec

/**
 * The server on 127.0.0.1:[port] (0 picks a free port). With [fast], games are dealt at the fast
 * playback speed, so that a round passes in about a minute.
 */
class StandInGameServer(port: Int = 0, fast: Boolean = false) : AutoCloseable {
    fun now(): Long = System.currentTimeMillis()

    val lobby = StandInLobby(::now, fast)
    private val workers = Executors.newFixedThreadPool(4)
    private var http = listen(port)
    private val ticker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    val port: Int = http.address.port
    val endpoint: String get() = "http://127.0.0.1:$port/"

    init {
        ticker.scheduleWithFixedDelay({ runCatching { lobby.tick() }.onFailure { it.printStackTrace() } }, 100, 100, TimeUnit.MILLISECONDS)
    }

    private fun listen(port: Int) = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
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

    /** Stops listening, as a server that went away; the games go on. */
    fun pause() = http.stop(0)

    /** Listens again on the same port. */
    fun resume() {
        http = listen(port)
    }

    private fun handle(exchange: HttpExchange) {
        val media = exchange.requestHeaders.getFirst("Accept").orEmpty()
        val credential = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val post = exchange.requestMethod == "POST"
        val body = exchange.requestBody.readBytes()
        try {
            if (post && exchange.requestHeaders.getFirst("Content-Type") != media) throw Refusal(415)
            val answer = route(exchange.requestURI.path, media, credential, if (post) body else null)
            exchange.responseHeaders["Content-Type"] = media
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.write(answer)
        } catch (refusal: Refusal) {
            exchange.sendResponseHeaders(refusal.status, -1)
        } catch (_: IllegalArgumentException) {
            exchange.sendResponseHeaders(400, -1)
        }
    }

    private fun route(path: String, media: String, credential: String, body: ByteArray?): ByteArray = when {
        path == "/identity" && media == LobbyWireCodec.MEDIA_TYPE -> LobbyWireCodec.encodeIdentity(
            if (body == null) lobby.identity(credential) else lobby.register(credential, LobbyWireCodec.decodeRegistration(body)),
        )
        path == "/presence" && body != null && media == LobbyWireCodec.MEDIA_TYPE -> {
            require(body.isEmpty())
            lobby.heartbeat(credential)
            byteArrayOf(1)
        }
        // /room is one resource in several media types.
        path == "/room" && media == LobbyWireCodec.MEDIA_TYPE -> if (body == null) LobbyWireCodec.encodeSnapshot(lobby.snapshot(credential))
            else LobbyWireCodec.encodeReceipt(lobby.send(credential, LobbyWireCodec.decodeCommand(body)))
        path == "/room" && media == WalletRecoveryWireCodec.MEDIA_TYPE && body == null ->
            WalletRecoveryWireCodec.encode(lobby.walletClock(credential))
        path == "/room" && media == AchievementsWireCodec.MEDIA_TYPE ->
            AchievementsWireCodec.encodeSnapshot(lobby.achievements(credential, body?.let(AchievementsWireCodec::decodeClaim)))
        path == "/rooms" && media == OpenRoomsWireCodec.MEDIA_TYPE && body == null -> {
            lobby.identity(credential)
            OpenRoomsWireCodec.encode(lobby.openRooms())
        }
        path == "/game" && media == GameWireCodec.MEDIA_TYPE -> if (body == null) GameWireCodec.encodeSnapshot(lobby.gameSnapshot(credential))
            else GameWireCodec.encodeReceipt(lobby.receive(credential, GameWireCodec.decodeCommand(body)))
        path == "/events" && media == EVENTS_MEDIA && body != null ->
            PresentationWireCodec.encodeFeed(lobby.events(credential, PresentationWireCodec.decodeCursor(body)))
        path == "/observe" && media == ObserverWireCodec.MEDIA_TYPE && body == null ->
            ObserverWireCodec.encode(lobby.observe(credential))
        path == "/chat" && media == QuickChatCodec.MEDIA_TYPE && body != null ->
            QuickChatCodec.encodeFeed(lobby.chat(credential, QuickChatCodec.decodeRequest(body)), QuickChatCodec.requestVersion(body))
        else -> throw Refusal(404)
    }

    override fun close() {
        ticker.shutdownNow()
        http.stop(0)
        workers.shutdownNow()
    }

    companion object {
        const val EVENTS_MEDIA = "application/vnd.hato.events-v1+octet-stream"
    }
}

/** Starts the stand-in on the port given (default 8080; --fast for fast games) and serves until stopped. */
fun main(args: Array<String>) {
    val server = StandInGameServer(args.firstOrNull()?.toInt() ?: 8080, "--fast" in args)
    println("Stand-in game server on ${server.endpoint}")
    Thread.currentThread().join()
}
