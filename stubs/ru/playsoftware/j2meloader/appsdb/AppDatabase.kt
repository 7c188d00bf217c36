// Replacement for the J2ME loader's installed-apps database, J2ME-apps.db in an emulator folder
// (outside code, not served).
package ru.playsoftware.j2meloader.appsdb

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [AppItem::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appItemDao(): AppItemDao
}
