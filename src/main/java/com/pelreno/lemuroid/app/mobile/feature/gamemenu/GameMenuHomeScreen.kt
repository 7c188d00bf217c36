/*
 * Builds the in-game menu as a three-column grid of cards whose entries depend on flags and values
 * read from GameMenuActivity.GameMenuRequest. Each entry does one of three things: it navigates to
 * a sub-screen through navController, hands onResult a lambda that puts result extras on an
 * Intent, or stores an OptionSelectorConfig in dialogState so that SelectionAlertDialog appears.
 * Option lists, labels and selected indices are resolved during composition, before the item list
 * is built, because the click lambdas that use them are not composable and cannot call
 * stringResource. A picked option goes back through the config's onSelect, and dialogState is then
 * cleared so the dialog goes away on the next recomposition.
 */
package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Height
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import lib.R
import sellero.GameMenuItem
import sellero.OptionSelectorConfig
import sellero.navigateToRoute
import netplay.NetplaySupport
import speed.SpeedOptions
import tilt.TiltConfigLabel

/**
 * Selection index that means no radio button is checked, because SelectionAlertDialog compares it
 * against option positions that start at zero.
 */
private const val NO_OPTION_INDEX_SELECTED = -1

/**
 * All lists and indices are recomputed on every recomposition, so changed request values show up
 * the next time this runs; only dialogState is kept across recompositions.
 */
