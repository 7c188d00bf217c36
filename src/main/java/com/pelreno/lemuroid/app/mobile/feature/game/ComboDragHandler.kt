/*
 * Pointer-input handler that, only while editing, turns drags into combo key moves by passing each
 * drag delta to a ComboDragListener bound to the shared X and Y states.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class ComboDragHandler(
    private val isEditing: Boolean,
    private val stateX: MutableState<Float>,
    private val stateY: MutableState<Float>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Outside editing the handler returns at once and detects no drags.
        if (isEditing) {
            val listener = ComboDragListener(stateX, stateY)
            detectDragGestures(onDrag = { change, dragAmount -> listener(change, dragAmount) })
        }
    }
}
