/*
 * Places one LemuroidControlCross in a centered square box whose side is dpadSize, and the cross
 * fills that box. PadKitScope is brought in as the receiver so the control is built within it.
 */
package com.pelreno.touchinput.radial.layouts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.pelreno.touchinput.radial.controls.LemuroidControlCross
import gg.padkit.PadKitScope
import gg.padkit.ids.Id

internal class DosFullRightDpad(
    private val dpadSize: Dp,
    private val padKitScope: PadKitScope,
) {
    @Composable
    operator fun invoke(dosSection: ColumnScope) {
        with(padKitScope) {
            Box(
                modifier = Modifier
                    .width(dpadSize)
                    .height(dpadSize),
                contentAlignment = Alignment.Center,
            ) {
                // Bound to Id.DiscreteDirection(0) and sized with fillMaxSize, so the cross takes
                // up the whole dpadSize square set by the enclosing Box.
                LemuroidControlCross(
                    Modifier.fillMaxSize(),
                    Id.DiscreteDirection(0),
                    false,
                )
            }
        }
    }
}
