/*
 * Draws each row of dosNumpadRows, in list order, through DosButtonRow with the shared scale and
 * key height. Like the main keyboard rows, it passes no tone argument.
 */
package com.pelreno.touchinput.radial.layouts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import gg.padkit.PadKitScope

internal class DosFullRightNumpadRows(
    private val padKitScope: PadKitScope,
    private val scale: Float,
    private val keyHeight: Dp,
) {
    @Composable
    operator fun invoke(dosSection: ColumnScope) {
        with(padKitScope) {
            dosNumpadRows.forEach { row ->
                DosButtonRow(row, scale, keyHeight)
            }
        }
    }
}
