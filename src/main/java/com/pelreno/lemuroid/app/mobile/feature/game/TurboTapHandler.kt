/*
 * Pointer-input handler that, only outside editing, routes turbo key presses to a
 * TurboPressListener, which marks the pressed state until the press ends.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class TurboTapHandler(
    private val isEditing: Boolean,
    private val state: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!isEditing) {
            val listener = TurboPressListener(state)
            // with is needed because onPress is a member extension of PressGestureScope, callable
            // only with the listener in scope.
            detectTapGestures(onPress = { offset -> with (listener) { onPress(offset) } })
        }
    }
}
