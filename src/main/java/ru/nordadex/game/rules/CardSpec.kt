/*
 * Serializable card whose id joins family and position, so family 3 at position 1 is 3-1.
 */
package ru.nordadex.game.rules

import java.io.Serializable

data class CardSpec(
    val family: Int,
    val positionFromTop: Int,
    val points: Int,
) : Serializable {
    val id: String = "$family-$positionFromTop"

    companion object {
        private const val serialVersionUID = -8_134_192_378_640_957_034L
    }
}
