/*
 * Closed set of lobby requests: the objects carry no data, while the classes carry a join code,
 * target room id, ready flag or name.
 */
package ru.nordadex.game.protocol

sealed interface LobbyBody {
    data object CreateRoom : LobbyBody
    data object CreateOpenRoom : LobbyBody
    data class JoinRoom(val code: String) : LobbyBody
    data class JoinOpenRoom(val targetRoomId: String) : LobbyBody
    data object LeaveRoom : LobbyBody
    data class SetReady(val ready: Boolean) : LobbyBody
    data class Rename(val name: String) : LobbyBody
}
