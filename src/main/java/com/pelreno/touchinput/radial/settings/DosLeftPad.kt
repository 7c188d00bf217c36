package com.pelreno.touchinput.radial.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelreno.touchinput.radial.layouts.DOSContentLeft
import gg.padkit.PadKitScope

/**
 * Passes modifier and settings unchanged to DOSContentLeft, inside the PadKitScope receiver.
 */
internal val dosLeftPad: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit =
    { modifier, settings ->
        DOSContentLeft(modifier, settings)
    }
