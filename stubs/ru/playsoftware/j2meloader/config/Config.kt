// Replacement for the J2ME loader's settings (outside code, not served): its emulator folder,
// J2ME-Loader on the shared storage.
package ru.playsoftware.j2meloader.config

import android.os.Environment
import java.io.File

object Config {
    @JvmStatic
    fun getEmulatorDir(): String = File(Environment.getExternalStorageDirectory(), "J2ME-Loader").path
}
