/*
 * Scans the storage folder the user picked, and every folder below it, through the folder tree's
 * document provider. It adds each new game file to the Room library database. refresh reads the
 * folder from preferences, then lists the files with listFiles on a background thread. Next it
 * keeps the files whose names map to a system and inserts the ones the database does not already
 * hold by URI.
 */
package library

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.room.Room
import com.aldaro.psp.MainActivity
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import com.pelreno.lemuroid.lib.library.db.entity.Game
import kotlin.concurrent.thread
import lib.R
import preferences.SharedPreferencesHelper

object LibraryRefresher {

    /**
     * Adds the games under the stored storage folder, and its subfolders, to the library database
     * that playGame reads, on a background thread. Files already there and files of no known
     * system are skipped.
     */
    fun refresh(context: Context) {
        // The application context is kept because the thread may outlive the caller's activity.
        val appContext = context.applicationContext
        // With no stored folder there is nothing to scan, so the method returns before starting
        // any thread.
        val folder =
            SharedPreferencesHelper.getSharedPreferences(appContext)
                .getString(appContext.getString(R.string.pref_key_storage_folder), null) ?: return
        // refresh returns at once while the scan runs. An exception on this thread is not reported
        // to the caller.
        thread {
            val treeUri = Uri.parse(folder)
            // Each refresh opens its own database instance, and the finally block closes it even
            // when listing or an insert throws.
            val database = Room.databaseBuilder(appContext, RetrogradeDatabase::class.java, "retrograde").build()
            try {
                listFiles(appContext.contentResolver, treeUri, DocumentsContract.getTreeDocumentId(treeUri)).forEach { (fileUri, fileName) ->
                    val systemId = MainActivity.detectSystemId(fileName)
                    // A file is skipped when detectSystemId finds no system for it or when its URI
                    // string is already stored. A second refresh therefore adds only files it has
                    // not seen before.
                    if (systemId != null && database.gameDao().findByFileUri(fileUri) == null) {
                        // The title is the name without its last extension, so "Game.v2.iso" gives
                        // "Game.v2". A name with no dot stays whole.
                        val game =
                            Game(
                                fileName = fileName,
                                fileUri = fileUri,
                                title = fileName.substringBeforeLast('.'),
                                systemId = systemId,
                                developer = null,
                                coverFrontUrl = null,
                                lastIndexedAt = System.currentTimeMillis(),
                                lastPlayedAt = null,
                            )
                        // Files are inserted one at a time as they are found, so rows inserted
                        // before a failure stay in the database.
                        database.gameDao().insert(listOf(game))
                    }
                }
            } finally {
                database.close()
            }
        }
    }

    /** The URI and name of each file below the document, read through the folder tree's provider. */
    private fun listFiles(
        resolver: ContentResolver,
        treeUri: Uri,
        documentId: String,
    ): List<Pair<String, String>> {
        val files = mutableListOf<Pair<String, String>>()
        val projection =
            arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
            )
        // A null cursor adds nothing for this folder. use closes the cursor even when a nested
        // call throws.
        resolver.query(DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, documentId), projection, null, null, null)?.use {
            while (it.moveToNext()) {
                // Column indexes follow the projection order: 0 is the id, 1 the display name and
                // 2 the MIME type. Subfolders are read depth first, and their files join the list
                // in place.
                if (it.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) {
                    files += listFiles(resolver, treeUri, it.getString(0))
                } else {
                    // The stored URI is built within the tree, and findByFileUri later compares
                    // against this same string.
                    files += DocumentsContract.buildDocumentUriUsingTree(treeUri, it.getString(0)).toString() to it.getString(1)
                }
            }
        }
        return files
    }
}
