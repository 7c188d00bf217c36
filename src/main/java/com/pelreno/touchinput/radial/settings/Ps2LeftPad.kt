/*
 * Wraps PS2Left as an internal composable lambda with a PadKitScope receiver, handing it the
 * modifier and settings exactly as received.
 */
package com.pelreno.touchinput.radial.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelreno.touchinput.radial.layouts.PS2Left
import gg.padkit.PadKitScope

internal val ps2LeftPad: @Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit =
    { modifier, settings ->
        PS2Left(modifier, settings)
    }
