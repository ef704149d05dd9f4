/*
 * IOException meaning the server ended the game; recoverPending handles it specially.
 */
package ru.nordadex.game.online

import java.io.IOException

class OnlineGameUnavailable : IOException(
    "Сервер завершил вашу игру. Обновите комнату."
)
