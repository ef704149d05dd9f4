package ru.nordadex.game.online

/**
 * Persists one OnlineProfile; load returns null while no profile has been saved.
 */
interface ProfileStore {
    fun load(): OnlineProfile?
    fun save(profile: OnlineProfile)
}
