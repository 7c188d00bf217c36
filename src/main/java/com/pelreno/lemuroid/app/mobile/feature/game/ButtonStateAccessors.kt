package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.runtime.MutableState

// The reads and writes of a combo or turbo button's position and press state that the Combo* and
// Turbo* helpers make.
internal fun getComboX(state: MutableState<Float>): Float = state.value

internal fun setComboX(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun getComboY(state: MutableState<Float>): Float = state.value

internal fun setComboY(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun setComboPressed(state: MutableState<Boolean>, pressed: Boolean) {
    state.value = pressed
}

internal fun getTurboX(state: MutableState<Float>): Float = state.value

internal fun setTurboX(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun getTurboY(state: MutableState<Float>): Float = state.value

internal fun setTurboY(state: MutableState<Float>, value: Float) {
    state.value = value
}

internal fun setTurboPressed(state: MutableState<Boolean>, pressed: Boolean) {
    state.value = pressed
}
