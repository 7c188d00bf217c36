/*
 * Wraps NESLeft as an internal composable lambda with a PadKitScope receiver, handing it the
 * modifier and settings exactly as received.
 */
package com.pelreno.touchinput.radial.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelreno.touchinput.radial.layouts.NESLeft
import gg.padkit.PadKitScope

internal val nesLeftPad: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit =
    { modifier, settings ->
        NESLeft(modifier, settings)
    }
