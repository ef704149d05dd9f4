package ru.nordadex.game.online

/**
 * Persists one OnlineProfile; load returns a profile rather than null, so callers need no absent
 * case.
 */
interface ProfileStore {
    fun load(): OnlineProfile
    fun save(profile: OnlineProfile)
}
