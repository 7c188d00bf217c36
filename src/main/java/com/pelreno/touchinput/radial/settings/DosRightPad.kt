package com.pelreno.touchinput.radial.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelreno.touchinput.radial.layouts.DOSContentRight
import gg.padkit.PadKitScope

/**
 * Passes modifier and settings unchanged to DOSContentRight, inside the PadKitScope receiver.
 */
internal val dosRightPad: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit =
    { modifier, settings ->
        DOSContentRight(modifier, settings)
    }
