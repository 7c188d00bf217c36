/*
 * Each system's left and right pads come from one call to SidePad, with a list of key rows and a
 * list of direction ids. SidePad turns the settings into a scale and edge margins. It stacks the
 * key rows top to bottom, then lays the direction controls side by side in one row beneath them. A
 * DiscreteDirection id becomes a cross and a ContinuousDirection id becomes a stick. The row lists
 * above are shared by several pads.
 */
package com.pelreno.touchinput.radial.layouts

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelreno.touchinput.radial.controls.LemuroidControlAnalog
import com.pelreno.touchinput.radial.controls.LemuroidControlCross
import com.pelreno.touchinput.radial.settings.TouchControllerSettingsManager
import gg.padkit.PadKitScope
import gg.padkit.ids.Id

// The pads of the systems other than DOS: rows of keys over a row of directional controls, in
// the DOS keys' look. Directions use the motion sources 0 (d-pad), 1 (left stick), 2 (right stick).

private val dpad = Id.DiscreteDirection(0)
/**
 * Reported as continuous offsets, which LemuroidControlAnalog clamps to the unit circle.
 */
private val leftStick = Id.ContinuousDirection(1)
private val rightStick = Id.ContinuousDirection(2)

/**
 * Each key keeps weight and label scale 1, so the keys of one row share its width equally.
 */
private fun keys(vararg keys: Pair<Int, String>) = keys.map { (keyCode, label) -> DosKeySpec(keyCode, label) }

private val start = keys(KeyEvent.KEYCODE_BUTTON_START to "Start")
private val select = keys(KeyEvent.KEYCODE_BUTTON_SELECT to "Select")
/**
 * Y comes before X, so Y is the left key of the row.
 */
private val yx = keys(KeyEvent.KEYCODE_BUTTON_Y to "Y", KeyEvent.KEYCODE_BUTTON_X to "X")
/**
 * B comes before A, so B is the left key of the row.
 */
private val ba = keys(KeyEvent.KEYCODE_BUTTON_B to "B", KeyEvent.KEYCODE_BUTTON_A to "A")

/**
 * No key rows: the left landscape pad holds only the d-pad.
 */
@Composable
fun PadKitScope.WSLandscapeLeft(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(modifier, settings, left = true, rows = emptyList(), directions = listOf(dpad))

/**
 * No directions are passed, so its direction row is composed empty.
 */
@Composable
fun PadKitScope.WSLandscapeRight(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(modifier, settings, left = false, rows = listOf(start, ba))

// Held upright, the X pad is the d-pad and the Y pad the four face keys.
@Composable
fun PadKitScope.WSPortraitLeft(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(modifier, settings, left = true, rows = listOf(start), directions = listOf(dpad))

/**
 * Two rows of face keys, Y X above B A, and no direction controls.
 */
@Composable
fun PadKitScope.WSPortraitRight(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(modifier, settings, left = false, rows = listOf(yx, ba))

/**
 * Select sits above the d-pad.
 */
@Composable
fun PadKitScope.NESLeft(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(modifier, settings, left = true, rows = listOf(select), directions = listOf(dpad))

@Composable
fun PadKitScope.NESRight(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(modifier, settings, left = false, rows = listOf(start, ba))

/**
 * The stick comes before the d-pad, so it takes the left half of the direction row.
 */
@Composable
fun PadKitScope.Nintendo3DSLeft(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(
        modifier, settings, left = true,
        rows = listOf(keys(KeyEvent.KEYCODE_BUTTON_L1 to "L"), select),
        directions = listOf(leftStick, dpad),
    )

/**
 * Four rows from the top: R, Start, Y X and B A. There are no direction controls.
 */
@Composable
fun PadKitScope.Nintendo3DSRight(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(modifier, settings, left = false, rows = listOf(keys(KeyEvent.KEYCODE_BUTTON_R1 to "R"), start, yx, ba))

/**
 * L1 and L2 share the top row, above Select, with the stick and d-pad below.
 */
@Composable
fun PadKitScope.PS2Left(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(
        modifier, settings, left = true,
        rows = listOf(keys(KeyEvent.KEYCODE_BUTTON_L1 to "L1", KeyEvent.KEYCODE_BUTTON_L2 to "L2"), select),
        directions = listOf(leftStick, dpad),
    )

/**
 * The shape labels map onto gamepad keys: □ to X, △ to Y, ✕ to A and ○ to B. The right stick alone
 * fills the direction row.
 */
@Composable
fun PadKitScope.PS2Right(modifier: Modifier, settings: TouchControllerSettingsManager.Settings) =
    SidePad(
        modifier, settings, left = false,
        rows = listOf(
            keys(KeyEvent.KEYCODE_BUTTON_R1 to "R1", KeyEvent.KEYCODE_BUTTON_R2 to "R2"),
            start,
            keys(KeyEvent.KEYCODE_BUTTON_X to "□", KeyEvent.KEYCODE_BUTTON_Y to "△"),
            keys(KeyEvent.KEYCODE_BUTTON_A to "✕", KeyEvent.KEYCODE_BUTTON_B to "○"),
        ),
        directions = listOf(rightStick),
    )

/** Scaled and kept from the outer and bottom edges by the settings, as the DOS panels are. */
@Composable
private fun PadKitScope.SidePad(
    modifier: Modifier,
    settings: TouchControllerSettingsManager.Settings,
    left: Boolean,
    rows: List<List<DosKeySpec>>,
    directions: List<Id> = emptyList(),
) {
    // Also multiplies the gaps below, so spacing grows with the pads.
    val scale = dosPanelScale(settings)
    // marginX is a 0..1 slider position, so the side gap runs from 0 to 96 dp. For example, 0.5
    // gives 48 dp.
    val margin = 96.dp * settings.marginX
    // Only the outer side gets the horizontal margin, which moves the left pad right and the right
    // pad left. marginY lifts both pads the same way.
    val padded =
        modifier.absolutePadding(
            left = if (left) margin else 0.dp,
            right = if (left) 0.dp else margin,
            bottom = 96.dp * settings.marginY,
        )
    // Anchored at the bottom corner on the pad's own side.
    DosPanel(padded, scale, if (left) Alignment.BottomStart else Alignment.BottomEnd, baseWidth = 180.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp * scale)) {
            // Rows are stacked in list order, so the first entry sits at the top.
            rows.forEach { DosButtonRow(it, scale, 36.dp * scale) }
            // The directions come after every key row, so they always sit at the bottom.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp * scale)) {
                // Each control gets an equal share of the row and stays square. With two controls,
                // each is half the row wide.
                directions.forEach { id ->
                    val square = Modifier.weight(1f).aspectRatio(1f)
                    // An id of any other type draws nothing.
                    when (id) {
                        is Id.DiscreteDirection -> LemuroidControlCross(square, id)
                        is Id.ContinuousDirection -> LemuroidControlAnalog(square, id)
                        else -> Unit
                    }
                }
            }
        }
    }
}
