/*
 * Measure policy that measures all children through a ConstraintLayout Measurer against the given
 * constraint set, sizes the layout to the result, then places them with a ConstraintPlacementBlock
 * built from the same measurer and measurables.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.Measurer

internal class ConstraintMeasurePolicy(
    private val state: MutableState<Boolean>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSet,
    private val optimizationLevel: Int
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Read the state so that a change to it triggers a new measure pass
        state.value
        // The layout direction from MeasureScope is passed so that start and end constraints in
        // the set resolve to the correct sides.
        val layoutSize: IntSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        return layout(layoutSize.width, layoutSize.height) {
            ConstraintPlacementBlock(measurer, measurables).invoke(this)
        }
    }
}
