// Replacement for the J2ME loader's file helpers (outside code, not served).
package ru.playsoftware.j2meloader.util

import java.io.File

object FileUtils {
    @JvmStatic
    fun deleteDirectory(dir: File) {
        dir.deleteRecursively()
    }
}
