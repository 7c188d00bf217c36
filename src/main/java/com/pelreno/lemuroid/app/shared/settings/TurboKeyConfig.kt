package com.pelreno.lemuroid.app.shared.settings

import kotlinx.serialization.Serializable

/**
 * A turbo button: while held it repeats keyCode every frequency milliseconds; missing x or y
 * decode as 100.
 */
@Serializable
data class TurboKeyConfig(
    val id: String,
    val name: String,
    val keyCode: Int,
    val frequency: Long,
    val x: Float = 100f,
    val y: Float = 100f
)
