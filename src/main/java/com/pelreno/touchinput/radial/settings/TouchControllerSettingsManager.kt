package com.pelreno.touchinput.radial.settings

class TouchControllerSettingsManager {
    /** Each value is a slider position in 0..1: scale grows the pads, the margins move them inwards. */
    data class Settings(
        val scale: Float = 0.5f,
        val marginX: Float = 0f,
        val marginY: Float = 0f,
    )
}
