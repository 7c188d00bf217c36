package com.pelreno.touchinput.radial

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The colours and sizes the pads draw with: a dark outer glass, a light inner face that turns
 * brighter with dark icons while pressed.
 */
data class LemuroidPadTheme(
    val level1Fill: Color = Color(0x59000000),
    val level1Shadow: Color = Color(0x80000000),
    val level1ShadowWidth: Dp = 2.dp,
    val level3Shadow: Color = Color(0x4DFFFFFF),
    val level3ShadowWidth: Dp = 1.dp,
    val padding: Dp = 8.dp,
    val foregroundFillPressed: Color = Color(0xCCFFFFFF),
    val foregroundFillReleased: Color = Color(0x809E9E9E),
    val iconsPressed: Color = Color.Black,
    val iconsReleased: Color = Color.White,
) {
    fun foregroundFill(pressed: Boolean): Color = if (pressed) foregroundFillPressed else foregroundFillReleased

    fun icons(pressed: Boolean): Color = if (pressed) iconsPressed else iconsReleased
}

val LocalLemuroidPadTheme = staticCompositionLocalOf { LemuroidPadTheme() }
