/*
 * Runs the in-game menu as one Compose navigation graph built from the GameMenuRequest found in
 * the launching intent. onCreate reads that request once and hands it, or just its gameId, to the
 * screen on each route, starting at HOME. Screens that can end the menu get onResult. onResult
 * fills a fresh Intent through the screen's lambda, sets it as RESULT_OK and finishes at once, so
 * each choice ends the menu with exactly the extras that one screen put. The request and its
 * nested types are Serializable because they travel as intent extras.
 */
package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.core.content.IntentCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import cheats.Cheat
import netplay.NetplayConfig
import netplay.NetplayState
import netplay.NetplaySupport
import sellero.ComboKeysScreen
import sellero.GameMenuDeleteComboKeysScreen
import sellero.GameMenuDeleteSelleRoScreen
import sellero.TurboKeysScreen
import sellero.addRouteComposable
import tilt.TiltConfiguration
import java.io.Serializable

/**
 * The in-game menu. Its caller puts a GameMenuRequest under EXTRA_GAME_MENU_REQUEST; a choice
 * comes back as RESULT_OK with the RESULT_* extras, and Back gives RESULT_CANCELED.
 */
class GameMenuActivity : ComponentActivity() {
    /**
     * What the menu shows for the running game.
     */
    class GameMenuRequest(
        private val gameId: String,
        private val netplayState: NetplayState = NetplayState(),
        private val coreConfig: CoreConfig = CoreConfig(),
        private val showSpeedOptions: Boolean = false,
        private val currentSpeedMultiplier: Int = 1,
        private val currentFastForwardSpeed: Int = 2,
        private val fastForwardEnabled: Boolean = false,
        private val numDisks: Int = 1,
        private val currentDisk: Int = 0,
        private val currentScreenOrientation: Int = 0,
        private val tiltConfigurations: List<TiltConfiguration> = listOf(),
        private val currentTiltConfiguration: TiltConfiguration = TiltConfiguration.Disabled,
        private val hasGamepadSettings: Boolean = false,
        private val audioEnabled: Boolean = true,
        private val useAnalogDpad: Boolean = false,
        private val forceShowTouchControls: Boolean = false,
        private val coreOptions: List<CoreOption> = listOf(),
        private val advancedCoreOptions: List<CoreOption> = listOf(),
        private val stateSlots: List<Boolean> = listOf(),
        private val cheats: List<Cheat> = listOf(),
        private val netplayConfig: NetplayConfig = NetplayConfig(),
        private val netplayRoomId: Int = 0,
    ) : Serializable {
        /**
         * Plain getters over the private constructor properties; code outside the class reads the
         * request only through these.
         */
        fun gameId() = gameId
        fun netplayState() = netplayState
        fun coreConfig() = coreConfig
        fun showSpeedOptions() = showSpeedOptions
        fun currentSpeedMultiplier() = currentSpeedMultiplier
        fun currentFastForwardSpeed() = currentFastForwardSpeed
        fun fastForwardEnabled() = fastForwardEnabled
        fun numDisks() = numDisks
        fun currentDisk() = currentDisk
        fun currentScreenOrientation() = currentScreenOrientation
        fun tiltConfigurations() = tiltConfigurations
        fun currentTiltConfiguration() = currentTiltConfiguration
        fun hasGamepadSettings() = hasGamepadSettings
        fun audioEnabled() = audioEnabled
        fun useAnalogDpad() = useAnalogDpad
        fun forceShowTouchControls() = forceShowTouchControls
        fun coreOptions() = coreOptions
        fun advancedCoreOptions() = advancedCoreOptions

        /** One entry a save slot: true when the slot holds a state. */
        fun stateSlots() = stateSlots
        fun cheats() = cheats
        fun netplayConfig() = netplayConfig
        fun netplayRoomId() = netplayRoomId
    }

    /**
     * What the game's core supports.
     */
    class CoreConfig(
        private val netplaySupport: NetplaySupport = NetplaySupport.NOT_SUPPORTED,
        private val statesSupported: Boolean = false,
    ) : Serializable {
        /**
         * Getters over the private properties, as in GameMenuRequest.
         */
        fun netplaySupport() = netplaySupport
        fun statesSupported() = statesSupported
    }

    /**
     * A core option: its key, its name, the values it takes and the current one.
     */
    data class CoreOption(
        val key: String,
        val name: String,
        val values: List<String>,
        val value: String,
    ) : Serializable

