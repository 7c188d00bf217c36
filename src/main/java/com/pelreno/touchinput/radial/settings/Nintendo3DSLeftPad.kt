/*
 * Wraps Nintendo3DSLeft as an internal composable lambda with a PadKitScope receiver, passing the
 * modifier and settings through without any change.
 */
package com.pelreno.touchinput.radial.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelreno.touchinput.radial.layouts.Nintendo3DSLeft
import gg.padkit.PadKitScope

internal val nintendo3DSLeftPad: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit =
    { modifier, settings ->
        Nintendo3DSLeft(modifier, settings)
    }
