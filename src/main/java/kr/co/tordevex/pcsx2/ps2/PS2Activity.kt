/*
 * Runs a PS2 game full-screen. onCreate boots the native core from the intent extras, pushes the
 * stored settings for the game's serial into the core, and sets Back to shut the core down before
 * finishing. The Compose content switches on the state fields. When the menu is closed, only a
 * menu button shows over black. When it is open, a full surface shows the cheats view, the states
 * view or the menu, checked in that order. openMenu reloads the state before showing the menu, and
 * closeView clears a view flag together with the menu.
 */
package kr.co.tordevex.pcsx2.ps2

import android.os.Bundle
import android.view.InputDevice
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.connectedGamepads
import kr.co.tordevex.pcsx2.NativeApp
import kr.co.tordevex.pcsx2.R

/**
 * The PS2 game screen. Boots the game from the four extras that openPS2View puts in, applies the
 * saved settings for it, and opens PS2MenuContent from the menu button, and from the menu the cheats
 * and save states views.
 */
class PS2Activity : ComponentActivity() {

    /**
     * False shows the game with the menu button, and true shows the menu surface.
     */
    private val showMenu = mutableStateOf(false)
    /**
     * Starts as defaults; openMenu replaces it with the stored settings each time the menu opens.
     */
    private val configState = mutableStateOf(PS2Config())
    /**
     * Set to an empty string when the core reports no serial.
     */
    private val gameSerial = mutableStateOf("")
    /**
     * Checked before showStatesView, so the cheats view wins if both are true.
     */
    private val showCheatsView = mutableStateOf(false)
    private val showStatesView = mutableStateOf(false)
    /**
     * The enabled flags are given to PS2CheatsView. The activity holds them, so they outlive each
     * opening of the view.
     */
    private val enabledCheats = mutableStateMapOf<String, Boolean>()
    /**
     * Looked up only when the menu opens; null means no gamepad was found.
     */
    private val gamepad = mutableStateOf<InputDevice?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getStringExtra gives null for a missing extra, and that null is passed on to boot.
        NativeApp.boot(
            intent.getStringExtra("biosFolder"),
            intent.getStringExtra("ps2BaseFolder"),
            intent.getStringExtra("gameFile"),
            intent.getStringExtra("cheatsPath")
        )
        // Applied once at start. configState still holds defaults until openMenu loads the same
        // settings.
        PS2Config.load(this, NativeApp.getGameSerial()).applyToEmulator()
        // Back shuts the core down as Exit does before the activity ends.
        onBackPressedDispatcher.addCallback(this) {
            // The surface is released first, and finish runs only after shutdownAndWait returns.
            NativeApp.onNativeSurfaceDestroyed()
            NativeApp.shutdownAndWait()
            finish()
        }
        setContent {
            MaterialTheme {
                Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
                    if (showMenu.value) {
                        Surface(modifier = Modifier.fillMaxSize()) {
                            if (showCheatsView.value) {
                                // The cheats path is read again from the intent; closing the view
                                // goes back to the game.
                                PS2CheatsView(intent.getStringExtra("cheatsPath"), enabledCheats) { closeView(showCheatsView) }
                            } else if (showStatesView.value) {
                                PS2StatesView { closeView(showStatesView) }
                            } else {
                                // The option lists come from string-array resources. Button
                                // positions and controller mapping are passed as null.
                                PS2MenuContent(
                                    hasConnectedController = gamepad.value != null,
                                    connectedControllerName = gamepad.value?.name ?: "",
                                    context = this@PS2Activity,
                                    onDismiss = { showMenu.value = false },
                                    onAdjustButtonPositions = null,
                                    onOpenControllerMapping = null,
                                    showCheatsViewState = showCheatsView,
                                    showStatesViewState = showStatesView,
                                    aspectRatios = stringArrayResource(R.array.ps2_aspect_ratios).toList(),
                                    configState = configState,
                                    renderers = stringArrayResource(R.array.ps2_renderers).toList(),
                                    resolutions = stringArrayResource(R.array.ps2_resolutions).toList(),
                                    mipmapModes = stringArrayResource(R.array.ps2_mipmap_modes).toList(),
                                    halfPixelOffsets = stringArrayResource(R.array.ps2_half_pixel_offsets).toList(),
                                    texturePreloadings = stringArrayResource(R.array.ps2_texture_preloadings).toList(),
                                    limiterModes = stringArrayResource(R.array.ps2_limiter_modes).toList(),
                                    eeCycleSkips = stringArrayResource(R.array.ps2_ee_cycle_skips).toList(),
                                    gameSerial = gameSerial.value
                                )()
                            }
                        }
                    } else {
                        // While the menu is closed, this is the only control over the game.
                        Button(onClick = ::openMenu, modifier = Modifier.align(Alignment.TopEnd)) {
                            Text(stringResource(R.string.ps2_menu))
                        }
                    }
                }
            }
        }
    }

    // The menu always opens on the stored settings of the running game, so edits left by Cancel
    // are dropped.
    private fun openMenu() {
        val serial = NativeApp.getGameSerial()
        // The state holds an empty string for a null serial, while load on the next line gets the
        // null itself.
        gameSerial.value = serial ?: ""
        configState.value = PS2Config.load(this, serial)
        // The first gamepad found, or null when connectedGamepads returns none.
        gamepad.value = connectedGamepads().firstOrNull()
        showMenu.value = true
    }

    // A view closes back to the game, not to the menu.
    private fun closeView(flag: MutableState<Boolean>) {
        // Both flags drop together, so the next openMenu starts on the menu and not on the old
        // view.
        flag.value = false
        showMenu.value = false
    }
}
