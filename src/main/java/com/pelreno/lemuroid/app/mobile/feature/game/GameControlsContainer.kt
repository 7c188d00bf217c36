package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The dark panel behind a side of the touch controls; the layout gives it its place and size.
 */
@Composable
fun GameControlsContainer(modifier: Modifier = Modifier) {
    Box(modifier.background(Color(0xFF16181D)))
}
