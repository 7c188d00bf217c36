/*
 * Turns the turbo key's X and Y states into an IntOffset by rounding each to the nearest whole
 * number; for example 12.5 and -3.4 give 13 and -3.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class TurboKeyOffset(
    private val stateX: MutableState<Float>,
    private val stateY: MutableState<Float>
) : (Density) -> IntOffset {
    fun toIntOffset(density: Density): IntOffset = IntOffset(getTurboX(stateX).roundToInt(), getTurboY(stateY).roundToInt())
    override fun invoke(density: Density): IntOffset = toIntOffset(density)
}
