/*
 * Lays out a row of height mouseHeight that holds an analog stick and a column of three mouse
 * buttons, separated by spacing. The stick takes whatever width the fixed-width button column
 * leaves. The buttons send gamepad key codes and show the caller's mouse-button label strings.
 * PadKitScope is brought in as the receiver so these controls are built within it.
 */
package com.pelreno.touchinput.radial.layouts

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelreno.touchinput.radial.controls.LemuroidControlAnalog
import gg.padkit.PadKitScope
import gg.padkit.ids.Id

internal class DosFullRightMouseSection(
    private val mouseHeight: Dp,
    private val spacing: Dp,
    private val mouseButtonsWidth: Dp,
    private val scale: Float,
    private val padKitScope: PadKitScope,
    private val leftMouseButtonLabel: String,
    private val middleMouseButtonLabel: String,
    private val rightMouseButtonLabel: String,
) {
    @Composable
    operator fun invoke(dosSection: ColumnScope) {
        with(padKitScope) {
            // Top alignment only matters when a child is shorter than the row, and both children
            // here fill the row's full height.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(mouseHeight),
                horizontalArrangement = Arrangement.spacedBy(spacing),
                verticalAlignment = Alignment.Top,
            ) {
                // This is the only weighted child, so the stick gets the row width minus
                // mouseButtonsWidth and one spacing gap. For example, a 300dp row with an 80dp
                // column and 8dp spacing leaves 212dp.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    LemuroidControlAnalog(
                        modifier = Modifier.fillMaxSize(),
                        actionId = Id.ContinuousDirection(1),
                    )
                }

                // The three buttons split the column height equally through weight(1f), with gaps
                // of 3dp times scale. At scale 1.5, each of the two gaps is 4.5dp.
                Column(
                    modifier = Modifier
                        .width(mouseButtonsWidth)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(3.dp * scale),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The left label sends KEYCODE_BUTTON_B, the middle label KEYCODE_BUTTON_X and
                    // the right label KEYCODE_BUTTON_A, all in the Accent tone.
                    DosKeyButton(
                        Modifier.fillMaxWidth().weight(1f),
                        KeyEvent.KEYCODE_BUTTON_B,
                        leftMouseButtonLabel,
                        tone = DosKeyTone.Accent,
                    )
                    DosKeyButton(
                        Modifier.fillMaxWidth().weight(1f),
                        KeyEvent.KEYCODE_BUTTON_X,
                        middleMouseButtonLabel,
                        tone = DosKeyTone.Accent,
                    )
                    DosKeyButton(
                        Modifier.fillMaxWidth().weight(1f),
                        KeyEvent.KEYCODE_BUTTON_A,
                        rightMouseButtonLabel,
                        tone = DosKeyTone.Accent,
                    )
                }
            }
        }
    }
}
