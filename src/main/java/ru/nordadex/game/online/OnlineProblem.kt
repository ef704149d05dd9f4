/*
 * An input-output failure whose message is shown to the user as is.
 */
package ru.nordadex.game.online

import java.io.IOException

class OnlineProblem(message: String) : IOException(message)
