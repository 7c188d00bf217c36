/*
 * Tests the deleteGame channel call for J2ME games packaged as jar, jad and kjx. install() sets up
 * one game twice. One copy is a Room row pointing at folder snake1 under the emulator directory
 * stored in preferences. The other is found through a converted.dex.conf manifest whose name and
 * vendor differ only in case. An unrelated Tetris app sits under a third root. Each deletion must
 * remove both copies' converted, data and configs folders and the database row, while leaving
 * Tetris in place. A kjx with a different magic and a missing file both answer false.
 */
package com.aldaro.psp

import android.content.Context
import android.os.Environment
import androidx.room.Room
import java.io.DataOutputStream
import java.io.File
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.playsoftware.j2meloader.appsdb.AppDatabase

@RunWith(RobolectricTestRunner::class)
class DeleteJavaGameTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Every package format carries this manifest, whose name and vendor identify the installed
     * app.
     */
    private val manifest = "Manifest-Version: 1.0\nMIDlet-Name: Snake\nMIDlet-Vendor: Nokia\n"
    private val dbRoot = File(activity.cacheDir, "loader")
    private val confRoot = activity.getExternalFilesDir(null)!!
    private val otherRoot = File(Environment.getExternalStorageDirectory(), "J2ME-Loader")

    private fun appFolders(root: File, dir: String) = listOf("converted", "data", "configs").map { File(root, "$it/$dir").apply { mkdirs() } }

    private fun install(): List<File> {
        // commit writes synchronously, so the emulator directory is set before the channel call
        // reads it.
        activity.getSharedPreferences("${activity.packageName}_preferences", Context.MODE_PRIVATE).edit()
            .putString("emulator_dir", dbRoot.path).commit()
        val db = Room.databaseBuilder(activity, AppDatabase::class.java, File(dbRoot.apply { mkdirs() }, "J2ME-apps.db").path)
            .allowMainThreadQueries().build()
        // The row is inserted with raw SQL on the open helper, bypassing the DAO.
        db.openHelper.writableDatabase.execSQL("INSERT INTO apps (name, vendor, path) VALUES (?, ?, ?)", arrayOf("Snake", "Nokia", "snake1"))
        db.close()
        val byConf = appFolders(confRoot, "snake2")
        // This copy's name and vendor differ only in case, yet its folders must still be deleted.
        File(byConf[0], "converted.dex.conf").writeText(manifest.replace("Snake", "SNAKE").replace("Nokia", "nokia"))
        // Tetris lives under a different root with a different name and must survive every
        // deletion.
        File(appFolders(otherRoot, "other")[0], "converted.dex.conf").writeText("MIDlet-Name: Tetris\nMIDlet-Vendor: Nokia\n")
        return appFolders(dbRoot, "snake1") + byConf
    }

    /**
     * The kjx layout written here is: the magic text, a byte 1, the length-prefixed name "a.j",
     * the manifest length as a short, the length-prefixed field "xy", and then the manifest text.
     */
    private fun kjx(name: String, magic: String) = File(activity.filesDir, name).apply {
        DataOutputStream(outputStream()).use {
            it.writeBytes(magic); it.writeByte(1)
            it.writeByte(3); it.writeBytes("a.j")
            it.writeShort(manifest.length)
            it.writeByte(2); it.writeBytes("xy")
            it.writeBytes(manifest)
        }
    }

    @Test
    fun deletesTheInstalledApp() {
        val jar = File(activity.filesDir, "snake.jar").apply {
            // The jar holds only the manifest and no entries.
            JarOutputStream(outputStream(), Manifest(manifest.byteInputStream())).close()
        }
        // The jad is the manifest plus a line naming the jar.
        val jad = File(activity.filesDir, "snake.jad").apply { writeText(manifest + "MIDlet-Jar-URL: snake.jar\n") }
        for (game in listOf(jar, jad, kjx("snake.kjx", "KJX"))) {
            // install runs again for each format because every successful deletion removes what it
            // set up.
            val folders = install()
            assertEquals("success true", activity.call("deleteGame", mapOf("filePath" to game.path)))
            assertEquals(emptyList<File>(), folders.filter(File::exists))
            assertEquals(true, File(otherRoot, "data/other").exists())
            val db = Room.databaseBuilder(activity, AppDatabase::class.java, File(dbRoot, "J2ME-apps.db").path).allowMainThreadQueries().build()
            // The database is reopened after the call, and the lookup by Snake and Nokia must find
            // no row.
            assertEquals(null, db.appItemDao().get("Snake", "Nokia").also { db.close() })
        }
        // A file whose magic reads KJY instead of KJX must not be treated as a kjx game, so the
        // call answers false.
        assertEquals("success false", activity.call("deleteGame", mapOf("filePath" to kjx("bad.kjx", "KJY").path)))
        assertEquals("success false", activity.call("deleteGame", mapOf("filePath" to File(activity.filesDir, "gone.jar").path)))
    }
}
