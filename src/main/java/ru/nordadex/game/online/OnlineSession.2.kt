package ru.nordadex.game.online

import java.net.URI

import ru.nordadex.game.protocol.LobbyError

/** The public game endpoint. */
internal const val PUBLIC_ONLINE_ENDPOINT = "https://online-game.example/"

/** Moves profiles that still point at the old public address over to the current endpoint. */
internal fun migratePublicOnlineProfile(profile: OnlineProfile): OnlineProfile {
    // A stored endpoint that does not parse or does not pass validation is returned unchanged
    // instead of failing.
    val endpoint = runCatching { onlineEndpoint(profile.endpoint, debug = false) }.getOrNull() ?: return profile
    // Port -1 means no explicit port, so both the bare form and the explicit 443 form of this
    // address are moved.
    return if (endpoint.host == "203.0.113.39" && endpoint.port in listOf(-1, 443))
        profile.copy(endpoint = PUBLIC_ONLINE_ENDPOINT)
    else profile
}

/** Validates the server origin from user input. Cleartext is accepted only for 127.0.0.1 in debug. */
internal fun onlineEndpoint(value: String, debug: Boolean): URI {
    val uri = try {
        URI(value.trim())
    } catch (_: Exception) {
        throw OnlineProblem("Проверьте адрес сервера.")
    }
    // Only an origin is accepted: the path must be empty or a single slash.
    val root = uri.rawPath == null || uri.rawPath.isEmpty() || uri.rawPath == "/"
    val safeScheme = uri.scheme == "https" || debug && uri.scheme == "http" && uri.host == "127.0.0.1"
    // Port -1 (absent) passes, while 0 and anything outside 1..65535 are rejected.
    if (uri.host.isNullOrBlank() || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null
        || !root || uri.port < -1 || uri.port > 65535 || uri.port == 0 || !safeScheme
    ) throw OnlineProblem("Нужен адрес HTTPS. Локальный HTTP доступен только для проверки.")
    // Only the scheme, the lowercased host and the port are kept, so the result always ends in "/"
    // and never carries user info, a query or a fragment.
    return URI(uri.scheme, null, uri.host.lowercase(), uri.port, "/", null, null)
}

internal fun lobbyError(error: LobbyError): String = when (error) {
    LobbyError.ROOM_NOT_FOUND -> "Комната не найдена. Проверьте код."
    LobbyError.ROOM_FULL -> "В комнате уже восемь человек."
    LobbyError.ALREADY_IN_ROOM -> "Вы уже в комнате. Обновите состав."
    LobbyError.NOT_IN_ROOM, LobbyError.STALE_ROOM -> "Состав изменился. Обновите комнату."
    LobbyError.GAME_IN_PROGRESS -> "Партия идёт. Свободного бота для замены нет или действие недоступно за столом."
    LobbyError.ACTION_ID_REUSED -> "Сервер отклонил повтор действия. Обновите комнату."
}
