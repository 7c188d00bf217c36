/*
 * Stores, under the config's id, how far the combo key's current position lies from its configured
 * position, after that configured position is clamped so the item fits inside the container.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.runtime.MutableState
import com.pelreno.lemuroid.app.shared.settings.ComboKeyConfig
import kotlinx.coroutines.CoroutineScope

private class ComboKeyPositionUpdate(
    private val config: ComboKeyConfig,
    private val containerWidth: Float,
    private val itemSize: Float,
    private val containerHeight: Float,
    private val positions: MutableMap<String, Pair<Float, Float>>,
    private val stateX: MutableState<Float>,
    private val stateY: MutableState<Float>
) : suspend (CoroutineScope) -> Unit {
    fun update() {
        // maxOf keeps the upper bound from going negative when the item is larger than the
        // container; e.g. width 300, item 80 and config x 400 clamp to 220.
        val x = config.x.coerceIn(0f, maxOf(0f, containerWidth - itemSize))
        val y = config.y.coerceIn(0f, maxOf(0f, containerHeight - itemSize))
        positions[config.id] = getComboX(stateX) - x to getComboY(stateY) - y
    }
    override suspend fun invoke(scope: CoroutineScope) { update() }
}
