package ru.nordadex.game.online

import android.app.Application
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import ru.nordadex.game.protocol.GameWireCodec
import ru.nordadex.game.protocol.LobbyWireCodec

/**
 * Keeps the online profile in an AtomicFile in the app's files: endpoint, credential, name, the
 * confirmed identity and the unconfirmed lobby and game commands, the last three in their wire
 * form.
 */
class AndroidProfileStore(
    application: Application,
    fileName: String = "online-profile-v1.bin",
) : ProfileStore {
    private val file = AtomicFile(File(application.filesDir, fileName))

    @Synchronized
    override fun load(): OnlineProfile? {
        // As in GameViewModel, a write cut short leaves the previous profile in the ".bak" file.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null
        val profile = try {
            DataInputStream(ByteArrayInputStream(file.readFully())).use { input ->
                require(input.readInt() == MAGIC)
                OnlineProfile(
                    endpoint = input.readUTF(),
                    credential = input.readUTF(),
                    name = input.readUTF(),
                    identity = input.blob()?.let(LobbyWireCodec::decodeIdentity),
                    pending = input.blob()?.let(LobbyWireCodec::decodeCommand),
                    pendingGame = input.blob()?.let(GameWireCodec::decodeCommand),
                ).also { require(input.available() == 0) }
            }
        } catch (error: Exception) {
            throw OnlineProfileReadException(error)
        }
        return migratePublicOnlineProfile(profile)
    }

    @Synchronized
    override fun save(profile: OnlineProfile) {
        val bytes = ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeInt(MAGIC)
                output.writeUTF(profile.endpoint)
                output.writeUTF(profile.credential)
                output.writeUTF(profile.name)
                output.blob(profile.identity?.let(LobbyWireCodec::encodeIdentity))
                output.blob(profile.pending?.let(LobbyWireCodec::encodeCommand))
                output.blob(profile.pendingGame?.let(GameWireCodec::encodeCommand))
            }
        }.toByteArray()
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            file.failWrite(output)
            throw error
        }
    }

    private fun DataOutputStream.blob(bytes: ByteArray?) {
        writeInt(bytes?.size ?: -1)
        bytes?.let { write(it) }
    }

    private fun DataInputStream.blob(): ByteArray? {
        val size = readInt()
        if (size == -1) return null
        require(size in 0..available())
        return ByteArray(size).also { readFully(it) }
    }

    private companion object {
        // ASCII "HPRF"
        const val MAGIC = 0x48505246
    }
}
