/*
 * Draws each row of dosSystemRows, in list order, through DosButtonRow with the shared scale and
 * key height. Like the function rows, it passes the Utility tone.
 */
package com.pelreno.touchinput.radial.layouts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import gg.padkit.PadKitScope

internal class DosFullRightSystemRows(
    private val padKitScope: PadKitScope,
    private val scale: Float,
    private val keyHeight: Dp,
) {
    @Composable
    operator fun invoke(dosSection: ColumnScope) {
        with(padKitScope) {
            dosSystemRows.forEach { row ->
                DosButtonRow(row, scale, keyHeight, DosKeyTone.Utility)
            }
        }
    }
}
