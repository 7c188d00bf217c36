/*
 * Draws a two-panel on-screen DOS keyboard and mouse for a PadKit touch pad, plus an invisible
 * menu hotspot in the top-right corner. DOSContentLeft and DOSContentRight each take one scale
 * from the settings and pad their modifier by the margins. Each then picks a Simple or Full layout
 * from the shared dosKeyboardMode state, which the mode buttons on the left panel flip. Layouts
 * are built from DosPanel and DosSection containers holding DosKeyButton and DosMouseButton
 * controls, which pass a key code or mouse-button id to ControlButton. Each visible key is an
 * outer background surface plus an inset face, whose alpha, text colour and font size come from
 * its tone, pressed state and label length.
 */
package com.pelreno.touchinput.radial.layouts

import android.view.KeyEvent
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absolutePadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.pelreno.touchinput.controller.R
import com.pelreno.touchinput.radial.LemuroidPadTheme
import com.pelreno.touchinput.radial.LocalLemuroidPadTheme
import com.pelreno.touchinput.radial.settings.TouchControllerSettingsManager
import com.pelreno.touchinput.radial.ui.GlassSurface
import gg.padkit.PadKitScope
import gg.padkit.controls.ControlButton
import gg.padkit.ids.Id

/**
 * Base width of the Simple/Full toggle button before scaling. At dosScale 1.5 it is 114dp.
 */
private val dosModeButtonWidth = 76.dp

/**
 * Top-level snapshot state shared by every DOSContent* call in the process. Any composable that
 * reads it recomposes when it changes, so flipping it from a left-panel button also swaps the
 * right panel. It is held in memory only, so each new process starts in Simple.
 */
private var dosKeyboardMode by mutableStateOf(DosKeyboardMode.Simple)

/**
 * Function keys in two rows. In a row, the width left after the 4dp*scale gaps is shared in
 * proportion to weight. Row 0 sums to 7.2, so Esc gets 1.2/7.2 (one sixth) and each F key gets
 * 1/7.2.
 */
internal val dosFunctionRows =
    listOf(
        listOf(
            key(KeyEvent.KEYCODE_ESCAPE, "Esc", weight = 1.2f),
            key(KeyEvent.KEYCODE_F1, "F1"),
            key(KeyEvent.KEYCODE_F2, "F2"),
            key(KeyEvent.KEYCODE_F3, "F3"),
            key(KeyEvent.KEYCODE_F4, "F4"),
            key(KeyEvent.KEYCODE_F5, "F5"),
            key(KeyEvent.KEYCODE_F6, "F6"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_F7, "F7"),
            key(KeyEvent.KEYCODE_F8, "F8"),
            key(KeyEvent.KEYCODE_F9, "F9"),
            key(KeyEvent.KEYCODE_F10, "F10"),
            key(KeyEvent.KEYCODE_F11, "F11"),
            key(KeyEvent.KEYCODE_F12, "F12"),
        ),
    )

/**
 * Main typing area folded into nine narrow rows of at most seven keys. Larger weights widen the
 * keys that are wide on a physical keyboard. For example, the bottom row sums to 7.6, so Space
 * gets 2.8/7.6 of that row.
 */
