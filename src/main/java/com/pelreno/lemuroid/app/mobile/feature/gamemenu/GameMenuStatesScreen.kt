/*
 * Shows one card for each entry in the request's stateSlots, used both to save and to load. For
 * saving every card can be tapped. For loading, only cards whose slot holds a state are enabled.
 * Tapping ends the menu with the slot's index under the extra that matches the mode.
 */
package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lib.R

/**
 * The save slots, for saving (any slot) or loading (only a slot that holds a state). The chosen
 * slot's index comes back as RESULT_SAVE_STATE_SLOT or RESULT_LOAD_STATE_SLOT.
 */
@Composable
fun GameMenuStatesScreen(
    gameMenuRequest: GameMenuActivity.GameMenuRequest,
    isSave: Boolean,
    onResult: (Intent.() -> Unit) -> Unit,
) {
    // Picked once, so every card returns under the same extra.
    val extra = if (isSave) GameMenuActivity.RESULT_SAVE_STATE_SLOT else GameMenuActivity.RESULT_LOAD_STATE_SLOT
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // enabled = isSave || hasState: when saving, empty slot 2 can still be tapped to be
        // filled; when loading, it is disabled, since it holds nothing.
        itemsIndexed(gameMenuRequest.stateSlots()) { index, hasState ->
            Card(
                onClick = { onResult { putExtra(extra, index) } },
                modifier = Modifier.fillMaxWidth(),
                enabled = isSave || hasState,
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    // Shown 1-based, so slot index 0 reads as slot 1, while the result still
                    // carries 0.
                    Text(stringResource(R.string.game_menu_state_slot, index + 1))
                    Text(
                        text = stringResource(if (hasState) R.string.game_menu_state_saved else R.string.game_menu_state_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
