package com.pelreno.touchinput.radial.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelreno.touchinput.radial.layouts.NESRight
import com.pelreno.touchinput.radial.layouts.Nintendo3DSRight
import com.pelreno.touchinput.radial.layouts.PS2Right
import gg.padkit.PadKitScope

/**
 * The touch controllers, each with the pads of its left and right side. A host shows them inside
 * its PadKitScope: `controller.leftPad(scope, modifier, settings)`.
 */
enum class TouchControllerID(
    val leftPad: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit,
    val rightPad: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit,
) {
    DOS(dosLeftPad, dosRightPad),
    WS_LANDSCAPE(wsLandscapeLeftPad, wsLandscapeRightPad),
    WS_PORTRAIT(wsPortraitLeftPad, wsPortraitRightPad),
    NES(nesLeftPad, { modifier, settings -> NESRight(modifier, settings) }),
    NINTENDO_3DS(nintendo3DSLeftPad, { modifier, settings -> Nintendo3DSRight(modifier, settings) }),
    PS2(ps2LeftPad, { modifier, settings -> PS2Right(modifier, settings) }),
}