internal val dosMainKeyboardRows =
    listOf(
        listOf(
            key(KeyEvent.KEYCODE_GRAVE, "`"),
            key(KeyEvent.KEYCODE_1, "1"),
            key(KeyEvent.KEYCODE_2, "2"),
            key(KeyEvent.KEYCODE_3, "3"),
            key(KeyEvent.KEYCODE_4, "4"),
            key(KeyEvent.KEYCODE_5, "5"),
            key(KeyEvent.KEYCODE_6, "6"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_7, "7"),
            key(KeyEvent.KEYCODE_8, "8"),
            key(KeyEvent.KEYCODE_9, "9"),
            key(KeyEvent.KEYCODE_0, "0"),
            key(KeyEvent.KEYCODE_MINUS, "-"),
            key(KeyEvent.KEYCODE_EQUALS, "="),
            key(KeyEvent.KEYCODE_DEL, "Bksp", weight = 1.4f),
        ),
        listOf(
            key(KeyEvent.KEYCODE_TAB, "Tab", weight = 1.2f),
            key(KeyEvent.KEYCODE_Q, "Q"),
            key(KeyEvent.KEYCODE_W, "W"),
            key(KeyEvent.KEYCODE_E, "E"),
            key(KeyEvent.KEYCODE_R, "R"),
            key(KeyEvent.KEYCODE_T, "T"),
            key(KeyEvent.KEYCODE_Y, "Y"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_U, "U"),
            key(KeyEvent.KEYCODE_I, "I"),
            key(KeyEvent.KEYCODE_O, "O"),
            key(KeyEvent.KEYCODE_P, "P"),
            key(KeyEvent.KEYCODE_LEFT_BRACKET, "["),
            key(KeyEvent.KEYCODE_RIGHT_BRACKET, "]"),
            key(KeyEvent.KEYCODE_ENTER, "Enter", weight = 1.4f),
        ),
        listOf(
            key(KeyEvent.KEYCODE_CAPS_LOCK, "Caps", weight = 1.4f),
            key(KeyEvent.KEYCODE_A, "A"),
            key(KeyEvent.KEYCODE_S, "S"),
            key(KeyEvent.KEYCODE_D, "D"),
            key(KeyEvent.KEYCODE_F, "F"),
            key(KeyEvent.KEYCODE_G, "G"),
            key(KeyEvent.KEYCODE_H, "H"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_J, "J"),
            key(KeyEvent.KEYCODE_K, "K"),
            key(KeyEvent.KEYCODE_L, "L"),
            key(KeyEvent.KEYCODE_SEMICOLON, ";"),
            key(KeyEvent.KEYCODE_APOSTROPHE, "'"),
            key(KeyEvent.KEYCODE_BACKSLASH, "\\"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_SHIFT_LEFT, "Shift", weight = 1.6f),
            key(KeyEvent.KEYCODE_Z, "Z"),
            key(KeyEvent.KEYCODE_X, "X"),
            key(KeyEvent.KEYCODE_C, "C"),
            key(KeyEvent.KEYCODE_V, "V"),
            key(KeyEvent.KEYCODE_B, "B"),
            key(KeyEvent.KEYCODE_N, "N"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_M, "M"),
            key(KeyEvent.KEYCODE_COMMA, ","),
            key(KeyEvent.KEYCODE_PERIOD, "."),
            key(KeyEvent.KEYCODE_SLASH, "/"),
            key(KeyEvent.KEYCODE_SHIFT_RIGHT, "Shift", weight = 1.7f),
        ),
        listOf(
            key(KeyEvent.KEYCODE_CTRL_LEFT, "Ctrl", weight = 1.2f),
            key(KeyEvent.KEYCODE_ALT_LEFT, "Alt", weight = 1.2f),
            key(KeyEvent.KEYCODE_SPACE, "Space", weight = 2.8f),
            key(KeyEvent.KEYCODE_ALT_RIGHT, "Alt", weight = 1.2f),
            key(KeyEvent.KEYCODE_CTRL_RIGHT, "Ctrl", weight = 1.2f),
        ),
    )

/**
 * Three-by-three block of print, lock and navigation keys; only Pause is widened.
 */
internal val dosSystemRows =
    listOf(
        listOf(
            key(KeyEvent.KEYCODE_SYSRQ, "Prt"),
            key(KeyEvent.KEYCODE_SCROLL_LOCK, "Scr"),
            key(KeyEvent.KEYCODE_BREAK, "Pause", weight = 1.2f),
        ),
        listOf(
            key(KeyEvent.KEYCODE_INSERT, "Ins"),
            key(KeyEvent.KEYCODE_MOVE_HOME, "Home"),
            key(KeyEvent.KEYCODE_PAGE_UP, "PgUp"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_FORWARD_DEL, "Del"),
            key(KeyEvent.KEYCODE_MOVE_END, "End"),
            key(KeyEvent.KEYCODE_PAGE_DOWN, "PgDn"),
        ),
    )

/**
 * Numeric keypad in five rows. The last row holds a single key, so it fills the whole row width
 * whatever its weight.
 */
