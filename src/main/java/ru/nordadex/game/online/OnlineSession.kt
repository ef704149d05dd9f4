/*
 * Keeps one stored online profile and runs lobby traffic through it. connect creates the profile
 * with a fresh random credential. refresh checks the stored identity against the server and
 * delivers any pending command. act stores a new command as pending and then calls refresh. Every
 * public method reloads the profile from the store and builds the gateway from it, so the store is
 * the only state shared between calls. The helpers below check server addresses, move profiles off
 * an old public address and turn lobby errors into messages.
 */
package ru.nordadex.game.online

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.protocol.LobbyCommand
import ru.nordadex.game.protocol.LobbySnapshot
import ru.nordadex.game.protocol.LobbyWireCodec
import ru.nordadex.game.protocol.OpenRoomDirectory
import java.net.URI
import ru.nordadex.game.protocol.LobbyError

class OnlineSession(
    private val store: ProfileStore,
    private val gateway: (OnlineProfile) -> LobbyGateway,
    private val debug: Boolean,
) {
    private fun current(): OnlineProfile? = store.load()
    private fun save(p: OnlineProfile) = store.save(p)

    fun hasProfile(): Boolean = current() != null

    fun openRooms(): OpenRoomDirectory {
        val p = current() ?: throw OnlineProblem("Сначала войдите по имени.")
        // The saved address is checked again on each call, so one accepted under debug rules fails
        // once debug is off.
        onlineEndpoint(p.endpoint, debug)
        return gateway(p).openRooms()
    }

    fun connect(endpoint: String, name: String): LobbySnapshot {
        // An existing profile wins. The given endpoint and name are then ignored, and only refresh
        // runs.
        if (current() == null) {
            val clean = name.trim()
            if (clean.isBlank()) throw OnlineProblem("Введите имя.")
            if (clean.any { it.isISOControl() }) {
                throw OnlineProblem("Уберите из имени переносы строк и служебные символы.")
            }
            // Both limits apply. For example, 200 Cyrillic letters pass the 256-character check
            // but take 400 UTF-8 bytes, so the name is rejected.
            if (clean.length > 256 || clean.encodeToByteArray().size > 256) {
                throw OnlineProblem("Имя слишком длинное. Сократите его.")
            }
            // A trial encoding turns codec rejections into a user message before anything is
            // saved.
            try { LobbyWireCodec.encodeRegistration(clean) }
            catch (e: IllegalArgumentException) { throw OnlineProblem("Проверьте имя: оно содержит неподдерживаемые символы.") }
            val address = onlineEndpoint(endpoint, debug).toString()
            // 32 random bytes give a 43-character URL-safe credential with no padding.
            val random = ByteArray(32).also { SecureRandom().nextBytes(it) }
            val credential = Base64.getUrlEncoder().withoutPadding().encodeToString(random)
            save(OnlineProfile(address, credential, clean))
        }
        return refresh()
    }

    fun refresh(): LobbySnapshot {
        var p = current() ?: throw OnlineProblem("Сначала войдите по имени.")
        onlineEndpoint(p.endpoint, debug)
        val client = gateway(p)
        // A profile without identity registers under its saved name. If the server returns a
        // different name, refresh stops before anything is stored.
        var id = if (p.identity != null) client.identity() else client.register(p.name).also { registered ->
            if (registered.name != p.name) throw OnlineProblem("Не удалось подтвердить ваш профиль. Сохранённые данные не изменены.")
        }
        // A different player id means the credential now answers for someone else, so the stored
        // profile is left unchanged.
        if (p.identity != null && p.identity!!.playerId != id.playerId) throw OnlineProblem("Не удалось подтвердить ваш профиль. Сохранённые данные не изменены.")
        if (p.identity != id || p.name != id.name) { p = p.with(identity = id, name = id.name); save(p) }
        p.pending?.let { command ->
            val receipt = client.send(command)
            if (receipt.actionId != command.actionId) throw OnlineProblem("Некорректное подтверждение сервера.")
            // Pending is cleared and saved before the accepted check, so a rejected command is not
            // sent again by the next refresh.
            p = p.with(pending = null); save(p)
            if (!receipt.accepted) throw OnlineProblem(lobbyError(receipt.error!!))
            // A rename changes the server-side name, so the identity is read again and the new
            // name is saved.
            if (command.body is LobbyBody.Rename) {
                id = client.identity()
                if (id.playerId != p.identity!!.playerId) {
                    throw OnlineProblem(
                        "Не удалось подтвердить имя профиля. Сохранённые данные не изменены.",
                    )
                }
                if (p.identity != id || p.name != id.name) {
                    p = p.with(identity = id, name = id.name); save(p)
                }
            }
        }
        val snapshot = client.snapshot()
        // The snapshot must describe the same player that was confirmed above.
        if (snapshot.self.playerId != id.playerId) {
            throw OnlineProblem("Не удалось подтвердить ваш профиль. Сохранённые данные не изменены.")
        }
        // The snapshot's own view of the player is saved when it differs from the identity
        // confirmed earlier.
        if (snapshot.self != id) save(p.with(identity = snapshot.self, name = snapshot.self.name))
        return snapshot
    }

    fun act(body: LobbyBody, roomId: String?): LobbySnapshot {
        val p = current() ?: throw OnlineProblem("Сначала войдите по имени.")
        // Only one unconfirmed command can exist at a time. A pending game command also blocks
        // lobby actions.
        if (p.pending != null || p.pendingGame != null) throw OnlineProblem("Повторите неподтверждённое действие кнопкой «Обновить».")
        val command = LobbyCommand(UUID.randomUUID().toString(), body, roomId)
        LobbyWireCodec.encodeCommand(command) // checks that the command can be encoded before it is saved
        // Saving before sending lets a later refresh send the same actionId again if this delivery
        // fails.
        save(p.with(pending = command))
        return refresh()
    }

}

