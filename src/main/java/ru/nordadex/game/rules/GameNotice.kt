/*
 * Serializable announcement record; the planner suppresses repeats by id and picks sounds from
 * title and subtitle.
 */
package ru.nordadex.game.rules

import java.io.Serializable

data class GameNotice(val id: Int, val player: Int, val title: String, val subtitle: String, val wealth: Boolean = false) : Serializable {
    companion object {
        private const val serialVersionUID = 8891911793996639321L
    }
}
