package kr.co.tordevex.pcsx2.ps2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kr.co.tordevex.pcsx2.NativeApp
import kr.co.tordevex.pcsx2.R

private val SAVE_SLOTS = 1..10

/**
 * The running game's cheats: each [name] group of every .pnach file in the cheats folder that
 * openPS2View handed over with the game, in file name order. Each switch goes to the core at once;
 * enabledCheats keeps the choices while the game runs.
 */
@Composable
internal fun PS2CheatsView(cheatsPath: String?, enabledCheats: SnapshotStateMap<String, Boolean>, onClose: () -> Unit) {
    val cheats = remember(cheatsPath) { readPnachCheats(cheatsPath) }
    PS2View(stringResource(R.string.ps2_cheats), onClose) {
        if (cheats.isEmpty()) Text(stringResource(R.string.ps2_no_cheats))
        cheats.forEach { name ->
            SwitchField(name, checked = enabledCheats[name] == true) {
                enabledCheats[name] = it
                NativeApp.setCheatEnabled(name, it)
            }
        }
    }
}

/** The running game's save slots. Saving or loading a slot closes the view back to the game. */
@Composable
internal fun PS2StatesView(onClose: () -> Unit) {
    PS2View(stringResource(R.string.ps2_save_save_state), onClose) {
        SAVE_SLOTS.forEach { slot ->
            val taken = NativeApp.hasSaveStateInSlot(slot)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(if (taken) R.string.ps2_slot_taken else R.string.ps2_slot_empty, slot), modifier = Modifier.weight(1f))
                Button(onClick = { NativeApp.saveStateToSlot(slot); onClose() }) { Text(stringResource(R.string.ps2_save)) }
                // An empty slot has nothing to load.
                Button(onClick = { NativeApp.loadStateFromSlot(slot); onClose() }, enabled = taken) { Text(stringResource(R.string.ps2_load)) }
            }
        }
    }
}

/** A title with the Close button, over content that scrolls. */
@Composable
private fun PS2View(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Button(onClick = onClose) { Text(stringResource(R.string.ps2_close)) }
        }
        Spacer(modifier = Modifier.height(8.dp))
        Column(modifier = Modifier.verticalScroll(rememberScrollState())) { content() }
    }
}

private fun readPnachCheats(cheatsPath: String?): List<String> =
    cheatsPath?.let { File(it).listFiles() }.orEmpty()
        .filter { it.extension.equals("pnach", ignoreCase = true) }
        .sortedBy { it.name }
        .flatMap { file -> file.readLines().map { it.trim() }.filter { it.startsWith("[") && it.endsWith("]") } }
        .map { it.substring(1, it.length - 1) }
