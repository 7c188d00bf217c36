/*
 * pause and resume have empty bodies here, so they stop and restart nothing, unlike a real core.
 * Every game call other than loadGame, unloadGame and getNetplayGameInfo goes through loaded(), so
 * after unloadGame those calls throw ERROR_NO_GAME.
 */
package com.pelreno.libretrodroid

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.CRC32

/**
 * Stand-in for the native libretro core library: it holds the loaded game's SRAM, disk and
 * netplay status in memory and runs no emulation. GLRetroView calls it on its emulation thread.
 */
object LibretroDroid {
    private var coreFile: File? = null
    private var gameFile: File? = null
    private var sram = ByteArray(0)
    private var disk = 0

    @Volatile
    internal var netplayStatus = NetplayStatus()

    @JvmStatic
    fun pause() {
    }

    @JvmStatic
    fun resume() {
    }

    @JvmStatic
    fun getNetplayGameInfo(): NetplayGameInfo {
        val game = gameFile ?: return NetplayGameInfo(0, "", "", "", 0L)
        val crc = CRC32().apply { if (game.isFile) update(game.readBytes()) }
        return NetplayGameInfo(
            serializeState().size,
            coreFile?.nameWithoutExtension.orEmpty(),
            "",
            game.path,
            crc.value,
        )
    }

    internal fun loadGame(coreFilePath: String?, gameFilePath: String, saveRAMState: ByteArray?) {
        coreFile = coreFilePath?.let(::File)
        gameFile = File(gameFilePath)
        sram = saveRAMState ?: ByteArray(0)
        disk = 0
        netplayStatus = NetplayStatus()
    }

    internal fun unloadGame() {
        gameFile = null
    }

    /** An .m3u playlist names one disk a line; any other content is one disk. */
    internal fun diskCount(): Int {
        val game = loaded()
        if (!game.extension.equals("m3u", ignoreCase = true) || !game.isFile) return 1
        return game.readLines().count { it.isNotBlank() && !it.startsWith("#") }
    }

    internal fun currentDisk(): Int = loaded().let { disk }

    internal fun changeDisk(index: Int) {
        if (index in 0 until diskCount()) disk = index
    }

    internal fun serializeSRAM(): ByteArray = loaded().let { sram.copyOf() }

    internal fun unserializeSRAM(data: ByteArray) {
        loaded()
        sram = data.copyOf()
    }

    /** The state is the disk index and the SRAM. */
    internal fun serializeState(): ByteArray {
        loaded()
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).run {
            writeInt(disk)
            writeInt(sram.size)
            write(sram)
        }
        return bytes.toByteArray()
    }

    internal fun unserializeState(data: ByteArray) {
        loaded()
        try {
            DataInputStream(data.inputStream()).run {
                val stateDisk = readInt()
                sram = ByteArray(readInt()).also { readFully(it) }
                disk = stateDisk
            }
        } catch (e: Exception) {
            throw RetroException(RetroException.ERROR_SERIALIZATION)
        }
    }

    internal fun startNetplay(config: NetplayConfig) {
        netplayStatus =
            NetplayStatus(
                enabled = true,
                hosting = config.isServer,
                connected = !config.isServer,
                phase = if (config.isServer) 2 else 4,
                port = config.port,
                relayEnabled = config.relayHost.isNotBlank(),
                relaySession = config.relaySession.ifBlank { null },
            )
    }

    private fun loaded(): File = gameFile ?: throw RetroException(RetroException.ERROR_NO_GAME)
}
