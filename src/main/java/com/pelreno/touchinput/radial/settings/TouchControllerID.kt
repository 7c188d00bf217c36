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
    DOS(TouchControllerIDLambda42, TouchControllerIDLambda43),
    WS_LANDSCAPE(TouchControllerIDLambda44, TouchControllerIDLambda46),
    WS_PORTRAIT(TouchControllerIDLambda47, TouchControllerIDLambda48),
    NES(TouchControllerIDLambda45, { modifier, settings -> NESRight(modifier, settings) }),
    NINTENDO_3DS(TouchControllerIDLambda49, { modifier, settings -> Nintendo3DSRight(modifier, settings) }),
    PS2(TouchControllerIDLambda5, { modifier, settings -> PS2Right(modifier, settings) }),
}
