/*
 * Composable that lists the stored turbo key configs for one game and lets the user delete them.
 * The list is read from TurboKeyStorage once and kept in remembered state. A delete writes the
 * removal to storage, reloads the list from storage into that state, and then calls onDelete. Each
 * row shows the config's name and frequency beside a delete button.
 */
package sellero

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun GameMenuDeleteSelleRoScreen(
    gameId: String,
    onDelete: () -> Unit = {}
) {
    val context: Context = LocalContext.current
    // remember keeps this list across recompositions, so storage is read on first composition
    // only; the list is refreshed only when deleteConfig reloads it.
    var configs by remember { mutableStateOf(TurboKeyStorage.loadConfigs(context, gameId)) }

    // Reloads from storage instead of filtering the list in memory, so the screen shows exactly
    // what removeConfig wrote, including the removal of every entry that shares the id. Assigning
    // configs triggers recomposition, and onDelete runs after the write.
    fun deleteConfig(configId: String) {
        TurboKeyStorage.removeConfig(context, gameId, configId)
        configs = TurboKeyStorage.loadConfigs(context, gameId)
        onDelete()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One card per config; an empty list, including one from unreadable stored JSON, renders
        // no rows.
        items(configs) { config ->
            Card(
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column {
                        Text(text = config.name)
                        // A frequency of 100 shows as "100ms".
                        Text(
                            text = "${config.frequency}ms",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Passes this row's id, so deleting one row also drops any other entries with
                    // the same id.
                    IconButton(
                        onClick = { deleteConfig(config.id) }
                    ) {
                        Icon(
                            Icons.Default.Delete,
                            contentDescription = "Delete"
                        )
                    }
                }
            }
        }
    }
}
