/*
 * Talks to the game server over HTTP for lobby, game, observer, chat, achievement and
 * wallet-recovery calls, implementing LobbyGateway and GameGateway. Each public method picks a
 * path, an optional body from a wire codec, the media type it accepts and a size cap. It passes
 * these to the private request helper and decodes the returned bytes with the matching codec. The
 * helper opens one HttpURLConnection per call, checks status, content type and length, and turns
 * failures into OnlineProblem or OnlineGameUnavailable. Apart from the endpoint and credential
 * fixed at construction, the class keeps no state between calls.
 */
package ru.nordadex.game.online

import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import ru.nordadex.game.protocol.AchievementClaim
import ru.nordadex.game.protocol.AchievementSnapshot
import ru.nordadex.game.protocol.AchievementsWireCodec
import ru.nordadex.game.protocol.ChatFeed
import ru.nordadex.game.protocol.ChatRequest
import ru.nordadex.game.protocol.GameCommand
import ru.nordadex.game.protocol.GameWireCodec
import ru.nordadex.game.protocol.LobbyCommand
import ru.nordadex.game.protocol.LobbySnapshot
import ru.nordadex.game.protocol.LobbyWireCodec
import ru.nordadex.game.protocol.ObserverSnapshot
import ru.nordadex.game.protocol.ObserverWireCodec
import ru.nordadex.game.protocol.OpenRoomsWireCodec
import ru.nordadex.game.protocol.PresentationCursor
import ru.nordadex.game.protocol.PresentationWireCodec
import ru.nordadex.game.protocol.QuickChatCodec
import ru.nordadex.game.protocol.WalletRecoveryWireCodec

class AndroidLobbyClient(profile: OnlineProfile, debug: Boolean) : LobbyGateway, GameGateway {
    /**
     * Both values are read once from the profile; every request resolves its path against this
     * endpoint and sends the credential as a bearer token.
     */
    private val endpoint = onlineEndpoint(profile.endpoint, debug)
    private val credential = profile.credential

    /**
     * Registration POSTs the encoded name to the same identity path that identity() reads with
     * GET, and both decode the reply as an identity.
     */
    override fun register(name: String) = LobbyWireCodec.decodeIdentity(request("identity", LobbyWireCodec.encodeRegistration(name)))
    override fun identity() = LobbyWireCodec.decodeIdentity(request("identity", null))
    override fun heartbeat() {
        // A non-null empty body makes this a POST with zero content length; the reply must be
        // exactly the single byte 1, and any other body, including an empty one, throws
        // OnlineProblem.
        val body = request("presence", ByteArray(0))
        if (!body.contentEquals(byteArrayOf(1))) throw OnlineProblem("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0435 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435 \u0441\u0432\u044f\u0437\u0438.")
    }
    override fun snapshot(): LobbySnapshot {
        // This takes two round trips to the room path: first the lobby snapshot under the default
        // media type, then the wallet view. An error in either one propagates.
        val snapshot = LobbyWireCodec.decodeSnapshot(request("room", null))
        // Wallet recovery state is an optional second view of the same resource, selected by media type.
        val bytes = request("room", null, WALLET_CLOCK_MEDIA, WalletRecoveryWireCodec.MAX_BYTES, optional = true)
        // An empty array means the wallet view was absent, so the plain snapshot is returned
        // unchanged; otherwise the recovery balance replaces the wallet balance and the whole
        // recovery record is attached.
        return if (bytes.isEmpty()) snapshot else {
            val wallet = WalletRecoveryWireCodec.decode(bytes)
            snapshot.copy(wallet = snapshot.wallet.copy(balance = wallet.balance), recovery = wallet)
        }
    }
    override fun openRooms() = OpenRoomsWireCodec.decode(request("rooms", null, OPEN_ROOMS_MEDIA, OpenRoomsWireCodec.MAX_BYTES))
    override fun send(command: LobbyCommand) = LobbyWireCodec.decodeReceipt(request("room", LobbyWireCodec.encodeCommand(command)))
    /**
     * Snapshots are capped by MAX_SNAPSHOT_BYTES while command receipts below use MAX_BYTES; both
     * go to the game path, so a 409 on either surfaces as OnlineGameUnavailable.
     */
    override fun gameSnapshot() = GameWireCodec.decodeSnapshot(request("game", null, GAME_MEDIA, GameWireCodec.MAX_SNAPSHOT_BYTES))

