// Stand-in for the PadKit touch library (its published API does not fit the calls here): a button
// that reports its id to the scope.
package gg.padkit.controls

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import gg.padkit.PadKitScope
import gg.padkit.ids.Id

@Composable
fun ControlButton(
    scope: PadKitScope,
    modifier: Modifier = Modifier,
    id: Id,
    background: @Composable (State<Boolean>) -> Unit = { },
    foreground: @Composable (State<Boolean>) -> Unit = { },
) {
    val pressed = remember { mutableStateOf(false) }
    Box(
        modifier =
            modifier.pointerInput(scope, id) {
                detectTapGestures(
                    onPress = {
                        pressed.value = true
                        scope.onInput(id, true, Offset.Zero)
                        try {
                            tryAwaitRelease()
                        } finally {
                            pressed.value = false
                            scope.onInput(id, false, Offset.Zero)
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        background(pressed)
        foreground(pressed)
    }
}
