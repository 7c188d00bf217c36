package storage

import android.content.Context
import java.io.File

class DirectoriesManager(private val appContext: Context) {
    /** The folder named to the user when no folder picker can start. */
    fun getStorageDirectory(): File = File(appContext.getExternalFilesDir(null), "roms").apply { mkdirs() }
}