@Composable
fun GameMenuHomeScreen(
    navController: NavController,
    gameMenuRequest: GameMenuActivity.GameMenuRequest,
    onResult: (Intent.() -> Unit) -> Unit,
) {
    // Holds the config of the open selection dialog, or null when none is shown; remember keeps it
    // across recompositions, and assigning it from a click lambda triggers the recomposition that
    // shows or hides the dialog.
    var dialogState by remember {
        mutableStateOf<OptionSelectorConfig?>(null)
    }

    // While netplay is active, the Cheats, Speed and Fast Forward entries are left out of the grid
    // below.
    val isNetplayActive = gameMenuRequest.netplayState().isActive()
    val isNetplaySupported =
        gameMenuRequest.coreConfig().netplaySupport() != NetplaySupport.NOT_SUPPORTED

    // Speed multiplier configuration
    val speedMultiplierConstants =
        SpeedOptions.speedMultipliers()

    // The labels run parallel to speedMultiplierConstants, so a dialog position maps straight back
    // to the constant at the same position; the list stays empty when speed options are hidden,
    // because the Speed entry is not added then.
    val speedMultiplierOptions =
        if (gameMenuRequest.showSpeedOptions()) {
            speedMultiplierConstants.map {
                SpeedOptions.label(it)
            }
        } else {
            listOf()
        }

    // indexOf returns -1 when the current multiplier is not among the constants, and coerceAtLeast
    // turns that into 0. A current value missing from the list therefore opens the dialog with the
    // first label checked.
    val currentSpeedMultiplierIndex =
        if (gameMenuRequest.showSpeedOptions()) {
            speedMultiplierConstants.indexOf(gameMenuRequest.currentSpeedMultiplier()).coerceAtLeast(0)
        } else {
            0
        }

    // Fast-forward speed configuration
    val fastForwardSpeedConstants =
        SpeedOptions.fastForwardSpeeds()

    // Unlike the speed labels, these are built whether or not speed options are shown; they are
    // only used once the Fast Forward entry exists.
    val fastForwardSpeedOptions =
        fastForwardSpeedConstants.map {
            SpeedOptions.label(it)
        }

    // Uses the same fallback as the speed index: an unknown current fast-forward speed gives -1
    // from indexOf, which becomes 0 and checks the first speed.
    val currentFastForwardSpeedIndex =
        fastForwardSpeedConstants.indexOf(gameMenuRequest.currentFastForwardSpeed()).coerceAtLeast(0)

    // Disk configuration
    val diskOptions =
        if (gameMenuRequest.numDisks() > 1) {
            (1..gameMenuRequest.numDisks()).map {
                // Labels are one-based while the dialog reports zero-based positions. With
                // numDisks() of 3 the labels carry 1, 2 and 3, and picking the second label sends
                // 1 as RESULT_CHANGE_DISK.
                stringResource(R.string.game_menu_disk_number, it)
            }
        } else {
            listOf()
        }

    // Screen orientation configuration
    val availableOrientations =
        listOf(
            stringResource(id = R.string.game_menu_orientation_landscape),
            stringResource(id = R.string.game_menu_orientation_portrait),
            stringResource(id = R.string.game_menu_orientation_auto),
        )

    // The ids are paired with availableOrientations by position, so their order must stay in step
    // with the three labels above; the selected id, not the position, is what gets sent back.
    val availableOrientationIds = intArrayOf(0, 1, 2)

    // A current orientation outside these ids falls back to index 0, the first label.
    val currentOrientationIndex =
        availableOrientationIds.indexOf(gameMenuRequest.currentScreenOrientation()).coerceAtLeast(0)

    // Tilt configuration
    val tiltConfigOptions =
        if (gameMenuRequest.tiltConfigurations().isNotEmpty()) {
            // Each configuration is wrapped in a TiltConfigLabel, so a label resource can be
            // looked up here and the configuration recovered from it when an option is picked.
            gameMenuRequest.tiltConfigurations()
                .map { TiltConfigLabel.from(it) }
        } else {
            listOf()
        }

    // Resolved here rather than in the click lambda, because stringResource may only be called
    // during composition.
    val tiltConfigLabels =
        tiltConfigOptions.map { option ->
            stringResource(id = option.labelRes())
        }

    // Unlike the other indices this one is not coerced. A current configuration missing from the
    // list gives -1, and the dialog then opens with nothing checked.
    val currentTiltConfigIndex =
        if (gameMenuRequest.tiltConfigurations().isNotEmpty()) {
            gameMenuRequest
                .tiltConfigurations()
                .indexOf(gameMenuRequest.currentTiltConfiguration())
        } else {
            NO_OPTION_INDEX_SELECTED
        }

    // Titles are read into locals because the onClick lambdas below use them to build
    // OptionSelectorConfig and cannot call stringResource themselves.
    val speedTitle =
        stringResource(id = R.string.game_menu_speed)
    val diskTitle =
        stringResource(id = R.string.game_menu_change_disk)
    val orientationTitle =
        stringResource(id = R.string.game_menu_screen_orientation)
    val tiltConfigTitle =
        stringResource(id = R.string.game_menu_tilt_configuration)
    // The label follows the current state: when the fast-forward button is enabled the entry
    // offers to hide it, otherwise it offers to show it.
    val fastForwardTitle =
        stringResource(
            id = if (gameMenuRequest.fastForwardEnabled()) R.string.game_menu_hide_fast_forward else R.string.game_menu_show_fast_forward,
        )

    // Entries are added in display order and the grid shows them in that order, filling rows of
    // three; a skipped conditional entry moves every later entry one cell earlier.
    val gridItems =
        buildList {
            // Close menu option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_close),
                    icon = GameMenuIcon.Vector(Icons.Default.Close),
                    onClick = { onResult { } },
                ),
            )

            // Save State options
            if (gameMenuRequest.coreConfig().statesSupported()) {
                // Save and Load are added together, only when the core reports that it supports
                // states; both entries only navigate to their routes.
                add(
                    GameMenuItem(
                        title = stringResource(id = R.string.game_menu_save),
                        icon = GameMenuIcon.Resource(R.drawable.ic_menu_save),
                        onClick = { navController.navigateToRoute(GameMenuRoute.SAVE) },
                    ),
                )

                add(
                    GameMenuItem(
                        title = stringResource(id = R.string.game_menu_load),
                        icon = GameMenuIcon.Resource(R.drawable.ic_menu_load),
                        onClick = { navController.navigateToRoute(GameMenuRoute.LOAD) },
                    ),
                )
            }

            // Cheats option
            if (!isNetplayActive) {
                // Left out while netplay is active.
                add(
                    GameMenuItem(
                        title = stringResource(id = R.string.game_menu_cheats),
                        icon = GameMenuIcon.Resource(R.drawable.ic_menu_options),
                        onClick = { navController.navigateToRoute(GameMenuRoute.CHEATS) },
                    ),
                )
            }

            // Netplay option
            if (isNetplaySupported) {
                // Shown whenever the core's netplay support is anything other than NOT_SUPPORTED,
                // whether or not a session is active.
                add(
                    GameMenuItem(
                        title = stringResource(id = R.string.game_menu_netplay),
                        icon = GameMenuIcon.Vector(Icons.Default.Public),
                        onClick = { navController.navigateToRoute(GameMenuRoute.NETPLAY) },
                    ),
                )
            }

            // Combo Keys option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_combo_keys),
                    icon = GameMenuIcon.Resource(R.drawable.ic_menu_options),
                    onClick = { navController.navigateToRoute(GameMenuRoute.COMBO_KEYS) },
                ),
            )

            // Delete Combo Keys option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_delete_combo_keys),
                    icon = GameMenuIcon.Resource(R.drawable.ic_menu_options),
                    onClick = { navController.navigateToRoute(GameMenuRoute.DELETE_COMBO_KEYS) },
                ),
            )

            // Turbo Keys option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_turbo_keys),
                    icon = GameMenuIcon.Resource(R.drawable.ic_menu_options),
                    onClick = { navController.navigateToRoute(GameMenuRoute.TURBO_KEYS) },
                ),
            )

            // Delete Turbo Keys option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_delete_turbo_keys),
                    icon = GameMenuIcon.Resource(R.drawable.ic_menu_options),
                    onClick = { navController.navigateToRoute(GameMenuRoute.DELETE_TURBO_KEYS) },
                ),
            )

            // Gamepad Settings option
            if (gameMenuRequest.hasGamepadSettings()) {
                // Offered only when the request reports gamepad settings; the force-show touch
                // controls toggle further down uses the same check.
                add(
                    GameMenuItem(
                        title = stringResource(id = R.string.game_menu_gamepad_settings),
                        icon = GameMenuIcon.Vector(Icons.Default.SportsEsports),
                        onClick = { navController.navigateToRoute(GameMenuRoute.GAMEPAD_SETTINGS) },
                    ),
                )
            }

            // Quit option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_quit),
                    icon =
                        GameMenuIcon.Resource(R.drawable.ic_menu_quit),
                    onClick = { onResult { putExtra(GameMenuActivity.RESULT_QUIT, true) } },
                ),
            )

            // Reset option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_reset),
                    icon = GameMenuIcon.Resource(R.drawable.ic_menu_reset),
                    onClick = { onResult { putExtra(GameMenuActivity.RESULT_RESET, true) } },
                ),
            )

            // Audio toggle option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_toggle_audio),
                    icon = GameMenuIcon.Resource(R.drawable.ic_menu_audio),
                    onClick = { onResult { putExtra(GameMenuActivity.RESULT_ENABLE_AUDIO, !gameMenuRequest.audioEnabled()) } },
                ),
            )

            // Speed Multiplier option
            if (gameMenuRequest.showSpeedOptions() && !isNetplayActive) {
                // Opens the selector instead of sending a result directly; the chosen position is
                // turned back into a multiplier only inside onSelect.
                add(
                    GameMenuItem(
                        title = speedTitle,
                        icon = GameMenuIcon.Resource(R.drawable.ic_menu_speed),
                        onClick = {
                            dialogState =
                                OptionSelectorConfig(
                                    title = speedTitle,
                                    options = speedMultiplierOptions,
                                    index = currentSpeedMultiplierIndex,
                                    onSelect = { index ->
                                        onResult {
                                            // index comes from SelectionAlertDialog, which only
                                            // reports positions within speedMultiplierOptions, and
                                            // that list has one label per constant, so the lookup
                                            // stays in range.
                                            putExtra(GameMenuActivity.RESULT_SPEED_MULTIPLIER, speedMultiplierConstants[index])
                                        }
                                    },
                                )
                        },
                    ),
                )
            }

            // Change Disk option
            if (gameMenuRequest.numDisks() > 1) {
                // Only offered for more than one disk, which is the same condition that fills
                // diskOptions; the current disk value is passed as the checked index unchanged.
                add(
                    GameMenuItem(
                        title = diskTitle,
                        icon = GameMenuIcon.Resource(R.drawable.ic_menu_disk),
                        onClick = {
                            dialogState =
                                OptionSelectorConfig(
                                    title = diskTitle,
                                    options = diskOptions,
                                    index = gameMenuRequest.currentDisk(),
                                    onSelect = { index ->
                                        onResult { putExtra(GameMenuActivity.RESULT_CHANGE_DISK, index) }
                                    },
                                )
                        },
                    ),
                )
            }

            // Edit Touch Controls option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_edit_touch_controls),
                    icon = GameMenuIcon.Resource(R.drawable.ic_menu_touch_controls),
                    onClick = { onResult { putExtra(GameMenuActivity.RESULT_EDIT_TOUCH_CONTROLS, true) } },
                ),
            )

            // Orientation option
            add(
                GameMenuItem(
                    title = orientationTitle,
                    icon = GameMenuIcon.Vector(Icons.Filled.Height),
                    onClick = {
                        dialogState =
                            OptionSelectorConfig(
                                title = orientationTitle,
                                options = availableOrientations,
                                index = currentOrientationIndex,
                                onSelect = { index ->
                                    onResult {
                                        // Sends the paired id from availableOrientationIds rather
                                        // than the position.
                                        putExtra(GameMenuActivity.RESULT_GAME_SCREEN_ORIENTATION, availableOrientationIds[index])
                                    }
                                },
                            )
                    },
                ),
            )

            // Adjust Button Positions option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_adjust_button_positions),
                    icon = GameMenuIcon.Resource(R.drawable.ic_menu_touch_controls),
                    onClick = { onResult { putExtra(GameMenuActivity.RESULT_ADJUST_BUTTON_POSITIONS, true) } },
                ),
            )

            // Fast Forward button option: hides the button, or picks a speed before showing it
            if (gameMenuRequest.showSpeedOptions() && !isNetplayActive) {
                // Shares the speed-options and netplay conditions with the Speed entry; what a
                // click does depends on fastForwardEnabled at the time of the click.
                add(
                    GameMenuItem(
                        title = fastForwardTitle,
                        icon = GameMenuIcon.Resource(R.drawable.ic_menu_speed),
                        onClick = {
                            if (gameMenuRequest.fastForwardEnabled()) {
                                // When the button is already enabled, one click sends a hide
                                // request and opens no dialog.
                                onResult { putExtra(GameMenuActivity.RESULT_SHOW_FAST_FORWARD_BUTTON, false) }
                            } else {
                                // When the button is not enabled, a speed must be picked first;
                                // the dialog reuses the Speed title with the fast-forward speed
                                // list.
                                dialogState =
                                    OptionSelectorConfig(
                                        title = speedTitle,
                                        options = fastForwardSpeedOptions,
                                        index = currentFastForwardSpeedIndex,
                                        onSelect = { index ->
                                            onResult {
                                                // All three extras go on the same Intent, so showing
                                                // the button, its speed and the request to adjust
                                                // button positions arrive together in one result.
                                                putExtra(GameMenuActivity.RESULT_SHOW_FAST_FORWARD_BUTTON, true)
                                                putExtra(GameMenuActivity.RESULT_FAST_FORWARD_BUTTON_SPEED, fastForwardSpeedConstants[index])
                                                putExtra(GameMenuActivity.RESULT_ADJUST_BUTTON_POSITIONS, true)
                                            }
                                        },
                                    )
                            }
                        },
                    ),
                )
            }

            // Analog D-Pad toggle option
            add(
                GameMenuItem(
                    title = stringResource(id = R.string.game_menu_toggle_analog_dpad),
                    icon = GameMenuIcon.Vector(Icons.Default.SportsEsports),
                    onClick = { onResult { putExtra(GameMenuActivity.RESULT_USE_ANALOG_DPAD, !gameMenuRequest.useAnalogDpad()) } },
                ),
            )

            // Force show touch controls toggle option
            if (gameMenuRequest.hasGamepadSettings()) {
                // The title and the sent value both come from forceShowTouchControls(), so the
                // extra always carries the opposite of the current setting.
                add(
                    GameMenuItem(
                        title =
                            stringResource(
                                id =
                                    if (gameMenuRequest.forceShowTouchControls()) {
                                        R.string.game_menu_hide_touch_controls
                                    } else {
                                        R.string.game_menu_show_touch_controls
                                    },
                            ),
                        icon = GameMenuIcon.Vector(Icons.Default.SportsEsports),
                        onClick = {
                            onResult {
                                putExtra(GameMenuActivity.RESULT_FORCE_SHOW_TOUCH_CONTROLS, !gameMenuRequest.forceShowTouchControls())
                            }
                        },
                    ),
                )
            }

            // Core options
            if (gameMenuRequest.coreOptions().isNotEmpty() || gameMenuRequest.advancedCoreOptions().isNotEmpty()) {
                // Shown when either basic or advanced core options exist; the options screen is
                // reached through navigation.
                add(
                    GameMenuItem(
                        title = stringResource(id = R.string.game_menu_options),
                        icon = GameMenuIcon.Resource(R.drawable.ic_menu_options),
                        onClick = { navController.navigateToRoute(GameMenuRoute.OPTIONS) },
                    ),
                )
            }

            // Tilt configuration option
            if (gameMenuRequest.tiltConfigurations().isNotEmpty()) {
                // Added only for a non-empty configuration list, the same check that filled
                // tiltConfigOptions and tiltConfigLabels.
                add(
                    GameMenuItem(
                        title = tiltConfigTitle,
                        icon = GameMenuIcon.Vector(Icons.Default.Sensors),
                        onClick = {
                            dialogState =
                                OptionSelectorConfig(
                                    title = tiltConfigTitle,
                                    options = tiltConfigLabels,
                                    index = currentTiltConfigIndex,
                                    onSelect = { index ->
                                        onResult {
                                            // tiltConfigOptions and tiltConfigLabels share
                                            // positions, so the picked label's index recovers its
                                            // configuration.
                                            putExtra(GameMenuActivity.RESULT_CHANGE_TILT_CONFIG, tiltConfigOptions[index].configuration())
                                        }
                                    },
                                )
                        },
                    ),
                )
            }
        }

    // Uses three fixed columns with 8 dp padding and 8 dp gaps; each cell fills its column width.
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier =
            Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The keys are the item positions, so a cell is identified by where it sits, not by which
        // entry it shows.
        items(count = gridItems.size, key = { it }) { index ->
            GameMenuGridCell(gridItems[index])
        }
    }

    // Drawn after the grid, and only while dialogState is set. Selecting and dismissing both reset
    // it to null; onSelect runs before the reset, so the result lambda uses the config it came
    // from.
    dialogState?.let { config ->
        SelectionAlertDialog(
            title = config.title,
            options = config.options,
            index = config.index,
            onSelect = { index ->
                config.onSelect(index)
                dialogState = null
            },
            onDismiss = { dialogState = null },
        )
    }
}