internal val dosNumpadRows =
    listOf(
        listOf(
            key(KeyEvent.KEYCODE_NUM_LOCK, "Num"),
            key(KeyEvent.KEYCODE_NUMPAD_DIVIDE, "/"),
            key(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, "*"),
            key(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, "-"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_NUMPAD_7, "7"),
            key(KeyEvent.KEYCODE_NUMPAD_8, "8"),
            key(KeyEvent.KEYCODE_NUMPAD_9, "9"),
            key(KeyEvent.KEYCODE_NUMPAD_ADD, "+"),
        ),
        listOf(
            key(KeyEvent.KEYCODE_NUMPAD_4, "4"),
            key(KeyEvent.KEYCODE_NUMPAD_5, "5"),
            key(KeyEvent.KEYCODE_NUMPAD_6, "6"),
            key(KeyEvent.KEYCODE_NUMPAD_ENTER, "NEnt", weight = 1.15f),
        ),
        listOf(
            key(KeyEvent.KEYCODE_NUMPAD_1, "1"),
            key(KeyEvent.KEYCODE_NUMPAD_2, "2"),
            key(KeyEvent.KEYCODE_NUMPAD_3, "3"),
            key(KeyEvent.KEYCODE_NUMPAD_DOT, "."),
        ),
        listOf(
            key(KeyEvent.KEYCODE_NUMPAD_0, "0", weight = 1.6f),
        ),
    )

@Composable
fun PadKitScope.DOSContentLeft(
    modifier: Modifier = Modifier,
    settings: TouchControllerSettingsManager.Settings,
) {
    // The side panels and the menu overlay all derive their size from dosPanelScale(settings), so
    // they resize together.
    val dosScale = dosPanelScale(settings)
    // The margin settings act as fractions of 96dp: marginX 0.5 moves the panel 48dp in from the
    // left edge. absolutePadding ignores layout direction, so the panel stays on the physical left
    // in right-to-left locales too.
    val effectiveModifier =
        modifier.absolutePadding(
            left = 96.dp * settings.marginX,
            bottom = 96.dp * settings.marginY,
        )

    // Reading the shared mode here subscribes this composable to it. Each mode needs a branch here
    // and in DOSContentRight.
    when (dosKeyboardMode) {
        DosKeyboardMode.Simple -> DOSSimpleLeft(scope = this, modifier = effectiveModifier, dosScale = dosScale)
        DosKeyboardMode.Full -> DOSFullLeft(scope = this, modifier = effectiveModifier, dosScale = dosScale)
    }
}

@Composable
fun PadKitScope.DOSContentRight(
    modifier: Modifier = Modifier,
    settings: TouchControllerSettingsManager.Settings,
) {
    val dosScale = dosPanelScale(settings)
    // Mirrors the left panel, using the same horizontal margin but on the physical right edge.
    val effectiveModifier =
        modifier.absolutePadding(
            right = 96.dp * settings.marginX,
            bottom = 96.dp * settings.marginY,
        )

    when (dosKeyboardMode) {
        DosKeyboardMode.Simple -> DOSSimpleRight(scope = this, modifier = effectiveModifier, dosScale = dosScale)
        DosKeyboardMode.Full -> DOSFullRight(scope = this, modifier = effectiveModifier, dosScale = dosScale)
    }
}

@Composable
fun PadKitScope.DOSMenuOverlay(
    modifier: Modifier = Modifier,
    settings: TouchControllerSettingsManager.Settings,
) {
    val dosScale = dosPanelScale(settings)
    // The hotspot is 64dp square before scaling, so it spans 48dp to 96dp across the 0.75–1.5
    // scale range.
    val menuBaseSize = 64.dp
    val menuPadding = 10.dp
    // Fills the whole pad and pins the button to the top-right corner, 10dp in from the top and
    // right edges.
    Box(
        modifier = modifier.fillMaxSize().absolutePadding(top = menuPadding, right = menuPadding),
        contentAlignment = Alignment.TopEnd,
    ) {
        // The scope is passed by label because inside the Box content the implicit receiver is
        // BoxScope, not PadKitScope.
        DosMenuButton(
            scope = this@DOSMenuOverlay,
            modifier =
                Modifier
                    .width(menuBaseSize * dosScale)
                    .height(menuBaseSize * dosScale),
        )
    }
}