    /**
     * This is not an override of either gateway; a 409 on the observe path also becomes
     * OnlineGameUnavailable.
     */
    fun observerSnapshot(): ObserverSnapshot = ObserverWireCodec.decode(request("observe", null, OBSERVER_MEDIA, ObserverWireCodec.MAX_BYTES))
    override fun sendGame(command: GameCommand) = GameWireCodec.decodeReceipt(request("game", GameWireCodec.encodeCommand(command), GAME_MEDIA, GameWireCodec.MAX_BYTES))
    /**
     * The cursor is always sent as a body, so the event feed is fetched with POST rather than GET.
     */
    override fun events(cursor: PresentationCursor) = PresentationWireCodec.decodeFeed(
        request("events", PresentationWireCodec.encodeCursor(cursor), EVENTS_MEDIA, PresentationWireCodec.MAX_FEED_BYTES)
    )

    /**
     * Chat is optional: a 404, or a reply typed with the plain lobby media, yields null instead of
     * an error.
     */
    fun chat(value: ChatRequest): ChatFeed? {
        val bytes = request("chat", QuickChatCodec.encodeRequest(value), CHAT_MEDIA, QuickChatCodec.MAX_BYTES, optional = true)
        return if (bytes.isEmpty()) null else QuickChatCodec.decodeFeed(bytes)
    }

    /**
     * With no claim the call is a GET that only reads achievements; with a claim it POSTs the
     * encoded claim. Only the media type separates this from lobby calls on the room path, and it
     * selects the achievement-specific 409 message.
     */
    fun achievements(claim: AchievementClaim? = null): AchievementSnapshot {
        val body = claim?.let { AchievementsWireCodec.encodeClaim(it) }
        val bytes = request("room", body, ACHIEVEMENTS_MEDIA, AchievementsWireCodec.MAX_BYTES)
        return AchievementsWireCodec.decodeSnapshot(bytes)
    }

