/*
 * Renders an in-game settings panel that edits a PS2Config held in a caller-owned MutableState and
 * offers reset, exit, cheats, save-state, button-layout and controller actions. Every dropdown,
 * switch and slider writes back by copying configState.value with one field changed, so the holder
 * of configState sees each edit at once. Nothing is saved or applied to the emulator until OK,
 * which sanitizes the config, stores it globally and, when a serial is known, per game, then
 * applies it and dismisses. Reset and exit stop the native side first and then recreate or finish
 * the hosting activity.
 */
package kr.co.tordevex.pcsx2.ps2

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kr.co.tordevex.pcsx2.NativeApp
import kr.co.tordevex.pcsx2.R

/**
 * Holds all inputs as constructor values. The string lists are the labels for the dropdowns, and
 * their order matters because the selected position is turned into a config value.
 * showCheatsViewState and showStatesViewState are only set to true here, and the caller reacts to
 * them. A null optional callback hides its button.
 */
internal class PS2MenuContent(
    private val hasConnectedController: Boolean,
    private val connectedControllerName: String,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val onAdjustButtonPositions: (() -> Unit)?,
    private val onOpenControllerMapping: (() -> Unit)?,
    private val showCheatsViewState: MutableState<Boolean>,
    private val showStatesViewState: MutableState<Boolean>,
    private val aspectRatios: List<String>,
    private val configState: MutableState<PS2Config>,
    private val renderers: List<String>,
    private val resolutions: List<String>,
    private val mipmapModes: List<String>,
    private val halfPixelOffsets: List<String>,
    private val texturePreloadings: List<String>,
    private val limiterModes: List<String>,
    private val eeCycleSkips: List<String>,
    private val gameSerial: String
) {
    /**
     * Being a composable invoke operator, an instance is drawn by calling it like a function. It
     * reads configState.value on every recomposition, so external changes to the state show up in
     * every field.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row with the title at the start and the action buttons pushed to the end by
            // SpaceBetween.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.ps2_per_game_settings),
                    style = MaterialTheme.typography.titleMedium
                )
                // The actions scroll sideways so that up to six buttons fit on narrow screens
                // without wrapping.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Reset destroys the native surface and waits for the emulator to shut down
                    // before the activity is recreated. The `as? Activity` cast means that a
                    // non-Activity context skips the recreate, but onDismiss still runs.
                    Button(onClick = {
                        NativeApp.onNativeSurfaceDestroyed()
                        NativeApp.shutdownAndWait()
                        (context as? Activity)?.recreate()
                        onDismiss()
                    }) { Text(stringResource(R.string.ps2_reset)) }
            // Exit follows the same shutdown order as reset, but finishes the activity instead of
            // recreating it.
            Button(onClick = {
                NativeApp.onNativeSurfaceDestroyed()
                NativeApp.shutdownAndWait()
                (context as? Activity)?.finish()
                onDismiss()
            }) { Text(stringResource(R.string.ps2_exit)) }
            // This button only raises the cheats flag. It does not dismiss the menu, so the caller
            // decides what to show.
            Button(onClick = { showCheatsViewState.value = true }) { Text(stringResource(R.string.ps2_cheats)) }
                    if (onAdjustButtonPositions != null) {
                        // This is shown only when the caller supplied a callback, which is then
                        // passed straight to onClick.
                        Button(onClick = onAdjustButtonPositions) { Text(stringResource(R.string.ps2_adjust_button_positions)) }
                    }
                    // A controller must be connected and a mapping callback supplied. Otherwise
                    // the button is omitted.
                    if (hasConnectedController && onOpenControllerMapping != null) {
                        Button(onClick = onOpenControllerMapping) { Text(stringResource(R.string.ps2_configure_controller)) }
                    }
                    Button(onClick = { showStatesViewState.value = true }) { Text(stringResource(R.string.ps2_save_save_state)) }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The name line is skipped for blank names even when a controller is reported as
            // connected.
            if (hasConnectedController && connectedControllerName.isNotBlank()) {
                Text(
                    text = stringResource(R.string.ps2_connected_controller, connectedControllerName),
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // 드롭다운 - 가로 배치
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // These labels are built here because stringResource needs a composable scope.
                // Their position i matches AccBlendLevel id i, because the current id is used as
                // the selected index and the picked index goes to AccBlendLevel.fromId.
                val blendLevels = listOf(stringResource(R.string.ps2_blend_min), stringResource(R.string.ps2_blend_basic), stringResource(R.string.ps2_blend_medium), stringResource(R.string.ps2_blend_high), stringResource(R.string.ps2_blend_full), stringResource(R.string.ps2_blend_max))

            // This is the first row of dropdowns. Each Box has weight 1f, so the three fields
            // share the width equally.
            Row(
                        modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The dropdown index is the aspectRatio id, so aspectRatios must be ordered by
                    // id.
                    DropdownMenuField(stringResource(R.string.ps2_aspect_ratio), aspectRatios, configState.value.aspectRatio.id) {
                        configState.value = configState.value.copy(aspectRatio = AspectRatio.fromId(it))
                    }
                }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    DropdownMenuField(stringResource(R.string.ps2_blending_accuracy), blendLevels, configState.value.blendingAccuracy.id) {
                        configState.value = configState.value.copy(blendingAccuracy = AccBlendLevel.fromId(it))
                    }
                }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The renderer maps through menuIndex rather than an id, so the renderers list
                    // follows menu order.
                    DropdownMenuField(stringResource(R.string.ps2_renderer), renderers, configState.value.renderer.menuIndex) {
                        configState.value = configState.value.copy(renderer = GSRenderer.fromMenuIndex(it))
                    }
                }
            }

            // This is the second row of three equal-width dropdowns.
            Row(
                        modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The stored multiplier is 1-based and the list index is 0-based. A multiplier
                    // of 3 selects index 2, and picking index 0 stores 1.
                    DropdownMenuField(stringResource(R.string.ps2_resolution_multiplier), resolutions, configState.value.upscaleMultiplier - 1) {
                        configState.value = configState.value.copy(upscaleMultiplier = it + 1)
                    }
                }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    DropdownMenuField(stringResource(R.string.ps2_mipmap_mode), mipmapModes, configState.value.mipmapMode.id) {
                        configState.value = configState.value.copy(mipmapMode = MipmapMode.fromId(it))
                    }
                }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    DropdownMenuField(stringResource(R.string.ps2_half_pixel_offset), halfPixelOffsets, configState.value.halfPixelOffset.id) {
                        configState.value = configState.value.copy(halfPixelOffset = HalfPixelOffset.fromId(it))
                    }
                }
            }

            // This row has a single weighted Box, so the texture-preloading field takes the whole
            // row width.
            Row(
                        modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The index is the texturePreloading id, following the same id-equals-position
                    // rule as the other enum dropdowns.
                    DropdownMenuField(stringResource(R.string.ps2_texture_preloading), texturePreloadings, configState.value.texturePreloading.id) {
                        configState.value = configState.value.copy(texturePreloading = TexturePreloading.fromId(it))
                    }
                }

            }

            // This row holds the limiter, speed and EE cycle-skip fields in equal thirds.
            Row(
                        modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    DropdownMenuField(stringResource(R.string.ps2_limiter_mode), limiterModes, configState.value.limiterMode.id) {
                        configState.value = configState.value.copy(limiterMode = LimiterMode.fromId(it))
                    }
                }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Find current running speed index based on nominal scalar, falling back to index 1
                    val currentSpeedIndex = RUNNING_SPEED_VALUES.indexOfFirst {
                        // A tolerance is used instead of == because nominalScalar is a float that
                        // may not equal the list entry exactly. For example, a stored 0.999 still
                        // matches an entry of 1.0. A value near no entry, such as 1.37, falls
                        // through to index 1.
                        abs(it - configState.value.nominalScalar) < 0.01f
                    }.let { if (it < 0) 1 else it }
                    DropdownMenuField(stringResource(R.string.ps2_run_speed), RUNNING_SPEEDS, currentSpeedIndex) {
                        // The picked position in RUNNING_SPEEDS indexes RUNNING_SPEED_VALUES, so
                        // the two lists are read as parallel.
                        configState.value = configState.value.copy(nominalScalar = RUNNING_SPEED_VALUES[it])
                    }
                }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // eeCycleSkip is stored as the raw dropdown index, with no id conversion.
                    DropdownMenuField(stringResource(R.string.ps2_ee_cycle_skip), eeCycleSkips, configState.value.eeCycleSkip) {
                        configState.value = configState.value.copy(eeCycleSkip = it)
                    }
                }
            }

            // 스위치 옵션들 (3개씩 1줄, 절반 여백)
                Spacer(modifier = Modifier.height(4.dp))
                
                // 첫 번째 줄 - 기능 패치들 (3개)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Each switch copies a single boolean into a new config. The three
                        // switches in this row are independent of each other.
                        SwitchField(stringResource(R.string.ps2_widescreen_patches), checked = configState.value.enableWideScreenPatches) {
                            configState.value = configState.value.copy(enableWideScreenPatches = it)
                        }
                    }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        SwitchField(stringResource(R.string.ps2_no_interlacing_patches), checked = configState.value.enableNoInterlacingPatches) {
                            configState.value = configState.value.copy(enableNoInterlacingPatches = it)
                        }
                    }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        SwitchField(stringResource(R.string.ps2_enable_patch_codes), checked = configState.value.enablePatches) {
                            configState.value = configState.value.copy(enablePatches = it)
                        }
                    }
                }
                
                // 두 번째 줄 (3개)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // This only toggles the enableCheats flag in the config. Editing cheats
                        // goes through the separate cheats view opened from the header.
                        SwitchField(stringResource(R.string.ps2_enable_cheats), checked = configState.value.enableCheats) {
                            configState.value = configState.value.copy(enableCheats = it)
                        }
                    }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // This and the async switch are separate fields. Neither setting changes
                        // or disables the other here.
                        SwitchField(stringResource(R.string.ps2_load_textures), checked = configState.value.loadTextures) {
                            configState.value = configState.value.copy(loadTextures = it)
                        }
                    }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        SwitchField(stringResource(R.string.ps2_async_textures), checked = configState.value.asyncTextureLoading) {
                            configState.value = configState.value.copy(asyncTextureLoading = it)
                        }
                    }
                }
                
                // 세 번째 줄 - 추가 옵션들
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The precache flag is stored independently of loadTextures. This panel
                        // does not tie them together.
                        SwitchField(stringResource(R.string.ps2_precache_textures), checked = configState.value.precacheTextureReplacements) {
                            configState.value = configState.value.copy(precacheTextureReplacements = it)
                        }
                    }
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Turning this on makes the three shade-boost sliders below appear on the
                        // next recomposition.
                        SwitchField(stringResource(R.string.ps2_shade_boost), checked = configState.value.shadeBoost) {
                            configState.value = configState.value.copy(shadeBoost = it)
                        }
                    }
                    // This empty weighted Box keeps the row at three equal columns, so its two
                    // switches line up with the rows above.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // 빈 공간
                    }
                }
                
                // Shade Boost sliders
                if (configState.value.shadeBoost) {
                    // These sliders exist only while shadeBoost is on. Turning it off hides them
                    // but leaves the brightness, contrast and saturation values in the config.
                    // Each value is limited to 0..200.
                    SliderField(stringResource(R.string.ps2_shade_boost_brightness), value = configState.value.shadeBoostBrightness, range = 0..200) {
                        configState.value = configState.value.copy(shadeBoostBrightness = it)
                    }
                    SliderField(stringResource(R.string.ps2_shade_boost_contrast), value = configState.value.shadeBoostContrast, range = 0..200) {
                        configState.value = configState.value.copy(shadeBoostContrast = it)
                    }
                    SliderField(stringResource(R.string.ps2_shade_boost_saturation), value = configState.value.shadeBoostSaturation, range = 0..200) {
                        configState.value = configState.value.copy(shadeBoostSaturation = it)
                    }
                }

                // EE Cycle Rate
                SliderField(stringResource(R.string.ps2_ee_cycle_rate), value = configState.value.eeCycleRate, range = -3..3, step = 5) {
                    // The slider value is stored directly as eeCycleRate within the -3..3 range
                    // given to SliderField.
                    configState.value = configState.value.copy(eeCycleRate = it)
                }
            }

            // The buttons below sit outside the scrolling column. Because that column takes
            // weight(1f), the buttons stay below the settings instead of scrolling with them.
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel only calls onDismiss. Edits already written to configState are not saved
                // or applied here.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.ps2_cancel)) }
                Spacer(modifier = Modifier.width(8.dp))
            // The serial comes from gameSerial, or from NativeApp when gameSerial is empty. A
            // thrown exception or a null result becomes "". The config is sanitized once and the
            // same copy is saved and applied. The global save always happens, and a failure in
            // applyToEmulator is printed without stopping the dismiss.
            Button(onClick = {
                    val resolvedSerial = gameSerial.ifEmpty { try { NativeApp.getGameSerial() } catch (e: Exception) { "" } ?: "" }
                val toSave = configState.value.sanitized()
                PS2Config.saveGlobal(context, toSave)
                    if (resolvedSerial.isNotEmpty()) {
                        // The per-game save happens only when a serial could be resolved. With an
                        // empty serial, only the global settings are updated.
                        PS2Config.savePerGame(context, resolvedSerial, toSave)
                }
                try { toSave.applyToEmulator() } catch (e: Exception) { e.printStackTrace() }
                    onDismiss()
                }) { Text(stringResource(R.string.ps2_ok)) }
            }
        }
    }
}