@Composable
private fun DOSFullLeft(
    scope: PadKitScope,
    modifier: Modifier,
    dosScale: Float,
) {
    // In the Full layout, the mode button switches back to Simple.
    val modeButtonLabel = stringResource(R.string.dos_keyboard_mode_lite)
    // The panel is 258dp wide at scale 1; DosPanel shrinks it further if its slot is narrower.
    DosPanel(modifier = modifier, scale = dosScale, alignment = Alignment.BottomStart, baseWidth = 258.dp) {
        val sectionGap = 2.dp * dosScale
        val modeButtonHeight = 32.dp * dosScale
        // Rows are only 23dp tall, so the mode button and both function rows stay compact.
        val rowHeight = 23.dp * dosScale
        Column(
            verticalArrangement = Arrangement.spacedBy(sectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            // A full-width Box with CenterStart keeps the narrower mode button against the left
            // edge.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                DosUtilityButton(
                    modifier =
                        Modifier
                            .width(dosModeButtonWidth * dosScale)
                            .height(modeButtonHeight),
                    label = modeButtonLabel,
                    onClick = { dosKeyboardMode = DosKeyboardMode.Simple },
                    labelScale = 0.96f,
                )
            }
            // Each function row sits in its own section, so dosFunctionRows must contain indexes 0
            // and 1.
            DosSection(scale = dosScale, modifier = Modifier, spacing = sectionGap) {
                DosButtonRow(scope = scope, keys = dosFunctionRows[0], height = rowHeight, scale = dosScale)
            }
            DosSection(scale = dosScale, modifier = Modifier, spacing = sectionGap) {
                DosButtonRow(scope = scope, keys = dosFunctionRows[1], height = rowHeight, scale = dosScale)
            }
        }
    }
}

@Composable
private fun DOSFullRight(
    scope: PadKitScope,
    modifier: Modifier,
    dosScale: Float,
) {
    val leftMouseLabel = stringResource(R.string.dos_mouse_button_left)
    val middleMouseLabel = stringResource(R.string.dos_mouse_button_middle)
    val rightMouseLabel = stringResource(R.string.dos_mouse_button_right)
    // The panel is 236dp wide at scale 1 and is anchored to the bottom-right of its slot.
    DosPanel(modifier = modifier, scale = dosScale, alignment = Alignment.BottomEnd, baseWidth = 236.dp) {
        val gap = 4.dp * dosScale
        // The left mouse button gets weight 1.14 against 1 for the middle/right column. That is
        // about 53% of the row width after the gap.
        val mouseButtonHeight = 88.dp * dosScale
        val mouseSideHeight = 72.dp * dosScale
        val numpadHeight = 22.dp * dosScale
        val compactMouseHeight = 44.dp * dosScale
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            DosSection(scale = dosScale, modifier = Modifier, spacing = gap) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(mouseButtonHeight),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Negative codes are not Android key codes. DosMouseButton maps -1 to -5 onto
                    // mouse-button flags.
                    DosMouseButton(scope = scope, modifier = Modifier.weight(1.14f).fillMaxHeight(), label = leftMouseLabel, keyCode = -1)
                    Column(
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(gap),
                    ) {
                        DosMouseButton(scope = scope, modifier = Modifier.fillMaxWidth().height(compactMouseHeight), label = middleMouseLabel, keyCode = -2)
                        DosMouseButton(scope = scope, modifier = Modifier.fillMaxWidth().height(compactMouseHeight), label = rightMouseLabel, keyCode = -3)
                    }
                }
            }
            // Bottom alignment lines the short numpad row up with the bottom of the taller
            // side-button block beside it.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.Bottom,
            ) {
                DosSection(scale = dosScale, modifier = Modifier.weight(1f)) {
                    DosButtonRow(scope = scope, keys = dosNumpadRows[0], height = numpadHeight, scale = dosScale)
                }
                // mouseSideHeight is also used as this section's width (72dp at scale 1). The row
                // inside is 72*1.5 + gap tall, which is 112dp at scale 1.
                DosSection(scale = dosScale, modifier = Modifier.width(mouseSideHeight), spacing = gap) {
                    Row(
                        modifier = Modifier.height(mouseSideHeight * 1.5f + gap),
                        horizontalArrangement = Arrangement.spacedBy(gap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Codes -4 and -5 become the forward and back flags. These labels are
                        // literal strings rather than resources.
                        DosMouseButton(scope = scope, modifier = Modifier.weight(1f).fillMaxHeight(), label = "Side +", keyCode = -4)
                        DosMouseButton(scope = scope, modifier = Modifier.weight(1f).fillMaxHeight(), label = "Side -", keyCode = -5)
                    }
                }
            }
            // The second numpad row (7, 8, 9, +) sits below the block above.
            DosSection(scale = dosScale, modifier = Modifier, spacing = gap) {
                DosButtonRow(scope = scope, keys = dosNumpadRows[1], height = numpadHeight, scale = dosScale)
            }
        }
    }
}

