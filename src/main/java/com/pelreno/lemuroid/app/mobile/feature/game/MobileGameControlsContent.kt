/*
 * Draws the in-game layer: a game-view box, the control containers, the optional pads, a DOS
 * overlay, and the user-placed combo and turbo buttons, each tagged with a layoutId for the layout
 * that measurer drives. Each button starts at its stored x/y, clamped to the container, plus any
 * saved offset from positions. In edit mode a drag moves that position; otherwise a press drives
 * the button's pressed state. After each move the clamped square is written to comboBounds or
 * turboBounds by id. Bumping positionsVersion, or changing a button's config or the container
 * size, discards dragged positions and reseeds them.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.constraintlayout.compose.Measurer
import com.pelreno.lemuroid.app.shared.settings.ButtonPositionManager.GameButtonPositions
import com.pelreno.lemuroid.app.shared.settings.ComboKeyConfig
import com.pelreno.lemuroid.app.shared.settings.TurboKeyConfig
import com.pelreno.touchinput.radial.layouts.DOSMenuOverlay
import com.pelreno.touchinput.radial.settings.TouchControllerID
import com.pelreno.touchinput.radial.settings.TouchControllerSettingsManager.Settings
import com.pelreno.touchinput.radial.ui.LemuroidCentralButtonOne
import gg.padkit.PadKitScope
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import controller.TouchControllerState

/**
 * This class lays out the game view, the pads and the user-placed combo and turbo buttons inside a
 * ConstraintLayout measured by measurer. It writes the measured game-view size into gameViewSize
 * and each button's clamped area into comboBounds or turboBounds.
 */
