/*
 * Draws the in-game screen: a game view box whose measured size goes into gameViewSize, the touch
 * controller containers and pads, and the movable combo and turbo buttons. The caller builds
 * MobileGameScreenContent with all its state, and invoke reads it on each composition. Each
 * button's position starts from its config clamped to the screen, plus any ButtonPositionManager
 * offset with the same id. On every move the position is written back, clamped, into
 * comboPositions or turboPositions under the button's id. isEditing switches every button between
 * drag-to-move and press-to-hold input.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.Measurer
import com.pelreno.lemuroid.app.shared.settings.ButtonPositionManager
import com.pelreno.lemuroid.app.shared.settings.ComboKeyConfig
import com.pelreno.lemuroid.app.shared.settings.TurboKeyConfig
import com.pelreno.touchinput.radial.layouts.DOSMenuOverlay
import com.pelreno.touchinput.radial.settings.TouchControllerID
import com.pelreno.touchinput.radial.settings.TouchControllerSettingsManager
import com.pelreno.touchinput.radial.ui.LemuroidCentralButtonOne
import controller.TouchControllerState
import gg.padkit.PadKitScope
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Takes all of its state from the caller; comboPositions and turboPositions are maps the caller
 * also holds, and invoke writes into them.
 */
internal class MobileGameScreenContent(
    private val readyState: MutableState<Unit>,
    private val measurer: Measurer,
    private val settings: TouchControllerSettingsManager.Settings?,
    private val touchState: TouchControllerState?,
    private val showControlsState: State<Boolean>,
    private val isPortrait: Boolean,
    private val leftPad: (@Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit)?,
    private val scope: PadKitScope,
    private val rightPad: (@Composable PadKitScope.(Modifier, TouchControllerSettingsManager.Settings) -> Unit)?,
    private val hasCombos: Boolean,
    private val comboKeys: SnapshotStateList<ComboKeyConfig>,
    private val selleRo: SnapshotStateList<TurboKeyConfig>,
    private val gameViewSize: MutableState<IntSize>,
    private val positions: ButtonPositionManager.GameButtonPositions,
    private val maxWidth: Float,
    private val maxHeight: Float,
    private val buttonSize: Float,
    private val comboPositions: MutableMap<String, Offset>,
    private val touchAreaSize: Dp,
    private val isEditing: Boolean,
    private val positionsVersion: MutableState<Int>,
    private val turboPositions: MutableMap<String, Offset>,
) {
    @Composable
    operator fun invoke() {
        readyState.value = Unit
        measurer.createDesignElements()

        // onGloballyPositioned comes after the cutout padding, so gameViewSize gets the box size
        // without the top cutout inset.
        Box(
            Modifier.layoutId("gameView")
                .windowInsetsPadding(WindowInsets.displayCutout.only(WindowInsetsSides.Top))
                .onGloballyPositioned { gameViewSize.value = it.size },
        )

        // If settings or touchState is null, or showControlsState is false, only the game view is
        // drawn and the stored button positions are left as they are.
        if (settings != null && touchState != null && showControlsState.value) {
            // Landscape uses one bottom container. Portrait uses left and right containers unless
            // the controller is an overlay, in which case there is no container and the pads sit
            // over the game.
            if (!isPortrait) {
                GameControlsContainer(Modifier.layoutId("bottomContainer"))
            } else if (!touchState.hideSideContainers) {
                GameControlsContainer(Modifier.layoutId("leftContainer"))
                GameControlsContainer(Modifier.layoutId("rightContainer"))
            }

            // A null leftPad or rightPad draws nothing in that slot, so a layout can have a single
            // pad.
            leftPad?.invoke(scope, Modifier.layoutId("leftPad"), settings)

            rightPad?.invoke(scope, Modifier.layoutId("rightPad"), settings)

            // The DOS menu overlay is placed at the gameContainer id, not in a pad slot, and only
            // for the DOS controller.
            if (touchState.touchControllerId == TouchControllerID.DOS) {
                scope.DOSMenuOverlay(Modifier.layoutId("gameContainer"), settings)
            }

            // Turbo buttons are inside this check as well, so they are only drawn when hasCombos
            // is true.
            if (hasCombos) {
                for (config in comboKeys) {
                    // Keying by config.id ties the remembered position and pressed state to the
                    // button's id, so reordering or removing list items does not move state to
                    // another button.
                    key(config.id) {
                        // A missing offset entry counts as zero, so the button sits at its clamped
                        // config position.
                        val offset = positions.offsets.firstOrNull { it.id == config.id }
                        // Example: config.x 900, maxWidth 1000 and buttonSize 150 give the range 0
                        // to 850, so x is 850, and an offsetX of 20 makes it 870. If maxWidth is
                        // below buttonSize, max makes the range 0 to 0. Changing config, maxWidth
                        // or positionsVersion recomputes x and drops any dragged position.
                        var x by remember(config, maxWidth, positionsVersion.value) {
                            mutableStateOf(
                                config.x.coerceIn(0.0f, max(0.0f, maxWidth - buttonSize)) + (offset?.offsetX ?: 0.0f),
                            )
                        }
                        var y by remember(config, maxHeight, positionsVersion.value) {
                            mutableStateOf(
                                config.y.coerceIn(0.0f, max(0.0f, maxHeight - buttonSize)) + (offset?.offsetY ?: 0.0f),
                            )
                        }
                        // isPressed is remembered without keys, so resetting the position does not
                        // clear a press in progress.
                        var isPressed by remember { mutableStateOf(false) }
                        // The button gets a State object, not a Boolean, and its value follows
                        // isPressed on each recomposition.
                        val pressedState = rememberUpdatedState(isPressed)

                        // Stores the clamped position of the button whenever it moves
                        LaunchedEffect(x, y) {
                            comboPositions[config.id] = Offset(
                                x.coerceIn(0.0f, max(0.0f, maxWidth - buttonSize)),
                                y.coerceIn(0.0f, max(0.0f, maxHeight - buttonSize)),
                            )
                        }

                        Box(
                            modifier = Modifier
                                .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                                .size(touchAreaSize)
                                .pointerInput(isEditing) {
                                    if (!isEditing) return@pointerInput
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // Drag deltas add up without limits, so the drawn button
                                        // can go past the edge while the LaunchedEffect stores the
                                        // clamped value.
                                        x += dragAmount.x
                                        y += dragAmount.y
                                    }
                                }
                                .pointerInput(isEditing) {
                                    if (isEditing) return@pointerInput
                                    detectTapGestures(
                                        onPress = {
                                            isPressed = true
                                            try {
                                                // The finally clears isPressed whether the pointer
                                                // is lifted, the gesture is cancelled or the
                                                // coroutine is cancelled, so the button never stays
                                                // pressed.
                                                tryAwaitRelease()
                                            } finally {
                                                isPressed = false
                                            }
                                        },
                                    )
                                },
                        ) {
                            // The name is split into three-character lines, for example "TURBO"
                            // becomes "TUR" and "BO" on two lines.
                            LemuroidCentralButtonOne(
                                pressedState,
                                config.name.chunked(3).joinToString("\n"),
                                config.keys,
                                toggleMode = config.mode,
                                scale = 0.8f,
                            )
                        }
                    }
                }

                // Turbo buttons repeat the combo logic, but their positions are stored in
                // turboPositions and the offset lookup uses the turbo config id.
                for (config in selleRo) {
                    key(config.id) {
                        val offset = positions.offsets.firstOrNull { it.id == config.id }
                        // The clamping and reset rules are the same as for combo x and y; a
                        // positionsVersion change also resets dragged turbo positions.
                        var x by remember(config, maxWidth, positionsVersion.value) {
                            mutableStateOf(
                                config.x.coerceIn(0.0f, max(0.0f, maxWidth - buttonSize)) + (offset?.offsetX ?: 0.0f),
                            )
                        }
                        var y by remember(config, maxHeight, positionsVersion.value) {
                            mutableStateOf(
                                config.y.coerceIn(0.0f, max(0.0f, maxHeight - buttonSize)) + (offset?.offsetY ?: 0.0f),
                            )
                        }
                        var isPressed by remember { mutableStateOf(false) }
                        val pressedState = rememberUpdatedState(isPressed)

                        // Stores the clamped position of the button whenever it moves
                        LaunchedEffect(x, y) {
                            // Combo and turbo positions go into separate maps, so a turbo id the
                            // same as a combo id does not overwrite the combo entry.
                            turboPositions[config.id] = Offset(
                                x.coerceIn(0.0f, max(0.0f, maxWidth - buttonSize)),
                                y.coerceIn(0.0f, max(0.0f, maxHeight - buttonSize)),
                            )
                        }

                        Box(
                            modifier = Modifier
                                .offset { IntOffset(x.roundToInt(), y.roundToInt()) }
                                .size(touchAreaSize)
                                .pointerInput(isEditing) {
                                    // While editing, turbo buttons only move and send no presses.
                                    if (!isEditing) return@pointerInput
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        x += dragAmount.x
                                        y += dragAmount.y
                                    }
                                }
                                .pointerInput(isEditing) {
                                    if (isEditing) return@pointerInput
                                    detectTapGestures(
                                        onPress = {
                                            isPressed = true
                                            try {
                                                // The finally clears the turbo press when the
                                                // pointer is lifted or the gesture is cancelled.
                                                tryAwaitRelease()
                                            } finally {
                                                isPressed = false
                                            }
                                        },
                                    )
                                },
                        ) {
                            // A turbo button carries one key, wrapped in a list, plus its own
                            // interval.
                            LemuroidCentralButtonOne(
                                pressedState,
                                config.name.chunked(3).joinToString("\n"),
                                listOf(config.keyCode),
                                true,
                                config.frequency,
                                scale = 0.8f,
                            )
                        }
                    }
                }
            }
        }
    }
}