@Composable
private fun DOSSimpleLeft(
    scope: PadKitScope,
    modifier: Modifier,
    dosScale: Float,
) {
    // In the Simple layout, the mode button switches to Full.
    val modeButtonLabel = stringResource(R.string.dos_keyboard_mode_full)
    val leftMouseLabel = stringResource(R.string.dos_mouse_button_left)
    val middleMouseLabel = stringResource(R.string.dos_mouse_button_middle)
    val rightMouseLabel = stringResource(R.string.dos_mouse_button_right)

    DosPanel(modifier = modifier, scale = dosScale, alignment = Alignment.BottomStart, baseWidth = 180.dp) {
        val sectionGap = 4.dp * dosScale
        val modeButtonHeight = 32.dp * dosScale
        val rowHeight = 32.dp * dosScale
        // At scale 1 the left-click area is 128dp tall and fills its whole column.
        val mouseActionHeight = 128.dp * dosScale
        val mousePadButtonHeight = 32.dp * dosScale

        Column(
            verticalArrangement = Arrangement.spacedBy(sectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                DosUtilityButton(
                    modifier =
                        Modifier
                            .width(dosModeButtonWidth * dosScale)
                            .height(modeButtonHeight),
                    label = modeButtonLabel,
                    onClick = { dosKeyboardMode = DosKeyboardMode.Full },
                )
            }
            DosSection(scale = dosScale, modifier = Modifier, spacing = sectionGap) {
                Column(
                    modifier = Modifier.fillMaxWidth().height(mouseActionHeight),
                    verticalArrangement = Arrangement.spacedBy(sectionGap),
                    horizontalAlignment = Alignment.Start,
                ) {
                    DosMouseButton(
                        scope = scope,
                        modifier = Modifier.fillMaxWidth().height(mouseActionHeight),
                        label = leftMouseLabel,
                        keyCode = -1,
                    )
                }
            }
            DosSection(scale = dosScale, modifier = Modifier, spacing = sectionGap) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(sectionGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Middle and right click each take half the row width after the gap, at 32dp
                    // tall.
                    DosMouseButton(scope = scope, modifier = Modifier.weight(1f).height(mousePadButtonHeight), label = middleMouseLabel, keyCode = -2)
                    DosMouseButton(scope = scope, modifier = Modifier.weight(1f).height(mousePadButtonHeight), label = rightMouseLabel, keyCode = -3)
                }
            }
        }
    }
}

@Composable
private fun DOSSimpleRight(
    scope: PadKitScope,
    modifier: Modifier,
    dosScale: Float,
) {
    DosPanel(modifier = modifier, scale = dosScale, alignment = Alignment.BottomEnd, baseWidth = 180.dp) {
        val sectionGap = 4.dp * dosScale
        // Esc and Enter share a fixed 104dp-by-32dp size (at scale 1), narrower than the 180dp
        // panel.
        val wideButtonWidth = 104.dp * dosScale
        val rowHeight = 32.dp * dosScale
        Column(
            verticalArrangement = Arrangement.spacedBy(sectionGap),
            horizontalAlignment = Alignment.Start,
        ) {
            DosSection(scale = dosScale, modifier = Modifier, spacing = sectionGap) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(sectionGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    DosKeyButton(scope = scope, modifier = Modifier.width(wideButtonWidth).height(rowHeight), keyCode = KeyEvent.KEYCODE_ESCAPE, label = "Esc")
                }
            }
            // Enter is centred in a full-width Box rather than left-aligned like Esc, and uses the
            // Accent tone.
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                DosKeyButton(scope = scope, modifier = Modifier.width(wideButtonWidth).height(rowHeight), keyCode = KeyEvent.KEYCODE_ENTER, label = "Enter", tone = DosKeyTone.Accent)
            }
        }
    }
}

