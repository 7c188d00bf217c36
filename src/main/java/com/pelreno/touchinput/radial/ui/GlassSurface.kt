/*
 * Draws a rounded pane in fill with an outline of shadowWidth in shadowColor, and centres content
 * inside it. Both the outline and the fill use the same 6 dp corner shape.
 */
package com.pelreno.touchinput.radial.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A rounded pane of fill with an outline of shadowColor, its content centred. */
@Composable
fun GlassSurface(
    modifier: Modifier = Modifier,
    fill: Color,
    shadowColor: Color,
    shadowWidth: Dp,
    content: @Composable BoxScope.() -> Unit = { },
) {
    // One shape for both the outline and the fill keeps their corners matching.
    val shape = RoundedCornerShape(6.dp)
    // Centred alignment applies to every child that content adds.
    Box(
        modifier = modifier.border(shadowWidth, shadowColor, shape).background(fill, shape),
        contentAlignment = Alignment.Center,
        content = content,
    )
}
