package ru.nordadex.game.ui

import androidx.compose.ui.geometry.Offset
import ru.nordadex.game.rules.CardSpec

// Private helpers that read and write the round screen's Compose state cells for table positions, panel flags, revealed cards and the initial triple replacement.

private fun readRootOrigin(rootOrigin: androidx.compose.runtime.MutableState<Offset>): Offset =
    rootOrigin.value

/**
 * A write invalidates every composition scope that read this cell, and they pick up the new offset
 * on their next recomposition, not during this call.
 */
private fun writeRootOrigin(
    rootOrigin: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    rootOrigin.value = offset
}

/**
 * A read inside a composable subscribes that scope to later writes. A read from an event callback
 * does not.
 */
private fun readPlaybackPosition(playbackPosition: androidx.compose.runtime.MutableState<Offset>): Offset =
    playbackPosition.value

private fun writePlaybackPosition(
    playbackPosition: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    playbackPosition.value = offset
}

private fun readDeckPosition(deckPosition: androidx.compose.runtime.MutableState<Offset>): Offset =
    deckPosition.value

private fun writeDeckPosition(
    deckPosition: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    deckPosition.value = offset
}

private fun readOwnBasketPosition(ownBasketPosition: androidx.compose.runtime.MutableState<Offset>): Offset =
    ownBasketPosition.value

private fun writeOwnBasketPosition(
    ownBasketPosition: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    ownBasketPosition.value = offset
}

private fun readTablePosition(tablePosition: androidx.compose.runtime.MutableState<Offset>): Offset =
    tablePosition.value

private fun writeTablePosition(
    tablePosition: androidx.compose.runtime.MutableState<Offset>,
    offset: Offset,
) {
    tablePosition.value = offset
}

private fun readShowLeave(showLeave: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showLeave.value

private fun writeShowLeave(
    showLeave: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showLeave.value = value
}

private fun readShowTopUp(showTopUp: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    showTopUp.value

private fun writeShowTopUp(
    showTopUp: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    showTopUp.value = value
}

private fun readInspectPlayer(inspectPlayer: androidx.compose.runtime.MutableState<Int?>): Int? =
    inspectPlayer.value

/**
 * These helpers store null and any Int as given. They add no range check on the player index.
 */
private fun writeInspectPlayer(
    inspectPlayer: androidx.compose.runtime.MutableState<Int?>,
    value: Int?,
) {
    inspectPlayer.value = value
}

private fun readInspectOwnCards(inspectOwnCards: androidx.compose.runtime.MutableState<Boolean>): Boolean =
    inspectOwnCards.value

private fun writeInspectOwnCards(
    inspectOwnCards: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean,
) {
    inspectOwnCards.value = value
}

private fun readPreviousRevealTable(
    previousRevealTable: androidx.compose.runtime.MutableState<List<CardSpec>?>,
): List<CardSpec>? = previousRevealTable.value

private fun writePreviousRevealTable(
    previousRevealTable: androidx.compose.runtime.MutableState<List<CardSpec>?>,
    value: List<CardSpec>?,
) {
    previousRevealTable.value = value
}

/**
 * Uses intValue rather than value, so the count is read as a primitive Int without boxing.
 */
private fun readPreviousRevealDeckCount(
    previousRevealDeckCount: androidx.compose.runtime.MutableIntState,
): Int = previousRevealDeckCount.intValue

private fun writePreviousRevealDeckCount(
    previousRevealDeckCount: androidx.compose.runtime.MutableIntState,
    value: Int,
) {
    previousRevealDeckCount.intValue = value
}

private fun readInitialTripleReplacement(
    initialTripleReplacement: androidx.compose.runtime.MutableState<InitialTripleReplacement?>,
): InitialTripleReplacement? = initialTripleReplacement.value

/**
 * Passing null clears the cell, and readInitialTripleReplacement then returns null.
 */
private fun writeInitialTripleReplacement(
    initialTripleReplacement: androidx.compose.runtime.MutableState<InitialTripleReplacement?>,
    value: InitialTripleReplacement?,
) {
    initialTripleReplacement.value = value
}
