/*
 * Moves the combo key by the drag delta, adding each step to the values held in the X and Y states
 * after consuming the pointer change.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class ComboDragListener(
    private val stateX: MutableState<Float>,
    private val stateY: MutableState<Float>
) : (PointerInputChange, Offset) -> Unit {
    fun onDrag(change: PointerInputChange, dragAmount: Offset) {
        change.consume()
        // For example, if getComboX returns 100 and the drag is 5 to the right, setComboX receives
        // 105.
        setComboX(stateX, getComboX(stateX) + dragAmount.x)
        setComboY(stateY, getComboY(stateY) + dragAmount.y)
    }
    override fun invoke(change: PointerInputChange, dragAmount: Offset) = onDrag(change, dragAmount)
}
