/*
 * Writes a laid-out element's bounds, relative to the root layout, into a Compose state on every
 * call, so readers of that state see the latest bounds.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

private class BoundsCallback(
    private val state: MutableState<Rect?>
) : (LayoutCoordinates) -> Unit {
    fun updateBounds(coordinates: LayoutCoordinates) {
        state.value = coordinates.boundsInRoot()
    }
    override fun invoke(coordinates: LayoutCoordinates) { updateBounds(coordinates) }
}
