/*
 * Tests the activity that asks the system folder picker for a storage tree, using a fake documents
 * provider and Robolectric's activity shadows. A caller starts the launcher, the launcher requests
 * ACTION_OPEN_DOCUMENT_TREE for a result, and the test feeds a result back and expects the
 * launcher to finish. On an OK result the tree is saved to the "storage_folder" preference and its
 * read permission is persisted. A background refresh then indexes the tree's games into the Room
 * database, which the test polls. When no picker can be started, the launcher shows a rationale
 * dialog instead.
 */
package com.pelreno.lemuroid.app.shared.settings

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document.MIME_TYPE_DIR
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import preferences.SharedPreferencesHelper
import storage.DirectoriesManager

@RunWith(AndroidJUnit4::class)
class StorageFrameworkPickerLauncherTest {

    /** A folder tree's provider: lists the rows that children holds for the parent document. */
    class Docs : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(projection).apply { children[DocumentsContract.getDocumentId(uri)].orEmpty().forEach { addRow(it) } }

        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * Kept in the companion because Robolectric creates the provider instance, so the test can
         * only reach the provider's data through shared state.
         */
        val children = mutableMapOf<String, List<Array<String>>>()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tree = Uri.parse("content://docs/tree/root")
    private val storageFolder get() = SharedPreferencesHelper.getSharedPreferences(app).getString("storage_folder", null)

    private fun doc(id: String) = DocumentsContract.buildDocumentUriUsingTree(tree, id).toString()

    private fun launch(): StorageFrameworkPickerLauncher {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        StorageFrameworkPickerLauncher.start(caller)
        // The launcher is built from the intent the caller actually started, so the start() entry
        // point is exercised too.
        return Robolectric.buildActivity(StorageFrameworkPickerLauncher::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    private fun pick(resultCode: Int, data: Intent?) {
        val activity = launch()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        assertTrue(activity.isFinishing)
    }

    /** Waits for the background refresh to index the document, then checks what it stored. */
    private fun assertIndexed(systems: Map<String, String>, skipped: String) {
        // The polling runs on the test thread, which Robolectric treats as the main thread, so
        // Room must allow queries there.
        val database = Room.databaseBuilder(app, RetrogradeDatabase::class.java, "retrograde").allowMainThreadQueries().build()
        try {
            for ((id, systemId) in systems) {
                val deadline = System.currentTimeMillis() + 5000
                // Each document gets up to 5 seconds to appear; the skipped one is checked only
                // after the others are found, once the refresh has had its chance.
                while (database.gameDao().findByFileUri(doc(id)) == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
                assertEquals(systemId, database.gameDao().findByFileUri(doc(id))?.systemId)
            }
            assertNull(database.gameDao().findByFileUri(doc(skipped)))
        } finally {
            database.close()
        }
    }

    @Test
    fun okResultKeepsTheTreeAndIndexesItsGames() {
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        // The root holds a text file, a game with a capitalised extension and a subfolder with
        // another game: "Mario.NES" must index as nes and the nested "Zelda.gba" as gba, while
        // notes.txt stays out.
        children["root"] = listOf(arrayOf("n", "notes.txt", "text/plain"), arrayOf("a", "Mario.NES", "application/octet-stream"), arrayOf("sub", "sub", MIME_TYPE_DIR))
        children["sub"] = listOf(arrayOf("b", "Zelda.gba", "application/octet-stream"))
        pick(Activity.RESULT_OK, Intent().setData(tree))
        assertEquals(tree.toString(), storageFolder)
        assertEquals(listOf(tree), app.contentResolver.persistedUriPermissions.map { it.uri })
        assertIndexed(mapOf("a" to "nes", "b" to "gba"), skipped = "n")

        // The same tree again takes no permission but still refreshes.
        app.contentResolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        children["sub"] = children["sub"]!! + listOf(arrayOf("c", "Sonic.bin", "application/octet-stream"))
        pick(Activity.RESULT_OK, Intent().setData(tree))
        // Picking the tree that is already stored does not persist the permission again, yet the
        // refresh finds the new "Sonic.bin" and indexes it as md.
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
        assertIndexed(mapOf("c" to "md"), skipped = "n")
    }

    @Test
    fun cancelOnlyFinishesAndWithoutAPickerTheRationaleNamesTheStorageFolder() {
        pick(Activity.RESULT_CANCELED, null)
        assertNull(storageFolder)

        // With activity checks on, starting an activity that nothing resolves throws, so the
        // launcher cannot open a picker and falls back to its dialog.
        shadowOf(app).checkActivities(true)
        val activity = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains(DirectoriesManager(app).getStorageDirectory().path))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
