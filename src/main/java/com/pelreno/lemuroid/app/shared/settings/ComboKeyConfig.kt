/*
 * Serializable combo key holding an id, name, list of key codes, a KeyMode and a position
 * defaulting to (100, 100).
 */
package com.pelreno.lemuroid.app.shared.settings

import com.pelreno.touchinput.radial.ui.KeyMode
import kotlinx.serialization.Serializable

@Serializable
data class ComboKeyConfig(
    val id: String,
    val name: String,
    val keys: List<Int>,
    val mode: KeyMode,
    val x: Float = 100f,
    val y: Float = 100f
)