@Composable
private fun DosSection(
    scale: Float,
    label: String? = null,
    modifier: Modifier = Modifier,
    spacing: androidx.compose.ui.unit.Dp? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // An explicit spacing wins; otherwise the gap is 4dp*scale.
    val sectionSpacing = spacing ?: (4.dp * scale)
    // fillMaxWidth comes after the caller's modifier, so a width or weight the caller already set
    // still bounds it. For example, with width(72dp) the section stays 72dp wide.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(sectionSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        content()
    }
}

@Composable
private fun DosButtonRow(
    scope: PadKitScope,
    keys: List<DosKeySpec>,
    height: androidx.compose.ui.unit.Dp,
    scale: Float,
    tone: DosKeyTone = DosKeyTone.Standard,
) {
    // Keys in the row are separated by 4dp*scale. They share one height and tone, and get their
    // widths from their weights.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp * scale),
        verticalAlignment = Alignment.Top,
    ) {
        // Each spec becomes one key button, and its labelScale comes from the spec.
        keys.forEach { key ->
            DosKeyButton(
                scope = scope,
                modifier = Modifier.weight(key.weight).height(height),
                keyCode = key.keyCode,
                label = key.label,
                labelScale = key.labelScale,
                tone = tone,
            )
        }
    }
}

/** The scope form the DosFull* sections call. */
@Composable
internal fun PadKitScope.DosButtonRow(
    keys: List<DosKeySpec>,
    scale: Float,
    height: androidx.compose.ui.unit.Dp,
    tone: DosKeyTone = DosKeyTone.Standard,
) {
    // Forwards with the receiver as scope. Named arguments matter here because this form takes
    // scale before height while the scope-first form takes height first.
    DosButtonRow(scope = this, keys = keys, height = height, scale = scale, tone = tone)
}

@Composable
private fun DosMouseButton(
    scope: PadKitScope,
    modifier: Modifier,
    label: String,
    keyCode: Int,
) {
    // Each flag is true only for its own code: -1, -2 and -3 set the three positional flags, -4
    // sets forward and -5 sets back. Any other code sets none of them. Mouse buttons always use
    // the Accent tone and a 0.84 label scale, so "Side +" (6 chars) gets 9.6*0.84 ≈ 8.06sp.
    ControlButton(
        scope = scope,
        modifier = modifier,
        id = Id.MouseButton(keyCode == -1, keyCode == -2, keyCode == -3, forward = keyCode == -4, back = keyCode == -5),
        background = { pressed ->
            DosKeyBackground(pressed = pressed.value, tone = DosKeyTone.Accent)
        },
        foreground = { pressed ->
            DosKeyForeground(
                pressed = pressed.value,
                label = label,
                labelScale = 0.84f,
                tone = DosKeyTone.Accent,
            )
        },
    )
}

@Composable
private fun DosKeyButton(
    scope: PadKitScope,
    modifier: Modifier,
    keyCode: Int,
    label: String,
    labelScale: Float = 1f,
    tone: DosKeyTone = DosKeyTone.Standard,
) {
    // Id.Key carries the Android key code. ControlButton supplies the pressed state that both
    // drawing layers read.
    ControlButton(
        scope = scope,
        modifier = modifier,
        id = Id.Key(keyCode),
        background = { pressed ->
            DosKeyBackground(pressed = pressed.value, tone = tone)
        },
        foreground = { pressed ->
            DosKeyForeground(
                pressed = pressed.value,
                label = label,
                labelScale = labelScale,
                tone = tone,
            )
        },
    )
}