/** The public game endpoint. */
internal const val PUBLIC_ONLINE_ENDPOINT = "https://online-game.example/"

/** Moves profiles that still point at the old public address over to the current endpoint. */
internal fun migratePublicOnlineProfile(profile: OnlineProfile): OnlineProfile {
    // Addresses that fail the non-debug check are returned unchanged.
    val endpoint = runCatching { onlineEndpoint(profile.endpoint, debug = false) }.getOrNull() ?: return profile
    // Port -1 (none given) and port 443 both mean the default HTTPS port.
    return if (endpoint.host == "203.0.113.39" && endpoint.port in listOf(-1, 443))
        OnlineProfile(PUBLIC_ONLINE_ENDPOINT, profile.credential, profile.name, profile.identity, profile.pending, profile.pendingGame)
    else profile
}

/** Validates the server origin from user input. Cleartext is accepted only for 127.0.0.1 in debug. */
internal fun onlineEndpoint(value: String, debug: Boolean): URI {
    val uri = try {
        URI(value.trim())
    } catch (_: Exception) {
        throw OnlineProblem("Проверьте адрес сервера.")
    }
    // Only an empty path or "/" counts as a server root.
    val root = uri.rawPath == null || uri.rawPath.isEmpty() || uri.rawPath == "/"
    // && binds tighter than ||, so plain HTTP passes only with debug on and host 127.0.0.1. The
    // scheme check is case-sensitive.
    val safeScheme = uri.scheme == "https" || debug && uri.scheme == "http" && uri.host == "127.0.0.1"
    if (uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null
        || !root || uri.port < -1 || uri.port > 65535 || uri.port == 0 || !safeScheme
    ) throw OnlineProblem("Нужен адрес HTTPS. Локальный HTTP доступен только для проверки.")
    return URI(uri.scheme, null, uri.host.lowercase(), uri.port, "/", null, null)
}

/**
 * The when is exhaustive, and NOT_IN_ROOM and STALE_ROOM share one message.
 */
internal fun lobbyError(error: LobbyError): String = when (error) {
    LobbyError.ROOM_NOT_FOUND -> "Комната не найдена. Проверьте код."
    LobbyError.ROOM_FULL -> "В комнате уже восемь человек."
    LobbyError.ALREADY_IN_ROOM -> "Вы уже в комнате. Обновите состав."
    LobbyError.NOT_IN_ROOM, LobbyError.STALE_ROOM -> "Состав изменился. Обновите комнату."
    LobbyError.GAME_IN_PROGRESS -> "Партия идёт. Свободного бота для замены нет или действие недоступно за столом."
    LobbyError.ACTION_ID_REUSED -> "Сервер отклонил повтор действия. Обновите комнату."
}
