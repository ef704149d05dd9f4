/*
 * Turns a LocalGame into bytes with Java serialization and back again, checking valid() before
 * writing and after reading.
 */
package ru.nordadex.game.rules

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputFilter
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

object LocalGameCodec {
    /**
     * Reading accepts only classes under ru.nordadex.game and kotlin packages, and classes in
     * java.lang or java.util; the trailing !* rejects all others.
     */
    private val saveFilter: ObjectInputFilter =
        ObjectInputFilter.Config.createFilter("ru.nordadex.game.**;java.lang.*;java.util.*;kotlin.**;!*")

    @Throws(IOException::class)
    fun encode(state: LocalGame): ByteArray {
        require(state.valid()) { "Некорректное состояние партии" }
        return ByteArrayOutputStream().use { bytes ->
            ObjectOutputStream(bytes).use { it.writeObject(state) }
            bytes.toByteArray()
        }
    }

    @Throws(IOException::class, ClassNotFoundException::class)
    fun decode(bytes: ByteArray): LocalGame {
        // The size is bounded to 1..262144 bytes before any parsing starts.
        require(bytes.size in 1..256 * 1024) { "Некорректный размер сохранения" }
        val state = ObjectInputStream(ByteArrayInputStream(bytes)).use { input ->
            input.objectInputFilter = saveFilter
            // A root object of any other type fails this cast.
            input.readObject() as LocalGame
        }
        require(state.valid()) { "Сохранение партии не прошло проверку целостности" }
        return state
    }
}
