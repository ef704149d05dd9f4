/*
 * Downloads a file of known size over HTTP into a target file by requesting consecutive byte
 * ranges and retrying each range on I/O errors. Every attempt gets a fresh connection from
 * connect. A 206 reply is written in place at the current offset. A 200 reply carries the whole
 * body, which writeWhole copies into a sibling temporary file that then replaces the target.
 * report turns byte counts into whole percentages and calls progress only when the value rises,
 * keeping the last one in download's saved variable.
 */
package ru.nordadex.game.updates

import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection

/**
 * connect must return a new, unopened connection on each call, because request headers are set on
 * it before responseCode opens it.
 */
class ApkTransfer(
    private val connect: () -> HttpURLConnection,
    private val pause: (Long) -> Unit = { Thread.sleep(it) }
) {
    fun download(file: File, size: Long, progress: (Int) -> Unit) {
        // Empties or creates the target first, so a size of 0 leaves an empty file and bytes from
        // an earlier download never survive.
        FileOutputStream(file).use {}
        var offset = 0L
        // Starting at -1 lets the first report, even at 0%, reach progress.
        var saved = -1
        // The file is fetched in ranged chunks of at most 1 MiB
        while (offset < size) {
            // For size 3,000,000 the chunks end at 1,048,575, then 2,097,151, then 2,999,999.
            val end = minOf(size - 1, offset + 1024 * 1024 - 1)
            var completed = false
            var emptyFailures = 0
            for (attempt in 0 until 32) {
                if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Download cancelled")
                val attemptStart = offset
                val connection = connect()
                try {
                    connection.setRequestProperty(HEADER_RANGE, "bytes=$offset-$end")
                    connection.setRequestProperty("Accept-Encoding", "identity")
                    connection.setRequestProperty("Connection", "close")
                    when (connection.responseCode) {
                        HttpURLConnection.HTTP_OK -> {
                            // Errors raised with error() are IllegalStateException, not
                            // IOException, so they escape without a retry.
                            if (connection.contentLengthLong != -1L && connection.contentLengthLong != size) error("Размер обновления изменился")
                            val whole = File(file.parentFile, "${file.name}.whole")
                            try {
                                connection.inputStream.use { writeWhole(it, whole, size) { copied -> report(copied, size, saved, progress) { saved = it } } }
                                whole.copyTo(file, overwrite = true)
                            } finally {
                                whole.delete()
                            }
                            // Moving offset to size ends the outer loop, because the full body was
                            // already written.
                            offset = size
                        }
                        HttpURLConnection.HTTP_PARTIAL -> {
                            // The header must match exactly, for example "bytes
                            // 0-1048575/3000000".
                            val expectedRange = "bytes $offset-$end/$size"
                            if (connection.getHeaderField(HEADER_CONTENT_RANGE) != expectedRange) error("Сервер вернул неверную часть обновления")
                            val expected = (end - offset + 1).toInt()
                            if (connection.contentLengthLong != -1L && connection.contentLengthLong != expected.toLong()) error("Размер обновления изменился")
                            connection.inputStream.use { input ->
                                RandomAccessFile(file, "rw").use { output ->
                                    output.setLength(offset)
                                    output.seek(offset)
                                    val buffer = ByteArray(64 * 1024)
                                    while (offset <= end) {
                                        if (Thread.currentThread().isInterrupted) throw InterruptedIOException("Download cancelled")
                                        // Each read is capped so it never goes past end, even when
                                        // the buffer is larger.
                                        val read = input.read(buffer, 0, minOf(buffer.size.toLong(), end + 1 - offset).toInt())
                                        if (read < 0) throw EOFException("Incomplete APK range")
                                        output.write(buffer, 0, read)
                                        offset += read
                                        report(offset, size, saved, progress) { saved = it }
                                    }
                                    // One extra byte after the range means the server sent more
                                    // than it promised.
                                    if (input.read() != -1) error("Неверный размер обновления")
                                }
                            }
                        }
                        else -> error("Не удалось скачать обновление (${connection.responseCode})")
                    }
                    completed = true
                    break
                } catch (error: IOException) {
                    // Consecutive attempts that received no bytes at all
                    if (offset == attemptStart) emptyFailures++ else emptyFailures = 0
                    if (Thread.currentThread().isInterrupted || emptyFailures == 3 || attempt == 31) throw error
                    // If the bytes reached end before the failure, for example on the trailing
                    // read check, the chunk is kept as done.
                    if (offset > end) {
                        completed = true
                        break
                    }
                } finally {
                    connection.disconnect()
                }
                // Empty attempts wait 500 ms and then 1000 ms before the third one throws.
                // Attempts that made progress retry after 50 ms from the new offset.
                pause(if (offset == attemptStart) emptyFailures * 500L else 50L)
            }
            check(completed)
        }
    }

    // Fails if the stream ends before size bytes arrive or delivers more than size, and checks for
    // interruption before each read.
    private fun writeWhole(input: InputStream, file: File, size: Long, progress: (Long) -> Unit) {
        FileOutputStream(file).use { output ->
            val buffer = ByteArray(64 * 1024)
            var copied = 0L
            while (!Thread.currentThread().isInterrupted) {
                val read = input.read(buffer)
                if (read < 0) {
                    if (copied != size) throw EOFException("Incomplete APK response")
                    return
                }
                copied += read
                if (copied > size) error("Неверный размер обновления")
                output.write(buffer, 0, read)
                progress(copied)
            }
            throw InterruptedIOException("Download cancelled")
        }
    }

    // For example, 1,500,000 of 3,000,000 bytes gives 50. This value is reported only if it is
    // higher than saved.
    private fun report(current: Long, size: Long, saved: Int, progress: (Int) -> Unit, saveState: (Int) -> Unit) {
        val state = (current * 100 / size).toInt()
        if (state > saved) {
            saveState(state)
            progress(state)
        }
    }

    private companion object {
        const val HEADER_RANGE = "Range"
        const val HEADER_CONTENT_RANGE = "Content-Range"
    }
}
