package com.pelreno.lemuroid.app.shared.game.viewmodel

import com.pelreno.libretrodroid.GLRetroView
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Holds the game screen's emulator view once the screen has made it. */
class GameViewModelRetroGameView {
    private val viewState = MutableStateFlow<GLRetroView?>(null)

    fun setView(view: GLRetroView?) {
        viewState.value = view
    }

    fun getView(): GLRetroView? = viewState.value

    suspend fun awaitView(): GLRetroView = viewState.filterNotNull().first()
}
