package ru.nordadex.game.online

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

import ru.nordadex.game.protocol.LobbyBody
import ru.nordadex.game.protocol.LobbyCommand
import ru.nordadex.game.protocol.LobbySnapshot
import ru.nordadex.game.protocol.LobbyWireCodec
import ru.nordadex.game.protocol.OpenRoomDirectory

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
        onlineEndpoint(p.endpoint, debug)
        return gateway(p).openRooms()
    }

    fun connect(endpoint: String, name: String): LobbySnapshot {
        // An existing profile is kept as is; endpoint and name are ignored then.
        if (current() == null) {
            val clean = name.trim()
            if (clean.isBlank()) throw OnlineProblem("Введите имя.")
            if (clean.any { it.isISOControl() }) {
                throw OnlineProblem("Уберите из имени переносы строк и служебные символы.")
            }
            // Both limits apply: 256 characters and 256 UTF-8 bytes, so non-ASCII names hit the
            // byte limit sooner.
            if (clean.length > 256 || clean.encodeToByteArray().size > 256) {
                throw OnlineProblem("Имя слишком длинное. Сократите его.")
            }
            // Encoding is tried only to reject names the wire format cannot carry; the result is
            // discarded.
            try { LobbyWireCodec.encodeRegistration(clean) }
            catch (e: IllegalArgumentException) { throw OnlineProblem("Проверьте имя: оно содержит неподдерживаемые символы.") }
            val address = onlineEndpoint(endpoint, debug).toString()
            // The credential is 32 random bytes, giving 43 URL-safe Base64 characters without
            // padding.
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
        // A profile without identity registers; the server must echo the same name or nothing is
        // saved.
        var id = if (p.identity != null) client.identity() else client.register(p.name).also { registered ->
            if (registered.name != p.name) throw OnlineProblem("Не удалось подтвердить ваш профиль. Сохранённые данные не изменены.")
        }
        // A different playerId means the credential maps to another player, so the stored profile
        // is left untouched.
        if (p.identity != null && p.identity!!.playerId != id.playerId) throw OnlineProblem("Не удалось подтвердить ваш профиль. Сохранённые данные не изменены.")
        if (p.identity != id || p.name != id.name) { p = p.with(identity = id, name = id.name); save(p) }
        p.pending?.let { command ->
            val receipt = client.send(command)
            if (receipt.actionId != command.actionId) throw OnlineProblem("Некорректное подтверждение сервера.")
            // The pending command is cleared as soon as its receipt matches, before a rejection is
            // reported, so it is not resent.
            p = p.with(pending = null); save(p)
            if (!receipt.accepted) throw OnlineProblem(lobbyError(receipt.error!!))
            // After a rename the identity is re-read so the stored name follows the server.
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
        if (snapshot.self.playerId != id.playerId) {
            throw OnlineProblem("Не удалось подтвердить ваш профиль. Сохранённые данные не изменены.")
        }
        // The snapshot's self view is the final source for the saved identity and name.
        if (snapshot.self != id) save(p.with(identity = snapshot.self, name = snapshot.self.name))
        return snapshot
    }

    fun act(body: LobbyBody, roomId: String?): LobbySnapshot {
        val p = current() ?: throw OnlineProblem("Сначала войдите по имени.")
        // Only one unconfirmed action at a time; it must be resolved through refresh first.
        if (p.pending != null || p.pendingGame != null) throw OnlineProblem("Повторите неподтверждённое действие кнопкой «Обновить».")
        val command = LobbyCommand(UUID.randomUUID().toString(), body, roomId)
        LobbyWireCodec.encodeCommand(command) // checks that the command can be encoded before it is saved
        // The command is saved before sending so it can be retried by refresh after a failure.
        save(p.with(pending = command))
        return refresh()
    }

}