// Named apart on the JVM, where it has the same signature as the form taking the scope first.
@JvmName("dosKeyButtonInScope")
@Composable
internal fun PadKitScope.DosKeyButton(
    modifier: Modifier,
    keyCode: Int,
    label: String,
    labelScale: Float = 1f,
    tone: DosKeyTone = DosKeyTone.Standard,
) {
    DosKeyButton(scope = this, modifier = modifier, keyCode = keyCode, label = label, labelScale = labelScale, tone = tone)
}

@Composable
private fun DosKeyBackground(
    pressed: Boolean,
    tone: DosKeyTone,
) {
    // The theme comes from the composition local, so the nearest LemuroidPadTheme provided above
    // this control is used.
    val theme = LocalLemuroidPadTheme.current
    // Fill alpha is the theme's level1 alpha times the tone factor. A theme alpha of 0.5 gives
    // 0.41 for Standard, 0.5 for Accent and 0.36 for Utility. The shadow is drawn at 90% of the
    // theme's shadow alpha.
    GlassSurface(
        modifier = Modifier.fillMaxSize(),
        fill = theme.level1Fill.copy(alpha = theme.level1Fill.alpha * dosOuterFillMultiplier(tone)),
        shadowColor = theme.level1Shadow.copy(alpha = theme.level1Shadow.alpha * 0.9f),
        shadowWidth = theme.level1ShadowWidth,
    )
}

