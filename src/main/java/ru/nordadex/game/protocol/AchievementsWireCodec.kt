/*
 * Converts achievement snapshots and claim requests to and from a compact binary form with
 * DataOutputStream and DataInputStream. Each encoder checks the value's limits first and then
 * calls write, which puts a fixed magic-and-version header before the fields and rejects results
 * over MAX_BYTES. Each decoder goes through read, which checks the size and header, requires every
 * byte to be used, and turns truncated input or bad UTF text into IllegalArgumentException. The
 * format has no field tags, so each encode and decode pair must keep the same field order.
 */
package ru.nordadex.game.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.UTFDataFormatException

object AchievementsWireCodec {
    const val MEDIA_TYPE = "application/vnd.hato.achievements-v1+octet-stream"
    /**
     * Caps the whole payload, including the 8-byte header, and is checked both after encoding and
     * before decoding.
     */
    const val MAX_BYTES = 65_536
    private const val MAGIC = 0x48414348
    private const val VERSION = 1
    private const val MAX_ENTRIES = 32
    private const val MAX_STRING = 512

    fun encodeSnapshot(value: AchievementSnapshot): ByteArray {
        // Ids must be unique: two entries with id "a" give a distinct count of 1 against a size of
        // 2, so the require fails.
        require(value.entries.size <= MAX_ENTRIES && value.entries.map { it.id }.distinct().size == value.entries.size)
        value.entries.forEach { entry ->
            require(entry.id.isNotBlank() && entry.title.isNotBlank() && entry.progress >= 0L && entry.artCardIds.size <= 20)
            // Lengths count UTF-16 chars; 512 chars take at most 1536 modified-UTF-8 bytes, well
            // under writeUTF's 65535-byte limit.
            require(entry.tiers.size <= MAX_ENTRIES && listOf(entry.id, entry.title, entry.description).all { it.length <= MAX_STRING })
            require(entry.artCardIds.all { it.length <= MAX_STRING }); validateTiers(entry.tiers)
        }
        // Field order is canClaim, balance, entry count, then each entry's fields and tiers;
        // decodeSnapshot reads them in this exact order.
        return write { out -> out.writeBoolean(value.canClaim); out.writeInt(value.balance); out.writeInt(value.entries.size)
            value.entries.forEach { entry -> out.writeUTF(entry.id); out.writeUTF(entry.title); out.writeUTF(entry.description); out.writeBoolean(entry.special)
                out.writeInt(entry.artCardIds.size); entry.artCardIds.forEach(out::writeUTF); out.writeLong(entry.progress); out.writeInt(entry.tiers.size)
                entry.tiers.forEach { out.writeInt(it.target); out.writeInt(it.reward); out.writeBoolean(it.claimed) } }
        }
    }

    fun decodeSnapshot(bytes: ByteArray): AchievementSnapshot = read(bytes) { input ->
        val canClaim = input.readBoolean(); val balance = input.readInt(); val count = count(input, MAX_ENTRIES)
        val entries = List(count) { val id = text(input); val title = text(input); val description = text(input); val special = input.readBoolean()
            // The art count is capped at 20, the same limit encodeSnapshot applies.
            val art = List(count(input, 20)) { text(input) }; val progress = input.readLong(); require(progress >= 0L); val tierCount = count(input, MAX_ENTRIES)
            val tiers = List(tierCount) { AchievementTierView(input.readInt(), input.readInt(), input.readBoolean()) }; validateTiers(tiers)
            AchievementView(id, title, description, special, art, progress, tiers)
        }
        // Duplicate ids can only be found once every entry has been read.
        require(entries.map { it.id }.distinct().size == entries.size); AchievementSnapshot(canClaim, balance, entries)
    }

    fun encodeClaim(value: AchievementClaim): ByteArray {
        require(value.achievementId.isNotBlank() && value.achievementId.length <= MAX_STRING && value.target > 0)
        return write { out -> out.writeUTF(value.achievementId); out.writeInt(value.target) }
    }
    fun decodeClaim(bytes: ByteArray): AchievementClaim = read(bytes) { AchievementClaim(text(it), it.readInt()).also { payload -> require(payload.achievementId.isNotBlank() && payload.target > 0) } }

    private fun validateTiers(tiers: List<AchievementTierView>) {
        // Tier targets must rise strictly: with targets 5, 10, 10 the pair (10, 10) fails. Each
        // target must be positive and each reward at least 20.
        require(tiers.zipWithNext().all { it.first.target < it.second.target }); require(tiers.all { it.target > 0 && it.reward >= 20 })
    }

    // Every payload starts with the magic number and the format version.
    private fun write(block: (DataOutputStream) -> Unit): ByteArray = ByteArrayOutputStream().use { bytes ->
        DataOutputStream(bytes).use { out -> out.writeInt(MAGIC); out.writeInt(VERSION); block(out) }
        // The size is only checked after the whole payload is built, so an oversized snapshot
        // fails late with IllegalArgumentException.
        bytes.toByteArray().also { require(it.size <= MAX_BYTES) }
    }

    private fun <T> read(bytes: ByteArray, block: (DataInputStream) -> T): T {
        // 8 bytes is the two-int header, the smallest payload allowed.
        require(bytes.size in 8..MAX_BYTES)
        return DataInputStream(bytes.inputStream()).use { input ->
            require(input.readInt() == MAGIC && input.readInt() == VERSION)
            // available() on a byte-array stream gives the bytes left, so any trailing data is
            // rejected.
            try { block(input).also { require(input.available() == 0) } } catch (e: EOFException) { throw IllegalArgumentException("Truncated achievements payload", e) } catch (e: UTFDataFormatException) { throw IllegalArgumentException("Invalid achievements text", e) }
        }
    }

    /**
     * Negative or too-large counts fail here, before List sizes anything from them.
     */
    private fun count(input: DataInputStream, max: Int) = input.readInt().also { require(it in 0..max) }
    private fun text(input: DataInputStream) = input.readUTF().also { require(it.length <= MAX_STRING) }
}
