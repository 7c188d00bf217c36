package com.pelreno.touchinput.radial.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelreno.touchinput.radial.layouts.DOSRight
import gg.padkit.PadKitScope

/**
 * Passes modifier and settings unchanged to DOSRight, inside the PadKitScope receiver.
 */
internal val TouchControllerIDLambda43: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit =
    { modifier, settings ->
        DOSRight(modifier, settings)
    }