@Composable
private fun DosKeyForeground(
    pressed: Boolean,
    label: String,
    labelScale: Float,
    tone: DosKeyTone,
) {
    val theme = LocalLemuroidPadTheme.current
    // The face is inset 4dp, so a band of the background surface shows around it.
    GlassSurface(
        modifier = Modifier.fillMaxSize().padding(4.dp),
        fill = dosInnerFill(theme, tone, pressed),
        shadowColor = theme.level3Shadow.copy(alpha = theme.level3Shadow.alpha * 0.85f),
        shadowWidth = theme.level3ShadowWidth,
    ) {
        // Text is kept to one unwrapped line. Long labels are handled by the smaller font sizes
        // from dosFontSize instead of wrapping.
        Text(
            text = label,
            color = dosTextColor(theme, tone, pressed),
            fontSize = dosFontSize(label, labelScale).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
private fun DosMenuButton(
    scope: PadKitScope,
    modifier: Modifier,
) {
    val theme = LocalLemuroidPadTheme.current
    // Both drawing slots are empty, so this is an invisible touch area that sends
    // KEYCODE_BUTTON_MODE. It is inset by theme.padding inside the size the overlay gives it.
    ControlButton(
        scope = scope,
        modifier = modifier.padding(theme.padding),
        id = Id.Key(KeyEvent.KEYCODE_BUTTON_MODE),
        background = { },
        foreground = { },
    )
}

@Composable
internal fun DosPanel(
    modifier: Modifier,
    scale: Float,
    alignment: Alignment,
    baseWidth: androidx.compose.ui.unit.Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // BoxWithConstraints exposes maxWidth, which the width clamp below needs.
    BoxWithConstraints(modifier = modifier, contentAlignment = alignment) {
        // Never wider than the scaled base width, nor than the space actually available.
        val availableWidth =
            if (maxWidth.value.isInfinite() || maxWidth.value.isNaN() || maxWidth <= 0.dp) {
                // An unbounded, NaN or non-positive limit can't be used, so the panel takes its
                // scaled base width.
                baseWidth * scale
            } else {
                // For example, baseWidth 180dp at scale 1.5 asks for 270dp; in a 240dp slot it
                // gets 240dp.
                minOf(maxWidth, baseWidth * scale)
            }
        // Padding comes after width, so it sits inside availableWidth and the content is 8dp*scale
        // narrower than the panel.
        Column(
            modifier = Modifier.width(availableWidth).padding(4.dp * scale),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

@Composable
private fun DosUtilityButton(
    modifier: Modifier,
    label: String,
    onClick: () -> Unit,
    labelScale: Float = 0.78f,
) {
    // The press state lives only in this button and drives its drawing. The button sends no PadKit
    // input; it only runs onClick.
    var pressed by remember { mutableStateOf(false) }
    val currentPressed by rememberUpdatedState(pressed)

    Box(
        modifier =
            modifier.pointerInput(onClick) {
                detectTapGestures(
                    onPress = {
                        pressed = true
                        try {
                            // tryAwaitRelease returns true on a real release and false when the
                            // gesture is cancelled. So only a completed tap changes the mode.
                            if (tryAwaitRelease()) {
                                onClick()
                            }
                        } finally {
                            // The finally block clears the highlight even if the gesture coroutine
                            // is cancelled, so the button never stays drawn as pressed.
                            pressed = false
                        }
                    },
                )
            },
        contentAlignment = Alignment.TopStart,
    ) {
        DosKeyBackground(pressed = currentPressed, tone = DosKeyTone.Accent)
        DosKeyForeground(
            pressed = currentPressed,
            label = label,
            labelScale = labelScale,
            tone = DosKeyTone.Accent,
        )
    }
}

internal fun dosPanelScale(settings: TouchControllerSettingsManager.Settings): Float {
    // compose lerp does not clamp: scale 0 gives 0.75, 0.5 gives 1.125 and 1 gives 1.5. A value
    // outside 0..1 extrapolates, for example 2 gives 2.25.
    return lerp(0.75f, 1.5f, settings.scale)
}

private fun dosLabelScale(label: String): Float {
    // The longest length is checked first, so each label falls into exactly one band: "Shift" (5)
    // gives 0.92, "Home" (4) gives 0.96 and "F1" gives 1.0.
    return when {
        label.length >= 6 -> 0.88f
        label.length >= 5 -> 0.92f
        label.length >= 4 -> 0.96f
        else -> 1.0f
    }
}

private fun dosFontSize(
    label: String,
    labelScale: Float,
): Float {
    // The base size steps down as the label gets longer: "F1" gives 12.6sp, "F10" 11.8sp, "NEnt"
    // 11.0sp and "Enter" 10.2sp.
    val base = when {
        label.length >= 6 -> 9.6f
        label.length >= 5 -> 10.2f
        label.length >= 4 -> 11.0f
        label.length >= 3 -> 11.8f
        else -> 12.6f
    }
    // The caller's scale multiplies the base, so a 4-char label at the 0.96 the Full mode button
    // passes gets 11.0*0.96 = 10.56sp.
    return base * labelScale
}

private fun dosOuterFillMultiplier(tone: DosKeyTone): Float =
    when (tone) {
        DosKeyTone.Standard -> 0.82f
        DosKeyTone.Accent -> 1f
        DosKeyTone.Utility -> 0.72f
    }

private fun dosInnerFill(
    theme: LemuroidPadTheme,
    tone: DosKeyTone,
    pressed: Boolean,
): Color {
    // The theme picks the pressed or released face colour. The tone then scales its alpha: an
    // alpha of 0.6 becomes 0.504 for Accent.
    val base = theme.foregroundFill(pressed)
    val multiplier =
        when (tone) {
            DosKeyTone.Standard -> 0.72f
            DosKeyTone.Accent -> 0.84f
            DosKeyTone.Utility -> 0.62f
        }
    return base.copy(alpha = base.alpha * multiplier)
}

private fun dosTextColor(
    theme: LemuroidPadTheme,
    tone: DosKeyTone,
    pressed: Boolean,
): Color {
    val base = theme.icons(pressed)
    // Unlike the fills, the text alpha replaces the theme colour's alpha instead of scaling it.
    // For every tone, the pressed alpha is 0.06 higher than the released one.
    return when (tone) {
        DosKeyTone.Standard -> base.copy(alpha = if (pressed) 0.88f else 0.82f)
        DosKeyTone.Accent -> base.copy(alpha = if (pressed) 0.94f else 0.88f)
        DosKeyTone.Utility -> base.copy(alpha = if (pressed) 0.84f else 0.78f)
    }
}

/**
 * Shorthand for the row tables above. labelScale is not set here, so it takes DosKeySpec's
 * default.
 */
private fun key(
    keyCode: Int,
    label: String,
    weight: Float = 1f,
) = DosKeySpec(keyCode = keyCode, label = label, weight = weight)
