/*
 * Holds a returned card together with the card that replaces it.
 */
package ru.nordadex.game.ui

import ru.nordadex.game.rules.CardSpec

data class InitialTripleReplacement(val returned: CardSpec, val replacement: CardSpec)
