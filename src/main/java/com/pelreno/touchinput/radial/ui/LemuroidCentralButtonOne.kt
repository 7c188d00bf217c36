package com.pelreno.touchinput.radial.ui

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay

/**
 * Where the buttons send their key events, as (KeyEvent action, key code); the game screen
 * provides the emulator view's.
 */
val LocalKeyEventSender = staticCompositionLocalOf<(Int, Int) -> Unit> { { _, _ -> } }

/** The diagonals ↗ ↘ ↙ ↖, stored as -1..-4, each stand for two d-pad keys. */
private val diagonalKeys =
    mapOf(
        -1 to listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT),
        -2 to listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT),
        -3 to listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT),
        -4 to listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT),
    )

/**
 * A round combo or turbo button. While isPressed holds, it sends its keys: a turbo button repeats
 * its keys every frequency milliseconds; a Sequence combo presses and releases each key in order;
 * any other combo holds all its keys down until the release. A diagonal presses and releases its
 * two d-pad keys together. Pressed, it shrinks to scale.
 */
@Composable
fun LemuroidCentralButtonOne(
    isPressed: State<Boolean>,
    buttonText: String,
    keyCodes: Collection<Int>,
    isTurbo: Boolean = false,
    frequency: Long = 0L,
    toggleMode: KeyMode? = null,
    scale: Float = 1f,
) {
    val send = LocalKeyEventSender.current
    val pressed = isPressed.value
    LaunchedEffect(pressed) {
        if (!pressed) return@LaunchedEffect
        val keys = keyCodes.map { diagonalKeys[it] ?: listOf(it) }
        val expandedKeyCodes = keys.flatten()
        when {
            isTurbo -> {
                var down = false
                try {
                    while (true) {
                        expandedKeyCodes.forEach { send(KeyEvent.ACTION_DOWN, it) }
                        down = true
                        delay((frequency / 2).coerceAtLeast(1))
                        expandedKeyCodes.forEach { send(KeyEvent.ACTION_UP, it) }
                        down = false
                        delay((frequency - frequency / 2).coerceAtLeast(1))
                    }
                } finally {
                    if (down) expandedKeyCodes.forEach { send(KeyEvent.ACTION_UP, it) }
                }
            }
            toggleMode == KeyMode.Sequence ->
                keys.forEach { key ->
                    key.forEach { send(KeyEvent.ACTION_DOWN, it) }
                    key.forEach { send(KeyEvent.ACTION_UP, it) }
                }
            else ->
                try {
                    expandedKeyCodes.forEach { send(KeyEvent.ACTION_DOWN, it) }
                    awaitCancellation()
                } finally {
                    expandedKeyCodes.forEach { send(KeyEvent.ACTION_UP, it) }
                }
        }
    }
    val color = if (isTurbo) Color(0xCCB3401F) else Color(0xCC2F5FA8)
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .scale(if (pressed) scale else 1f)
                .background(if (pressed) Color(0xFFE0E0E0) else color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = buttonText,
            color = if (pressed) Color.Black else Color.White,
            fontSize = 11.sp,
            lineHeight = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}
