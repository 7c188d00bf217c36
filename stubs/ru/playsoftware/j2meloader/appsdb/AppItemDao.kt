// Replacement for the J2ME loader's installed-app DAO (outside code, not served).
package ru.playsoftware.j2meloader.appsdb

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query

@Dao
interface AppItemDao {
    @Query("SELECT * FROM apps WHERE name = :name AND vendor = :vendor LIMIT 1")
    fun get(name: String, vendor: String): AppItem?

    @Delete
    fun delete(item: AppItem)
}