    // Optional requests yield an empty array on 404 or when the server answers with the plain lobby media type.
    private fun request(
        path: String,
        body: ByteArray?,
        media: String = MEDIA,
        maxBytes: Int = LobbyWireCodec.MAX_BYTES,
        optional: Boolean = false,
    ): ByteArray {
        // The finally block disconnects this connection on every exit, including thrown errors, so
        // no connection is reused across calls.
        val connection = endpoint.resolve(path).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 3000
            connection.readTimeout = 5000
            // Redirects are not followed, so any 3xx status falls through to the generic rejection
            // branch.
            connection.instanceFollowRedirects = false
            connection.requestMethod = if (body == null) "GET" else "POST"
            connection.setRequestProperty("Authorization", "Bearer $credential")
            connection.setRequestProperty("Accept", media)
            connection.setRequestProperty("X-Hato-Platform", "android")
            connection.setRequestProperty("X-Hato-Version", "0.9.70")
            // The OS header is sent only when the release string is non-blank, cut to its first 40
            // characters.
            Build.VERSION.RELEASE?.takeIf { it.isNotBlank() }?.let { connection.setRequestProperty("X-Hato-OS", "Android ${it.take(40)}") }
            if (body != null) {
                connection.doOutput = true
                // Fixed-length streaming declares a content length equal to the body size, which
                // is zero for the heartbeat; Content-Type reuses the accepted media type.
                connection.setFixedLengthStreamingMode(body.size)
                connection.setRequestProperty("Content-Type", media)
                connection.outputStream.use { it.write(body) }
            }
            return when (connection.responseCode) {
                // The content type must equal the media string exactly. A declared length above
                // maxBytes is rejected before reading, while an unknown length reports -1 and is
                // left to the streaming check.
                200 -> if (optional && connection.contentType == MEDIA) ByteArray(0)
                    else if (connection.contentType != media || connection.contentLengthLong > maxBytes) {
                        throw OnlineProblem("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u043e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430.")
                    } else connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(512)
                        while (true) {
                            // Each read asks for at most maxBytes + 1 minus what is held, so at
                            // most one byte past the cap is buffered. With maxBytes 1000, a first
                            // read of 512 leaves a limit of 489, and reaching 1001 throws. Since
                            // the check below throws once the size passes the cap, the requested
                            // length never drops to zero.
                            val read = input.read(buffer, 0, minOf(buffer.size, maxBytes + 1 - output.size()))
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            if (output.size() > maxBytes) throw OnlineProblem("\u041e\u0442\u0432\u0435\u0442 \u0441\u0435\u0440\u0432\u0435\u0440\u0430 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u0431\u043e\u043b\u044c\u0448\u043e\u0439.")
                        }
                        output.toByteArray()
                    }
                401 -> throw OnlineProblem("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u0432\u0430\u0448 \u043f\u0440\u043e\u0444\u0438\u043b\u044c. \u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u044b.")
                // Only optional calls treat 404 as absence and get an empty array; every other
                // call throws.
                404 -> if (optional) ByteArray(0) else throw OnlineProblem("\u0421\u0435\u0440\u0432\u0435\u0440 \u043e\u0442\u043a\u043b\u043e\u043d\u0438\u043b \u0437\u0430\u043f\u0440\u043e\u0441. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u0437\u0436\u0435.")
                // The achievements media type is checked first. Then the game, events, presence
                // and observe paths raise OnlineGameUnavailable, and all other paths get a
                // separate OnlineProblem message.
                409 -> if (media == ACHIEVEMENTS_MEDIA)
                    throw OnlineProblem("\u041d\u0430\u0433\u0440\u0430\u0434\u0443 \u0441\u0435\u0439\u0447\u0430\u0441 \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043d\u0435\u043b\u044c\u0437\u044f. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u0434\u043e\u0441\u0442\u0438\u0436\u0435\u043d\u0438\u044f \u043f\u043e\u0441\u043b\u0435 \u043f\u0430\u0440\u0442\u0438\u0438.")
                    else if (path == "game" || path == "events" || path == "presence" || path == "observe") throw OnlineGameUnavailable()
                    else throw OnlineProblem("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u0438\u043c\u044f \u043f\u0440\u043e\u0444\u0438\u043b\u044f. \u0421\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0435 \u0434\u0430\u043d\u043d\u044b\u0435 \u043d\u0435 \u0438\u0437\u043c\u0435\u043d\u0435\u043d\u044b.")
                429 -> throw OnlineProblem("\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043c\u043d\u043e\u0433\u043e \u0437\u0430\u043f\u0440\u043e\u0441\u043e\u0432. \u041f\u043e\u0434\u043e\u0436\u0434\u0438\u0442\u0435 \u043d\u0435\u0441\u043a\u043e\u043b\u044c\u043a\u043e \u0441\u0435\u043a\u0443\u043d\u0434 \u0438 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\u00bb.")
                503 -> throw OnlineProblem("\u0421\u0435\u0440\u0432\u0435\u0440 \u0432\u0440\u0435\u043c\u0435\u043d\u043d\u043e \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u0437\u0436\u0435.")
                else -> throw OnlineProblem("\u0421\u0435\u0440\u0432\u0435\u0440 \u043e\u0442\u043a\u043b\u043e\u043d\u0438\u043b \u0437\u0430\u043f\u0440\u043e\u0441. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u043e\u0437\u0436\u0435.")
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        /**
         * MEDIA is the default Accept type and also the reply type that makes an optional request
         * return an empty array.
         */
        const val MEDIA = "application/vnd.hato.lobby-v5+octet-stream"
        const val EVENTS_MEDIA = "application/vnd.hato.events-v1+octet-stream"
        const val GAME_MEDIA = "application/vnd.hato.v1+octet-stream"
        private const val CHAT_MEDIA = "application/vnd.hato.chat-v1+octet-stream"
        private const val OPEN_ROOMS_MEDIA = "application/vnd.hato.open-rooms-v1+octet-stream"
        private const val OBSERVER_MEDIA = "application/vnd.hato.observer-v1+octet-stream"
        private const val WALLET_CLOCK_MEDIA = "application/vnd.hato.wallet-clock-v1+octet-stream"
        private const val ACHIEVEMENTS_MEDIA = "application/vnd.hato.achievements-v1+octet-stream"
    }
}
