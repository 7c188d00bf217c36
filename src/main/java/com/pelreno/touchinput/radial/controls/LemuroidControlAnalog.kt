package com.pelreno.touchinput.radial.controls

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import com.pelreno.touchinput.radial.LocalLemuroidPadTheme
import gg.padkit.PadKitScope
import gg.padkit.ids.Id

/** A stick: the knob follows the finger and reports x and y in -1..1, back to the centre on release. */
@Composable
fun PadKitScope.LemuroidControlAnalog(
    modifier: Modifier = Modifier,
    actionId: Id.ContinuousDirection,
) {
    val theme = LocalLemuroidPadTheme.current
    val direction = remember { mutableStateOf(Offset.Zero) }
    Canvas(
        modifier.directionInput(this, actionId, direction) { offset ->
            val distance = offset.getDistance()
            if (distance > 1f) offset / distance else offset
        },
    ) {
        val radius = size.minDimension / 2
        drawCircle(theme.level1Fill, radius)
        drawCircle(theme.foregroundFill(direction.value != Offset.Zero), radius / 2, center + direction.value * (radius / 2))
    }
}

/**
 * Follows the first finger on the control: its place from the centre, in half-sizes, goes through
 * toDirection, and each new direction is kept in direction and reported to the scope.
 */
internal fun Modifier.directionInput(
    scope: PadKitScope,
    id: Id,
    direction: MutableState<Offset>,
    toDirection: (Offset) -> Offset,
): Modifier =
    pointerInput(scope, id) {
        fun report(value: Offset) {
            if (value == direction.value) return
            direction.value = value
            scope.onInput(id, value != Offset.Zero, value)
        }
        awaitEachGesture {
            val down = awaitFirstDown()
            val half = minOf(size.width, size.height) / 2f
            val center = Offset(size.width / 2f, size.height / 2f)
            var change: PointerInputChange? = down
            try {
                while (change != null && change.pressed) {
                    change.consume()
                    report(toDirection((change.position - center) / half))
                    change = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
                }
            } finally {
                report(Offset.Zero)
            }
        }
    }
