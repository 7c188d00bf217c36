/*
 * Checks the launcher's playGame and deleteGame methods against the library database. A
 * placeholder ROM file is written, and playGame imports it if needed. It then starts a play-game
 * deep link whose last path segment is the library row id. The test opens the same Room database
 * by name to read that row's system, and inspects the deep link's extras for directories and
 * cheats.
 */
package com.aldaro.psp

import android.content.Intent
import androidx.room.Room
import cheats.Cheat
import cheats.CheatOption
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayGameTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Writes placeholder bytes so the file exists for import; writing the same name again keeps
     * the same path.
     */
    private fun game(name: String) = File(activity.filesDir, name).apply { writeText("rom") }.path

    private fun started(): Intent = shadowOf(activity).nextStartedActivity

    /**
     * Opens the database named retrograde, looks the row up by numeric id and closes it at once;
     * main-thread queries are allowed because the test runs on the main thread.
     */
    private fun library(id: String) = Room.databaseBuilder(activity, RetrogradeDatabase::class.java, "retrograde")
        .allowMainThreadQueries().build().run { gameDao().findById(id.toInt()).also { close() } }

    /**
     * Fails with a null pointer if the row is missing, so it is only used for ids just imported.
     */
    private fun systemOf(id: String) = library(id)!!.systemId

    @Test
    fun importsAndLaunchesGames() {
        val directories = mapOf("coreLibrary" to "core", "systemDirectory" to "/sys", "savesDirectory" to "/saves", "statesDirectory" to "/states")
        // With no systemId the system follows the extension: nes, gba, iso as psp and cue as psx.
        val expected = mapOf("a.nes" to "nes", "b.gba" to "gba", "c.iso" to "psp", "d.cue" to "psx")
        for ((name, system) in expected) {
            assertEquals("success true", activity.call("playGame", directories + ("filePath" to game(name)) + ("cheatsPath" to "/$name.cht")))
            val intent = started()
            // The library row id is taken from the last path segment of the deep link.
            val id = intent.data!!.lastPathSegment!!
            assertEquals("lemuroid://${activity.packageName}/play-game/id/$id", intent.dataString)
            assertEquals(system, systemOf(id))
            // Each directory argument and cheatsPath maps one to one onto a string extra with the
            // EXTRA_ prefix.
            assertEquals(listOf("core", "/sys", "/saves", "/states", "/$name.cht"),
                listOf("CORE_LIBRARY", "SYSTEM_DIRECTORY", "SAVES_DIRECTORY", "STATES_DIRECTORY", "INITIAL_CHEATS_PATH").map { intent.getStringExtra("EXTRA_$it") })
            // Playing the same file again must reuse its existing row, so the deep link is
            // unchanged.
            activity.call("playGame", mapOf("filePath" to game(name)))
            assertEquals(intent.data, started().data)
        }
        // An explicit systemId overrides the extension, importing an .nes file as gba.
        activity.call("playGame", mapOf("filePath" to game("e.nes"), "systemId" to "gba"))
        assertEquals("gba", systemOf(started().data!!.lastPathSegment!!))

        // java is refused as a system, a missing file cannot be auto-imported, and a missing
        // filePath is an argument error.
        assertEquals("error INVALID_SYSTEM_ID System ID 'java' is not supported by Lemuroid",
            activity.call("playGame", mapOf("filePath" to game("f.jar"), "systemId" to "java")))
        assertEquals("error GAME_NOT_FOUND Game not found and could not be auto-imported",
            activity.call("playGame", mapOf("filePath" to activity.filesDir.path + "/gone.nes")))
        assertEquals("error INVALID_ARGUMENT filePath is null", activity.call("playGame"))
    }

    @Test
    fun handsOnCheats() {
        // Entries come in mixed shapes. default may be a boolean, number or string, and a value
        // list is joined with newlines. An entry with empty title and value is dropped, a missing
        // title becomes Cheat, and options make default a selected index.
        val cheats = listOf(
            mapOf("title" to "Lives", "value" to "AAAA", "default" to true),
            mapOf("title" to "Time", "value" to "BBBB", "default" to 1, "isCustom" to true),
            mapOf("title" to "Jump", "value" to listOf("C1", "C2"), "default" to "0", "arcadeVarPrefix" to "p"),
            mapOf("title" to "", "value" to ""),
            mapOf("value" to "DDDD", "default" to "true"),
            mapOf("title" to "Speed", "default" to 1, "options" to listOf(
                mapOf("description" to "x1", "value" to "S1"), mapOf("description" to "x2", "value" to listOf("S2", "S3")))),
        )
        // An empty cheatsPath lets the inline cheats travel in the intent.
        activity.call("playGame", mapOf("filePath" to game("a.nes"), "cheats" to cheats, "cheatsPath" to ""))
        // Worked example: Time's default 1 gives true, while Jump's "0" gives false and its codes
        // join as C1\nC2. Speed has options, so its value is empty, its flag is false and 1 sits
        // in the index slot. Entries without options keep -1 there.
        @Suppress("DEPRECATION")
        assertEquals(listOf(
            Cheat("Lives", "AAAA", true, emptyList(), -1, false, ""),
            Cheat("Time", "BBBB", true, emptyList(), -1, true, ""),
            Cheat("Jump", "C1\nC2", false, emptyList(), -1, false, "p"),
            Cheat("Cheat", "DDDD", true, emptyList(), -1, false, ""),
            Cheat("Speed", "", false, listOf(CheatOption("x1", "S1"), CheatOption("x2", "S2\nS3")), 1, false, ""),
        ), started().getSerializableExtra("EXTRA_INITIAL_CHEATS"))

        // A non-empty cheatsPath wins, and the inline list is not attached at all.
        activity.call("playGame", mapOf("filePath" to game("a.nes"), "cheats" to cheats, "cheatsPath" to "/a.cht"))
        assertFalse(started().hasExtra("EXTRA_INITIAL_CHEATS"))
    }

    @Test
    fun deletesTheLibraryRow() {
        val path = game("a.nes")
        activity.call("playGame", mapOf("filePath" to path))
        val id = started().data!!.lastPathSegment!!
        // The row is found by file path; the first delete answers true and a second finds nothing
        // and answers false.
        assertEquals("success true", activity.call("deleteGame", mapOf("filePath" to path)))
        assertEquals(null, library(id))
        assertEquals("success false", activity.call("deleteGame", mapOf("filePath" to path)))
    }
}
