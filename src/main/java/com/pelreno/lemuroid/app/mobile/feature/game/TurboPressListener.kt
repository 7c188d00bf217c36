package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class TurboPressListener(
    private val state: MutableState<Boolean>
) {
    suspend fun PressGestureScope.onPress(offset: Offset) {
        // The pressed state stays true for the whole press, until release or cancellation.
        setTurboPressed(state, true)
        // The state is cleared on release, on cancel and when the gesture coroutine is cancelled.
        try {
            tryAwaitRelease()
        } finally {
            setTurboPressed(state, false)
        }
    }
}