internal class MobileGameControlsContent(
    private val measurer: Measurer,
    private val settings: Settings?,
    private val touchControllerState: TouchControllerState?,
    private val isVisible: State<Boolean>,
    private val isPortrait: Boolean,
    private val leftPad: (@Composable PadKitScope.(modifier: Modifier, settings: Settings) -> Unit)?,
    private val scope: PadKitScope,
    private val rightPad: (@Composable PadKitScope.(modifier: Modifier, settings: Settings) -> Unit)?,
    private val showCombos: Boolean,
    private val comboKeys: SnapshotStateList<ComboKeyConfig>,
    private val selleRo: SnapshotStateList<TurboKeyConfig>,
    private val gameViewSize: MutableState<IntSize?>,
    private val positions: GameButtonPositions,
    private val containerWidth: Float,
    private val containerHeight: Float,
    private val buttonSize: Float,
    private val comboBounds: MutableMap<String, Rect>,
    private val touchAreaSize: Dp,
    private val isEditing: Boolean,
    private val positionsVersion: MutableState<Int>,
    private val turboBounds: MutableMap<String, Rect>,
) {

    /**
     * Must run inside composition. Every child is tagged with a layoutId, so where it is placed
     * depends on the surrounding layout, not on this method.
     */
    @Suppress("LongMethod", "CyclomaticComplexMethod", "ComplexMethod")
    @Composable
    operator fun invoke() {
        // Called on every composition before any tagged child is emitted.
        measurer.createDesignElements()

        // Only the top cutout is padded. The measured size is published to gameViewSize after
        // every layout pass.
        Box(
            modifier = Modifier
                .layoutId("gameView")
                .windowInsetsPadding(
                    WindowInsets.displayCutout.only(
                        WindowInsetsSides.Top,
                    ),
                )
                .onGloballyPositioned { gameViewSize.value = it.size },
        )

        // Reading isVisible.value here subscribes this composition, so a change adds or removes
        // all controls. Leaving composition also drops every remembered drag position and press
        // state below. The two bounds maps are not touched when this branch is skipped.
        if (settings != null && touchControllerState != null && isVisible.value) {
            // The same scale is passed to every combo and turbo button.
            val buttonScale = 0.8f

            // Landscape gets one bottom container. Portrait gets a left and right pair, unless the
            // controller state hides them.
            if (!isPortrait) {
                GameControlsContainer(
                    modifier = Modifier.layoutId("bottomContainer"),
                )
            } else {
                if (!touchControllerState.hideSideContainers) {
                    GameControlsContainer(Modifier.layoutId("leftContainer"))
                    GameControlsContainer(Modifier.layoutId("rightContainer"))
                }
            }

            // A null pad lambda emits nothing. Otherwise it runs with scope as its receiver and
            // gets the non-null settings.
            leftPad?.invoke(scope, Modifier.layoutId("leftPad"), settings)
            rightPad?.invoke(scope, Modifier.layoutId("rightPad"), settings)

            // The DOS overlay takes the gameContainer slot only for the DOS controller id.
            if (touchControllerState.touchControllerId == TouchControllerID.DOS) {
                scope.DOSMenuOverlay(Modifier.layoutId("gameContainer"), settings)
            }

            // This flag gates the turbo buttons as well, because the turbo loop sits inside the
            // same branch.
            if (showCombos) {
                // Keying by id keeps each button's remembered position and press state with its
                // own config when the list is reordered, added to or trimmed.
                comboKeys.forEach { combo ->
                    key(combo.id) {
                        // Linear search for a saved offset with the same id. With no match the
                        // offsets below fall back to 0.
                        val buttonData = positions.offsets.firstOrNull { it.id == combo.id }

                        // Any change to the combo, the container width or positionsVersion drops
                        // the dragged position and recomputes it from the stored x and offset.
                        val buttonX = remember(
                            combo,
                            containerWidth,
                            positionsVersion.value
                        ) {
                            // The offset is added after clamping, so the start can lie outside the
                            // container. Example: width 1000, buttonSize 120, x 950 clamps to 880,
                            // and offsetX 30 gives 910. If the width is below buttonSize, max
                            // collapses the range to 0..0.
                            mutableStateOf(
                                combo.x.coerceIn(0f, max(0f, containerWidth - buttonSize)) +
                                        (buttonData?.offsetX ?: 0f)
                            )
                        }

                        // The same rule applied vertically against containerHeight and offsetY.
                        val buttonY = remember(
                            combo,
                            containerHeight,
                            positionsVersion.value
                        ) {
                            mutableStateOf(
                                combo.y.coerceIn(0f, max(0f, containerHeight - buttonSize)) +
                                        (buttonData?.offsetY ?: 0f)
                            )
                        }

                        // Set only by the press detector below. It is remembered per key, so it
                        // survives recomposition but not removal of the button.
                        val isPressed = remember { mutableStateOf(false) }
                        // Wraps the current pressed value in a State that is handed to the button.
                        val isPressedUpdated = rememberUpdatedState(isPressed.value)

                        // Keyed on both coordinates, so every drag step cancels the previous run
                        // and writes the latest area. The map always holds the newest position,
                        // even during a drag.
                        LaunchedEffect(
                            buttonX.value,
                            buttonY.value,
                        ) {
                            // Keep the stored area of the button inside the container
                            val left = buttonX.value.coerceIn(0f, max(0f, containerWidth - buttonSize))
                            // Example: buttonX 910 with width 1000 and size 120 gives left 880, so
                            // the stored rect spans 880 to 1000 while the button is drawn at 910.
                            val top = buttonY.value.coerceIn(0f, max(0f, containerHeight - buttonSize))
                            // The rect is sized by buttonSize in the same units as the container,
                            // not by touchAreaSize. An existing entry for the same id is
                            // overwritten.
                            comboBounds[combo.id] = Rect(left, top, left + buttonSize, top + buttonSize)
                        }

                        // The touch box is touchAreaSize square. It is placed at the unclamped
                        // position, so it can be drawn beyond the container edge.
                        Box(
                            modifier = Modifier
                                .offset {
                                    // Read in the offset lambda, so the placement follows the
                                    // state. Fractions are rounded to whole pixels.
                                    IntOffset(buttonX.value.roundToInt(), buttonY.value.roundToInt())
                                }
                                .size(touchAreaSize)
                                .pointerInput(
                                    isEditing,
                                ) {
                                    // Both pointerInput blocks restart when isEditing changes, and
                                    // only one of them installs a detector. Editing therefore
                                    // turns off presses, and play turns off drags.
                                    if (isEditing) {
                                        // Consuming each change keeps the drag from reaching other
                                        // handlers. The deltas are added without clamping.
                                        detectDragGestures { change, dragAmount ->
                                            change.consume()
                                            buttonX.value += dragAmount.x
                                            buttonY.value += dragAmount.y
                                        }
                                    }
                                }
                                .pointerInput(
                                    isEditing,
                                ) {
                                    if (!isEditing) {
                                        // Only onPress is handled. Taps, double taps and long
                                        // presses get no extra handling.
                                        detectTapGestures(
                                            onPress = {
                                                isPressed.value = true
                                                try {
                                                    // Waits for release or cancellation. The finally
                                                    // block clears the pressed flag either way,
                                                    // including when the coroutine is cancelled by an
                                                    // isEditing change.
                                                    tryAwaitRelease()
                                                } finally {
                                                    isPressed.value = false
                                                }
                                            },
                                        )
                                    }
                                },
                        ) {
                            // The name is split into lines of three characters, so "ABCDEFG" shows
                            // as "ABC", "DEF", "G". All of the combo's keys go to one non-turbo
                            // button, with frequency 0 and the combo's toggle mode.
                            LemuroidCentralButtonOne(
                                isPressed = isPressedUpdated,
                                buttonText = combo.name.chunked(3).joinToString("\n"),
                                keyCodes = combo.keys,
                                isTurbo = false,
                                frequency = 0L,
                                toggleMode = combo.mode,
                                scale = buttonScale,
                            )
                        }
                    }
                }

                // Mirrors the combo loop: the same seeding from x/y plus offset, the same
                // clamping, the same drag and press handling. It differs only in the button
                // arguments and in writing turboBounds.
                selleRo.forEach { turbo ->
                    key(turbo.id) {
                        // A saved offset is found by id in the same list the combos use.
                        val buttonData = positions.offsets.firstOrNull { it.id == turbo.id }

                        val buttonX = remember(
                            turbo,
                            containerWidth,
                            positionsVersion.value
                        ) {
                            // Same clamp-then-offset rule as the combo X, against containerWidth.
                            mutableStateOf(
                                turbo.x.coerceIn(0f, max(0f, containerWidth - buttonSize)) +
                                        (buttonData?.offsetX ?: 0f)
                            )
                        }

                        // Same as above, vertically against containerHeight.
                        val buttonY = remember(
                            turbo,
                            containerHeight,
                            positionsVersion.value
                        ) {
                            mutableStateOf(
                                turbo.y.coerceIn(0f, max(0f, containerHeight - buttonSize)) +
                                        (buttonData?.offsetY ?: 0f)
                            )
                        }

                        // Set only by this turbo button's press detector.
                        val isPressed = remember { mutableStateOf(false) }
                        val isPressedUpdated = rememberUpdatedState(isPressed.value)

                        LaunchedEffect(
                            buttonX.value,
                            buttonY.value,
                        ) {
                            // Keep the stored area of the button inside the container
                            val left = buttonX.value.coerceIn(0f, max(0f, containerWidth - buttonSize))
                            // Clamped to the container like the combo area, before being stored.
                            val top = buttonY.value.coerceIn(0f, max(0f, containerHeight - buttonSize))
                            // Stored by turbo id in a separate map, so a turbo and a combo that
                            // share an id do not overwrite each other.
                            turboBounds[turbo.id] = Rect(left, top, left + buttonSize, top + buttonSize)
                        }

                        Box(
                            modifier = Modifier
                                .offset {
                                    IntOffset(buttonX.value.roundToInt(), buttonY.value.roundToInt())
                                }
                                .size(touchAreaSize)
                                .pointerInput(
                                    isEditing,
                                ) {
                                    // Only active in edit mode. It drags this turbo button without
                                    // clamping.
                                    if (isEditing) {
                                        detectDragGestures { change, dragAmount ->
                                            change.consume()
                                            buttonX.value += dragAmount.x
                                            buttonY.value += dragAmount.y
                                        }
                                    }
                                }
                                .pointerInput(
                                    isEditing,
                                ) {
                                    if (!isEditing) {
                                        // Only active outside edit mode. The press state drives
                                        // the turbo button below.
                                        detectTapGestures(
                                            onPress = {
                                                isPressed.value = true
                                                try {
                                                    // The finally block resets the pressed flag on
                                                    // release, cancellation or coroutine cancellation.
                                                    tryAwaitRelease()
                                                } finally {
                                                    isPressed.value = false
                                                }
                                            },
                                        )
                                    }
                                },
                        ) {
                            // Sends the single keyCode as a one-element set, marked as turbo at
                            // the configured frequency, with no toggle mode.
                            LemuroidCentralButtonOne(
                                isPressed = isPressedUpdated,
                                buttonText = turbo.name.chunked(3).joinToString("\n"),
                                keyCodes = setOf(turbo.keyCode),
                                isTurbo = true,
                                frequency = turbo.frequency,
                                toggleMode = null,
                                scale = buttonScale,
                            )
                        }
                    }
                }
            }
        }
    }
}
