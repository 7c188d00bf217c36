// Replacement for the J2ME loader's installed-app row (outside code, not served): the MIDlet's
// name and vendor and the folder name it is installed under.
package ru.playsoftware.j2meloader.appsdb

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "apps")
data class AppItem(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val name: String,
    val vendor: String,
    val path: String,
)
