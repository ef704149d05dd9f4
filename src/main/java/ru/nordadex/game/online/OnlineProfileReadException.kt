/*
 * Wraps a failure to read the saved profile, keeping its cause.
 */
package ru.nordadex.game.online

import java.io.IOException

class OnlineProfileReadException(cause: Exception) : IOException("Saved profile read failed", cause)
