/*
 * Reports true when a press starts and false when it ends, so a card preview shows only while
 * held.
 */
package ru.nordadex.game.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.holdToInspect(onInspect: (Boolean) -> Unit): Modifier = composed {
    // Lets pointerInput(Unit) keep one gesture loop while still calling the newest callback.
    val currentInspect by rememberUpdatedState(onInspect)
    pointerInput(Unit) {
        detectTapGestures(onPress = {
            currentInspect(true)
            try {
                tryAwaitRelease()
            } finally {
                // Runs whether the press is released or cancelled, so inspection is always
                // switched off.
                currentInspect(false)
            }
        })
    }
}
