/*
 * Draws a d-pad and reports its direction. directionInput passes the finger's offset, in
 * half-sizes from the centre, to the mapping lambda. The lambda snaps each axis to -1, 0 or 1. The
 * result is kept in direction and drawn as lit arms over a plus-shaped backdrop.
 */
package com.pelreno.touchinput.radial.controls

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import com.pelreno.touchinput.radial.LocalLemuroidPadTheme
import gg.padkit.PadKitScope
import gg.padkit.ids.Id
import kotlin.math.abs

/**
 * A d-pad: each axis is -1, 0 or 1 once the finger is a third of the way out. Without diagonals
 * only the axis the finger is further along counts.
 */
@Composable
fun PadKitScope.LemuroidControlCross(
    modifier: Modifier = Modifier,
    id: Id.DiscreteDirection,
    allowDiagonals: Boolean = true,
) {
    val theme = LocalLemuroidPadTheme.current
    // Kept across recompositions. directionInput writes it, and each write redraws the canvas.
    val direction = remember { mutableStateOf(Offset.Zero) }
    Canvas(
        modifier.directionInput(this, id, direction) { offset ->
            fun axis(value: Float) = if (value > 1 / 3f) 1f else if (value < -1 / 3f) -1f else 0f
            // Example: (0.5, 0.2) gives (1, 0), since 0.2 is inside the one-third dead zone. (0.5,
            // -0.4) gives (1, -1) with diagonals and (1, 0) without.
            when {
                allowDiagonals -> Offset(axis(offset.x), axis(offset.y))
                // Ties go to the horizontal axis, so an exact diagonal without diagonals counts as
                // left or right.
                abs(offset.x) >= abs(offset.y) -> Offset(axis(offset.x), 0f)
                else -> Offset(0f, axis(offset.y))
            }
        },
    ) {
        // Each arm is a third of the shorter side, so three arms span the whole control.
        val arm = size.minDimension / 3
        // Draws an arm-sized square centred one arm away along at; at (0, -1) is the top arm.
        fun square(color: Color, at: Offset) = drawRect(color, center + at * arm - Offset(arm / 2, arm / 2), Size(arm, arm))
        // The vertical bar, three arms tall, and the horizontal bar below form the plus.
        drawRect(theme.level1Fill, Offset(center.x - arm / 2, center.y - arm * 1.5f), Size(arm, arm * 3))
        drawRect(theme.level1Fill, Offset(center.x - arm * 1.5f, center.y - arm / 2), Size(arm * 3, arm))
        // All four arms are drawn released first, and pressed arms are painted over them.
        listOf(Offset(0f, -1f), Offset(1f, 0f), Offset(0f, 1f), Offset(-1f, 0f)).forEach { square(theme.foregroundFill(false), it) }
        // Each pressed arm lights up, so a diagonal lights two.
        if (direction.value.x != 0f) square(theme.foregroundFill(true), Offset(direction.value.x, 0f))
        if (direction.value.y != 0f) square(theme.foregroundFill(true), Offset(0f, direction.value.y))
    }
}
