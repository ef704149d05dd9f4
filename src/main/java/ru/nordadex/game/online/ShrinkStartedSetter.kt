/*
 * Sets the given Compose state flag to true when shrinking begins.
 */
package ru.nordadex.game.online

import androidx.compose.runtime.MutableState

fun markShrinkStarted(shrinkStarted: MutableState<Boolean>) {
    shrinkStarted.value = true
}
