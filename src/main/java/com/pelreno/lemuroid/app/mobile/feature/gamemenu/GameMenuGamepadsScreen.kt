/*
 * Lists the gamepads connected when the screen opens. connectedGamepads walks the system's input
 * device ids and drops any id whose device getDevice no longer returns. It keeps only devices
 * whose source flags contain every SOURCE_GAMEPAD bit. Each gamepad shows its name, and its player
 * number when it has one.
 */
package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import android.view.InputDevice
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import lib.R

/** Each connected input device that is a gamepad. */
fun connectedGamepads(): List<InputDevice> =
    InputDevice.getDeviceIds().toList()
        .mapNotNull { InputDevice.getDevice(it) }
        .filter { it.sources and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD }

/**
 * The connected gamepads: each input device that is a gamepad, with its player number when the
 * system gave it one.
 */
@Composable
fun GameMenuGamepadsScreen() {
    // remember runs the scan once, so a pad connected or removed while the screen is open does not
    // change the list.
    val gamepads = remember { connectedGamepads() }

    // With no gamepads, only a message is shown, and the list is never composed.
    if (gamepads.isEmpty()) {
        Text(stringResource(R.string.game_menu_no_gamepads), modifier = Modifier.padding(16.dp))
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items(gamepads) { device ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(device.name)
                    // controllerNumber is 0 when the system has assigned no player number, so the
                    // player line appears only for 1 and up.
                    if (device.controllerNumber > 0) {
                        Text(
                            text = stringResource(R.string.game_menu_gamepad_player, device.controllerNumber),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
