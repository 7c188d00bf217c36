/*
 * Places the given measurables in the current placement scope by calling the Measurer's
 * performLayout, an extension on PlacementScope brought into scope by with(measurer).
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.Placeable
import androidx.constraintlayout.compose.Measurer

internal class ConstraintPlacementBlock(
    private val measurer: Measurer,
    private val measurables: List<Measurable>
) : (Placeable.PlacementScope) -> Unit {
    override fun invoke(scope: Placeable.PlacementScope) {
        with(measurer) { scope.performLayout(measurables) }
    }
}
