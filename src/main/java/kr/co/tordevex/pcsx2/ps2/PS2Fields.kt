/*
 * Provides the three Compose input rows used by the PS2 settings screens: a dropdown, a switch and
 * an integer slider. None of them keeps the value it shows. The caller passes the current value
 * and a callback, and it must pass the new value back for the display to change. Only the dropdown
 * holds state of its own, namely whether its menu is open.
 */
package kr.co.tordevex.pcsx2.ps2

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** Shows options[selectedIndex] under the label; picking an entry hands its index to onSelect. */
@Composable
internal fun DropdownMenuField(label: String, options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // The open flag survives recomposition, but it resets to closed when the field leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Box {
            // A selectedIndex outside options shows an empty button instead of throwing.
            OutlinedButton(onClick = { expanded = true }) { Text(options.getOrElse(selectedIndex) { "" }) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Each item closes the menu and then reports its position. The button text changes
                // only once the caller passes the new selectedIndex back.
                options.forEachIndexed { index, option ->
                    DropdownMenuItem(text = { Text(option) }, onClick = {
                        expanded = false
                        onSelect(index)
                    })
                }
            }
        }
    }
}

/** The whole row, label included, toggles the switch. */
@Composable
internal fun SwitchField(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.toggleable(value = checked, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null callback the Switch handles no clicks itself, so the row's toggleable is the
        // only input path and one tap toggles once.
        Switch(checked = checked, onCheckedChange = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}

/** An integer slider over range; step is the number of stops between its ends (0: none). */
@Composable
internal fun SliderField(label: String, value: Int, range: IntRange, step: Int = 0, onValueChange: (Int) -> Unit) {
    Column {
        // The label shows the value the caller passes in, not the thumb's own position.
        Text("$label: $value", style = MaterialTheme.typography.bodySmall)
        // The Slider reports floats, and roundToInt snaps them to the nearest integer, so 49.6
        // becomes 50. step counts the stops between the ends, so range 0..200 with step 3 allows
        // 0, 50, 100, 150 and 200.
        Slider(
            value = value.toFloat(),
            onValueChange = { onValueChange(it.roundToInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = step,
            modifier = Modifier.semantics { contentDescription = label }
        )
    }
}
