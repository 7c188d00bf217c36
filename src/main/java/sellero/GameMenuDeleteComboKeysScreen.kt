/*
 * Shows the saved combo key configs of one game as a list of cards, each with its name and a
 * delete button. The list is read once from ComboKeyStore into remembered state. A delete removes
 * the config from the store, reloads the list so the screen recomposes without it, and then calls
 * onDeleted.
 */
package sellero

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun GameMenuDeleteComboKeysScreen(
    gameId: String,
    onDeleted: () -> Unit = {}
) {
    val context = LocalContext.current

    // The store is read only when this first enters composition, since remember takes no key;
    // after that, only the delete handler below replaces the list.
    val configs = remember {
        mutableStateOf(
            ComboKeyStore.loadConfigs(context, gameId)
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        items(
            items = configs.value
        ) { config ->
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
                    // Only the name is shown, so two configs with the same name look alike. The
                    // button still deletes by id, which removes every config sharing that id.
                    Text(config.name)

                    // Reloading after the removal, rather than filtering the state, keeps the
                    // shown list equal to what the store now holds. onDeleted runs only after the
                    // state has been updated.
                    IconButton(
                        onClick = {
                            ComboKeyStore.removeConfig(
                                context,
                                gameId,
                                config.id
                            )

                            configs.value =
                                ComboKeyStore.loadConfigs(
                                    context,
                                    gameId
                                )

                            onDeleted()
                        }
                    ) {
                        androidx.compose.material3.Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = null
                        )
                    }
                }
            }
        }
    }
}
