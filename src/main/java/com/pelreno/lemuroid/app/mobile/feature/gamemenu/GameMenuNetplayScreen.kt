/*
 * Edits and starts a netplay session, or stops the current one. The fields start from the
 * request's NetplayConfig and live in remembered state until Start or Stop is pressed. Start
 * copies that config with the edited mode, address, lobby host, port and room, and ends the menu
 * with the copy. Stop ends the menu with a flag. Neither button checks that the fields are filled
 * in.
 */
package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import lib.R
import netplay.NetplayMode

/**
 * The netplay session: its status and room, and the configuration to start (mode, address, lobby
 * host, port, room), returned under RESULT_NETPLAY_CONFIG; Stop returns RESULT_STOP_NETPLAY.
 */
@Composable
fun GameMenuNetplayScreen(
    gameMenuRequest: GameMenuActivity.GameMenuRequest,
    onResult: (Intent.() -> Unit) -> Unit,
) {
    // Config and status come from the request once; the fields below are editable copies.
    val config = gameMenuRequest.netplayConfig()
    val isActive = gameMenuRequest.netplayState().isActive()
    // remember keeps these edits across recomposition, but nothing here saves them until Start is
    // pressed.
    var mode by remember { mutableStateOf(config.mode) }
    var ip by remember { mutableStateOf(config.ip) }
    var host by remember { mutableStateOf(config.host) }
    // Kept as text so the field can hold input that is partly typed or not a number; it is parsed
    // only on Start.
    var port by remember { mutableStateOf(config.port.toString()) }
    // A config without a room id starts with an empty field rather than showing its stored number.
    var roomId by remember { mutableStateOf(if (config.hasRoomId) config.roomId.toString() else "") }
    // mapOf keeps insertion order, so the radio buttons always appear as host, client, lobby.
    val modeLabels =
        mapOf(
            NetplayMode.HOST to R.string.game_menu_netplay_host,
            NetplayMode.CLIENT to R.string.game_menu_netplay_client,
            NetplayMode.REMOTE_LOBBY to R.string.game_menu_netplay_lobby,
        )

    // The box centres the column, and widthIn caps it at 400dp on wide screens.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        LazyColumn(
            modifier = Modifier.widthIn(max = 400.dp).fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            item {
                Text(stringResource(if (isActive) R.string.game_menu_netplay_active else R.string.game_menu_netplay_stopped))
                // A room id of 0 or less is treated as none, and the line is left out.
                if (gameMenuRequest.netplayRoomId() > 0) {
                    Text(stringResource(R.string.game_menu_netplay_room_id, gameMenuRequest.netplayRoomId()))
                }
            }
            item {
                FlowRow {
                    // Both the whole row and its radio button set the mode, so tapping the label
                    // also selects it.
                    modeLabels.forEach { (value, label) ->
                        Row(modifier = Modifier.clickable { mode = value }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = mode == value, onClick = { mode = value })
                            Text(stringResource(label), modifier = Modifier.padding(end = 8.dp))
                        }
                    }
                }
            }
            // Address and lobby host use the text keyboard; port and room use the number keyboard.
            item { NetplayField(ip, R.string.game_menu_netplay_address, false) { ip = it } }
            item { NetplayField(host, R.string.game_menu_netplay_lobby_host, false) { host = it } }
            item { NetplayField(port, R.string.game_menu_netplay_port, true) { port = it } }
            item { NetplayField(roomId, R.string.game_menu_netplay_room, true) { roomId = it } }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Stop is enabled only while the request reports netplay as active.
                    Button(
                        onClick = { onResult { putExtra(GameMenuActivity.RESULT_STOP_NETPLAY, true) } },
                        modifier = Modifier.weight(1f),
                        enabled = isActive,
                    ) {
                        Text(stringResource(R.string.game_menu_netplay_stop))
                    }
                    // Any NetplayConfig field that is not edited here is carried over unchanged by
                    // copy. For example, port "55435" becomes 55435, while "abc" or an empty room
                    // field becomes 0.
                    Button(
                        onClick = {
                            // A port or room that is not a number is left to NetplayConfig's defaults.
                            val started =
                                config.copy(
                                    mode = mode,
                                    ip = ip,
                                    host = host,
                                    port = port.toIntOrNull() ?: 0,
                                    roomId = roomId.toIntOrNull() ?: 0,
                                )
                            onResult { putExtra(GameMenuActivity.RESULT_NETPLAY_CONFIG, started) }
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(stringResource(R.string.game_menu_netplay_start))
                    }
                }
            }
        }
    }
}

/**
 * One labelled single-line field. isNumber only chooses the keyboard; the text is not filtered,
 * and every change goes straight to onValueChange.
 */
@Composable
private fun NetplayField(value: String, label: Int, isNumber: Boolean, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (isNumber) KeyboardType.Number else KeyboardType.Text),
    )
}
