/*
 * Lists the core's options and then its advanced options, each as a card that shows its current
 * value. Tapping a card stores that option in openOption, which opens a selection dialog over its
 * values. Picking a value ends the menu with a copy of the option holding the new value;
 * dismissing only clears openOption.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lib.R

/**
 * The core's options, then its advanced options, each with its current value; picking a value
 * returns the option with that value under RESULT_CORE_OPTION.
 */
@Composable
fun GameMenuOptionsScreen(
    gameMenuRequest: GameMenuActivity.GameMenuRequest,
    onResult: (Intent.() -> Unit) -> Unit,
) {
    // Null means no dialog; it holds whichever option, regular or advanced, was tapped last.
    var openOption by remember { mutableStateOf<GameMenuActivity.CoreOption?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(gameMenuRequest.coreOptions()) { option -> CoreOptionCard(option) { openOption = option } }
        // The advanced heading is added only when advanced options exist, so a core without them
        // shows a single list.
        if (gameMenuRequest.advancedCoreOptions().isNotEmpty()) {
            item {
                Text(
                    text = stringResource(R.string.game_menu_advanced_options),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        items(gameMenuRequest.advancedCoreOptions()) { option -> CoreOptionCard(option) { openOption = option } }
    }

    // indexOf gives -1 when the current value is not among values. For example, with values
    // ["off", "on"] and value "off", index is 0; choosing 1 returns a copy with value "on".
    openOption?.let { option ->
        SelectionAlertDialog(
            title = option.name,
            options = option.values,
            index = option.values.indexOf(option.value),
            onSelect = { index ->
                onResult { putExtra(GameMenuActivity.RESULT_CORE_OPTION, option.copy(value = option.values[index])) }
            },
            onDismiss = { openOption = null },
        )
    }
}

/**
 * The option's name on top, with its current value in the smaller muted style below.
 */
@Composable
private fun CoreOptionCard(option: GameMenuActivity.CoreOption, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(option.name)
            Text(
                text = option.value,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
