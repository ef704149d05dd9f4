/*
 * Supplies a pointer-input handler that runs tap detection with a callback that does nothing with
 * the tap position.
 */
package ru.nordadex.game.online

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object OnlineSettlementTapHandler : PointerInputEventHandler {
    /**
     * Suppression is needed because the onTap signature requires the position, yet nothing reads
     * it.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onTap(position: Offset) = Unit

    override suspend fun PointerInputScope.invoke() {
        // Taps are picked up here and deliberately ignored.
        detectTapGestures(onTap = ::onTap)
    }
}