/**
 * Renders one entry as a clickable card, with its icon above its title and both centred.
 */
@Composable
private fun GameMenuGridCell(item: GameMenuItem) {
    Card(
        onClick = item.onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // GameMenuIcon is handled as two cases: a drawable resource id loaded with
            // painterResource, or an ImageVector. The title also serves as the icon's content
            // description.
            when (val icon = item.icon) {
                is GameMenuIcon.Resource ->
                    Icon(
                        painter = painterResource(icon.resId),
                        contentDescription = item.title,
                    )
                is GameMenuIcon.Vector ->
                    Icon(
                        imageVector = icon.imageVector,
                        contentDescription = item.title,
                    )
            }
            // Long titles are cut to two lines with an ellipsis, so cells keep a bounded height.
            Text(
                text = item.title,
                modifier = Modifier.padding(top = 4.dp),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shows a single-choice list where tapping a radio button reports that option's position at once
 * through onSelect; there is no confirm step, and the only button cancels.
 */
@Composable
internal fun SelectionAlertDialog(
    title: String,
    options: List<String>,
    index: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside the dialog and pressing the Cancel button both call onDismiss; the
    // confirmButton slot holds Cancel.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(id = android.R.string.cancel))
            }
        },
        modifier = Modifier.widthIn(min = 360.dp),
        title = { Text(text = title) },
        text = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Options wrap across lines through FlowRow; each option is a 36 dp row holding a
                // radio button and its label.
                options.forEachIndexed { optionIndex, option ->
                    Row(
                        modifier = Modifier.height(36.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A button is checked only when its position equals index, so -1 or any
                        // out-of-range index leaves every button unchecked.
                        RadioButton(
                            selected = optionIndex == index,
                            onClick = { onSelect(optionIndex) },
                        )
                        Text(
                            text = option,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                }
            }
        },
    )
}