    /**
     * Builds the whole menu at creation; the request is not re-read later, so the screens show the
     * state the caller sent at launch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // IntentCompat picks the right getSerializableExtra call for the platform version; the !!
        // throws if the caller put no GameMenuRequest under EXTRA_GAME_MENU_REQUEST.
        val request = IntentCompat.getSerializableExtra(intent, EXTRA_GAME_MENU_REQUEST, GameMenuRequest::class.java)!!
        // The combo and turbo key screens need only the game's id, not the whole request.
        val gameId = request.gameId()
        setContent {
            MaterialTheme {
                Surface {
                    // The controller is remembered, so the back stack survives recomposition; Back
                    // on a sub-route pops to HOME before it can leave the activity.
                    val navController = rememberNavController()
                    NavHost(navController, startDestination = GameMenuRoute.HOME.route) {
                        addRouteComposable(GameMenuRoute.HOME) {
                            // HOME receives navController to open the other routes, and onResult
                            // to end the menu directly.
                            GameMenuHomeScreen(navController, request, ::onResult)
                        }
                        // These four key screens get no onResult, so they cannot end the menu with
                        // a result.
                        addRouteComposable(GameMenuRoute.COMBO_KEYS) { ComboKeysScreen(navController, gameId) }
                        addRouteComposable(GameMenuRoute.DELETE_COMBO_KEYS) { GameMenuDeleteComboKeysScreen(gameId) }
                        addRouteComposable(GameMenuRoute.TURBO_KEYS) { TurboKeysScreen(navController, gameId) }
                        addRouteComposable(GameMenuRoute.DELETE_TURBO_KEYS) { GameMenuDeleteSelleRoScreen(gameId) }
                        // SAVE and LOAD share one screen; the Boolean picks saving and, with it,
                        // the result extra.
                        addRouteComposable(GameMenuRoute.SAVE) { GameMenuStatesScreen(request, true, ::onResult) }
                        addRouteComposable(GameMenuRoute.LOAD) { GameMenuStatesScreen(request, false, ::onResult) }
                        addRouteComposable(GameMenuRoute.CHEATS) { GameMenuCheatsScreen(request, ::onResult) }
                        addRouteComposable(GameMenuRoute.NETPLAY) { GameMenuNetplayScreen(request, ::onResult) }
                        // The gamepad list needs nothing from the request and returns no result.
                        addRouteComposable(GameMenuRoute.GAMEPAD_SETTINGS) { GameMenuGamepadsScreen() }
                        addRouteComposable(GameMenuRoute.OPTIONS) { GameMenuOptionsScreen(request, ::onResult) }
                    }
                }
            }
        }
    }

    /**
     * The lambda is an Intent extension, so a screen writes extras straight onto the new Intent;
     * for example, the states screen passes { putExtra(RESULT_SAVE_STATE_SLOT, 2) } and the caller
     * receives RESULT_OK with that slot. A call always finishes the activity, so a screen can
     * return only one result.
     */
    private fun onResult(result: Intent.() -> Unit) {
        setResult(RESULT_OK, Intent().apply(result))
        finish()
    }

    companion object {
        /**
         * The key under which the caller must put the GameMenuRequest; onCreate fails without it.
         */
        const val EXTRA_GAME_MENU_REQUEST = "GAME_MENU_REQUEST"

        // The result extras that GameMenuHomeScreen puts.
        const val RESULT_QUIT = "RESULT_QUIT"
        const val RESULT_RESET = "RESULT_RESET"
        const val RESULT_ENABLE_AUDIO = "RESULT_ENABLE_AUDIO"
        const val RESULT_SPEED_MULTIPLIER = "RESULT_SPEED_MULTIPLIER"
        const val RESULT_CHANGE_DISK = "RESULT_CHANGE_DISK"
        const val RESULT_EDIT_TOUCH_CONTROLS = "RESULT_EDIT_TOUCH_CONTROLS"
        const val RESULT_GAME_SCREEN_ORIENTATION = "RESULT_GAME_SCREEN_ORIENTATION"
        const val RESULT_ADJUST_BUTTON_POSITIONS = "RESULT_ADJUST_BUTTON_POSITIONS"
        const val RESULT_SHOW_FAST_FORWARD_BUTTON = "RESULT_SHOW_FAST_FORWARD_BUTTON"
        const val RESULT_FAST_FORWARD_BUTTON_SPEED = "RESULT_FAST_FORWARD_BUTTON_SPEED"
        const val RESULT_USE_ANALOG_DPAD = "RESULT_USE_ANALOG_DPAD"
        const val RESULT_FORCE_SHOW_TOUCH_CONTROLS = "RESULT_FORCE_SHOW_TOUCH_CONTROLS"
        const val RESULT_CHANGE_TILT_CONFIG = "RESULT_CHANGE_TILT_CONFIG"

        // The result extras of the menu's other screens.
        const val RESULT_SAVE_STATE_SLOT = "RESULT_SAVE_STATE_SLOT"
        /**
         * Values are 0-based slot indexes, matching positions in stateSlots.
         */
        const val RESULT_LOAD_STATE_SLOT = "RESULT_LOAD_STATE_SLOT"
        /**
         * Carries the whole cheat list, not only the cheat that changed.
         */
        const val RESULT_CHEATS = "RESULT_CHEATS"
        const val RESULT_NETPLAY_CONFIG = "RESULT_NETPLAY_CONFIG"
        const val RESULT_STOP_NETPLAY = "RESULT_STOP_NETPLAY"
        const val RESULT_CORE_OPTION = "RESULT_CORE_OPTION"
    }
}
