/*
 * Lists the request's cheats and returns the whole list after a single edit. A cheat without
 * options is toggled by tapping its card or its switch. A cheat with options opens a selection
 * dialog; openIndex records which cheat the dialog is for. Each edit goes through change, which
 * replaces one entry in a copy of the list and ends the menu with that copy.
 */
package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cheats.Cheat
import lib.R

/**
 * The game's cheats: a switch for a single cheat, the chosen option for a multi-option one. A
 * change comes back as the whole list under RESULT_CHEATS, in the request's order.
 */
@Composable
fun GameMenuCheatsScreen(
    gameMenuRequest: GameMenuActivity.GameMenuRequest,
    onResult: (Intent.() -> Unit) -> Unit,
) {
    // Read once per composition from the request; edits never write back here, because each edit
    // ends the menu.
    val cheats = gameMenuRequest.cheats()
    // The multi-option cheat whose options are open, if any.
    var openIndex by remember { mutableStateOf<Int?>(null) }

    // The copy leaves the request untouched; for example, with cheats [A, B, C], change(1, B2)
    // returns [A, B2, C]. It is wrapped in ArrayList because putExtra takes a Serializable, and a
    // plain List is not typed as one.
    fun change(index: Int, cheat: Cheat) =
        onResult { putExtra(GameMenuActivity.RESULT_CHEATS, ArrayList(cheats.toMutableList().also { it[index] = cheat })) }

    // Returning early means neither the list nor the dialog is composed when there are no cheats.
    if (cheats.isEmpty()) {
        Text(stringResource(R.string.game_menu_no_cheats), modifier = Modifier.padding(16.dp))
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The item index is what change replaces. Tapping a card flips selected on a cheat without
        // options, and opens the dialog for a cheat with options.
        itemsIndexed(cheats) { index, cheat ->
            Card(
                onClick = {
                    if (cheat.options.isEmpty()) change(index, cheat.copy(selected = !cheat.selected)) else openIndex = index
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(cheat.title)
                        // getOrNull leaves out the subtitle when defaultIndex is outside options;
                        // for example, index 3 with two options shows only the title. For a cheat
                        // without options there is never a subtitle.
                        cheat.options.getOrNull(cheat.defaultIndex)?.let {
                            Text(
                                text = it.description,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    if (cheat.options.isEmpty()) {
                        // Only cheats without options get a switch; flipping it returns the list
                        // at once, like tapping the card.
                        Switch(checked = cheat.selected, onCheckedChange = { change(index, cheat.copy(selected = it)) })
                    }
                }
            }
        }
    }

    // The chosen option's position is stored as defaultIndex, which is the value the subtitle
    // above reads. Dismissing only closes the dialog and sends nothing.
    openIndex?.let { index ->
        val cheat = cheats[index]
        SelectionAlertDialog(
            title = cheat.title,
            options = cheat.options.map { it.description },
            index = cheat.defaultIndex,
            onSelect = { change(index, cheat.copy(defaultIndex = it)) },
            onDismiss = { openIndex = null },
        )
    }
}
