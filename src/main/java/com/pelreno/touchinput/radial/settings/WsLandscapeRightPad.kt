/*
 * Wraps WSLandscapeRight as an internal composable lambda with a PadKitScope receiver, passing the
 * modifier and settings through without any change.
 */
package com.pelreno.touchinput.radial.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelreno.touchinput.radial.layouts.WSLandscapeRight
import gg.padkit.PadKitScope

internal val wsLandscapeRightPad: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit =
    { modifier, settings ->
        WSLandscapeRight(modifier, settings)
    }
