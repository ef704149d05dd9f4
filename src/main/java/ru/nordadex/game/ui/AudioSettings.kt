/*
 * Three independent toggles for effects, music and vibration, all on by default.
 */
package ru.nordadex.game.ui

data class AudioSettings(
    val effects: Boolean = true,
    val music: Boolean = true,
    val vibration: Boolean = true,
)
