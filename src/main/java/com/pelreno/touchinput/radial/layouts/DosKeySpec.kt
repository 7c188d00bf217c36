package com.pelreno.touchinput.radial.layouts

/** One key of a DOS row: the key code it sends, its label and its share of the row's width. */
data class DosKeySpec(
    val keyCode: Int,
    val label: String,
    val weight: Float = 1f,
    val labelScale: Float = 1f,
)
