/*
 * Opens the system folder-tree picker once, when the activity is first created, and records the
 * chosen tree as the storage folder preference. After a confirmed pick it keeps a persistable read
 * grant for that tree, refreshes the library and finishes. If the picker cannot be started, a
 * dialog naming the current storage directory is shown instead, and it closes the activity when
 * acted on. directoriesManager is set in onCreate before either path can read it.
 */
package com.pelreno.lemuroid.app.shared.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import app.R
import com.pelreno.lemuroid.lib.android.RetrogradeActivity
import dialogs.showMessageDialog
import library.LibraryRefresher
import preferences.SharedPreferencesHelper
import storage.DirectoriesManager
import lib.R as LibR

class StorageFrameworkPickerLauncher : RetrogradeActivity() {

    lateinit var directoriesManager: DirectoriesManager

    companion object {

        private const val REQUEST_CODE_PICK_CONTENT = 1

        fun start(context: Context) {
            context.startActivity(Intent(context, StorageFrameworkPickerLauncher::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        directoriesManager = DirectoriesManager(applicationContext)
        // A recreated activity skips this, so the picker is not opened a second time.
        if (savedInstanceState == null) {
            val intent =
                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                    addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                    // Limits the picker to folders stored on the device.
                    putExtra(Intent.EXTRA_LOCAL_ONLY, true)
                }
            try {
                startActivityForResult(intent, REQUEST_CODE_PICK_CONTENT)
            } catch (ex: Exception) {
                showRationaleDialog()
            }
        }
    }

    private fun showRationaleDialog() {
        showMessageDialog(
            this,
            getString(R.string.storage_picker_rationale, directoriesManager.getStorageDirectory()),
            getString(R.string.storage_picker_dialog_action),
        ) {
            finishLauncher()
        }
    }

    // Keeps read access only for the newly chosen tree.
    private fun takeUriPermission(uri: Uri) {
        // Releasing the other read grants first stops persisted grants from piling up each time a
        // new folder is picked.
        contentResolver.persistedUriPermissions
            .filter { it.isReadPermission }
            .filter { it.uri != uri }
            .forEach { contentResolver.releasePersistableUriPermission(it.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }

        contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        resultData: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, resultData)
        if (requestCode == REQUEST_CODE_PICK_CONTENT && resultCode == Activity.RESULT_OK) {
            val sharedPreferences = SharedPreferencesHelper.getSharedPreferences(this)
            val storageKey = getString(LibR.string.pref_key_storage_folder)
            val existing = sharedPreferences.getString(storageKey, null)
            val uri = resultData?.data
            // Picking the folder that is already stored skips the grant and the preference write,
            // but the library is still refreshed.
            if (uri != null && uri.toString() != existing) {
                takeUriPermission(uri)
                sharedPreferences.edit().apply {
                    putString(storageKey, uri.toString())
                    apply()
                }
            }
            refreshDirectories()
        }
        // Runs after every result, including a cancelled pick, so the launcher closes once the
        // picker returns.
        finishLauncher()
    }

    private fun finishLauncher() {
        finish()
    }

    private fun refreshDirectories() {
        LibraryRefresher.refresh(applicationContext)
    }
}
