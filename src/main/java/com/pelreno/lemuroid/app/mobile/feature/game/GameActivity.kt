/*
 * Hosts one emulated game. onCreate finds the game row by the numeric id at the end of the
 * intent's URI. It builds a GLRetroView from the intent's core, system, saves and states paths,
 * applies cheats, and hands the view to the netplay model and the Compose screen. Touch pads and
 * tilt both reach the view through padScope, and the fast-forward button sets its frame speed. The
 * game menu is a separate activity: openMenu snapshots the current settings into a request, and
 * applyMenuResult applies only the extras the result carries. Button offsets are read by
 * loadButtons and written by stopEditing, which compares them with the rectangles recorded in the
 * bounds maps.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.constraintlayout.compose.ConstraintSet
import androidx.constraintlayout.compose.Dimension
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.core.widgets.Optimizer
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import androidx.room.Room
import app.R
import app.emulator.GameSideEffects
import app.emulator.RetroViewCompat
import cheats.Cheat
import cheats.readCheatFile
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.connectedGamepads
import com.pelreno.lemuroid.app.shared.game.viewmodel.GameViewModelNetplay
import com.pelreno.lemuroid.app.shared.game.viewmodel.GameViewModelRetroGameView
import com.pelreno.lemuroid.app.shared.settings.ButtonPositionManager
import com.pelreno.lemuroid.app.shared.settings.ComboKeyConfig
import com.pelreno.lemuroid.app.shared.settings.TurboKeyConfig
import com.pelreno.lemuroid.lib.library.db.RetrogradeDatabase
import com.pelreno.lemuroid.lib.library.db.entity.Game
import com.pelreno.libretrodroid.GLRetroView
import com.pelreno.touchinput.radial.settings.TouchControllerID
import com.pelreno.touchinput.radial.settings.TouchControllerSettingsManager
import com.pelreno.touchinput.radial.ui.LemuroidCentralButtonOne
import com.pelreno.touchinput.radial.ui.LocalKeyEventSender
import controller.TouchControllerState
import gg.padkit.PadKitScope
import gg.padkit.ids.Id
import netplay.NetplayConfig
import netplay.NetplaySupport
import sellero.ComboKeyStore
import sellero.TurboKeyStorage
import tilt.TiltConfiguration
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * The game screen, opened by the deep link lemuroid://<package>/play-game/id/<game id> with the
 * EXTRA_* extras of the launcher's playGame. It runs the game in the emulator view, lays the
 * system's touch controls and the game's combo and turbo buttons over it, and opens the game menu
 * on the menu key or Back.
 */
class GameActivity : ComponentActivity() {
    /**
     * Holds the view for the netplay model. onCreate gives it the view once.
     */
    private val retroGameView = GameViewModelRetroGameView()
    /**
     * These lateinit fields are set in onCreate only after the game is found. If the game is not
     * found, the activity finishes with them unset, which is why later code guards on retroView
     * first.
     */
    private lateinit var netplay: GameViewModelNetplay
    private lateinit var game: Game
    private lateinit var gameId: String
    private lateinit var sramFile: File
    private lateinit var statesDirectory: File
    private var cheats = listOf<Cheat>()
    /**
     * Stays null when no game was found. Every use in this class checks for null before touching
     * the view.
     */
    internal var retroView: GLRetroView? = null
        private set

    /**
     * Snapshot-state lists, so the composed controls update when loadButtons refills them.
     */
    private val comboKeys = mutableStateListOf<ComboKeyConfig>()
    private val turboKeys = mutableStateListOf<TurboKeyConfig>()
    /**
     * Holds an empty id only until loadButtons runs in onCreate.
     */
    private val positions = mutableStateOf(ButtonPositionManager.GameButtonPositions(""))
    /**
     * Map each button id to the rectangle it was last drawn in, in container pixels. stopEditing
     * reads them. They are plain maps, so writing them never triggers recomposition.
     */
    private val comboBounds = mutableMapOf<String, Rect>()
    private val turboBounds = mutableMapOf<String, Rect>()
    private val fastForwardBounds = mutableMapOf<String, Rect>()
    /**
     * loadButtons bumps this value. Buttons key their remembered positions on it, so they snap
     * back to the loaded offsets.
     */
    private val positionsVersion = mutableStateOf(0)
    private val isEditing = mutableStateOf(false)
    private val forceShowTouchControls = mutableStateOf(false)
    private val isEditingTouchControls = mutableStateOf(false)
    private val touchSettingsManager by lazy { TouchControllerSettingsManager(this) }
    private val touchSettings = mutableStateMapOf<TouchControllerID, TouchControllerSettingsManager.Settings>()
    private val sensorManager by lazy { getSystemService(SENSOR_SERVICE) as SensorManager }
    /**
     * These are written in pixels on each composition of GameScreen. They stay zero until the
     * first composition, so any clamp made before then collapses to 0.
     */
    private var containerWidth = 0f
    private var containerHeight = 0f
    private var buttonSize = 0f

    /**
     * The menu-chosen frame speed. Turning fast forward off returns the view to this value.
     */
    private var speedMultiplier = 1
    private val fastForwardEnabled = mutableStateOf(false)
    private val fastForwardOn = mutableStateOf(false)
    private var fastForwardSpeed = 2
    /**
     * Uses the menu's codes as applyMenuResult maps them: 0 for landscape, 1 for portrait,
     * anything else for unspecified.
     */
    private var screenOrientation = 2
    private var useAnalogDpad = false
    private var tiltConfiguration = TiltConfiguration.Disabled

    /**
     * Created as a field initialiser because result launchers must be registered before the
     * activity reaches STARTED.
     */
    private val menuLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::applyMenuResult)

    /** The touch pads' input: keys, mouse buttons and directions go to the view, the menu key opens the menu. */
    private val padScope =
        PadKitScope { id, pressed, direction ->
            val view = retroView ?: return@PadKitScope
            // Input arriving before the view exists, or after no game was found, is dropped by the
            // return above.
            when (id) {
                is Id.Key ->
                    if (id.keyCode == KeyEvent.KEYCODE_BUTTON_MODE) {
                        // The menu key opens the menu on release and is never passed on to the
                        // core.
                        if (!pressed) openMenu()
                    } else {
                        view.sendKeyEvent(if (pressed) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, id.keyCode)
                    }
                // With the analog d-pad on, the d-pad (source 0) drives the left stick (source 1).
                is Id.DiscreteDirection ->
                    view.sendMotionEvent(if (useAnalogDpad && id.index == 0) 1 else id.index, direction.x, direction.y)
                is Id.ContinuousDirection -> view.sendMotionEvent(id.index, direction.x, direction.y)
                is Id.MouseButton ->
                    when {
                        // Only the first matching flag counts, so an id with left and right both
                        // set sends the primary button. An id with no flag set sends nothing.
                        id.left -> MotionEvent.BUTTON_PRIMARY
                        id.middle -> MotionEvent.BUTTON_TERTIARY
                        id.right -> MotionEvent.BUTTON_SECONDARY
                        id.forward -> MotionEvent.BUTTON_FORWARD
                        id.back -> MotionEvent.BUTTON_BACK
                        else -> null
                    }?.let { view.sendMouseButtonEvent(if (pressed) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, it) }
            }
        }

    /** The accelerometer's tilt, turned to the screen's axes: a ball's roll, right and down positive. */
    private val tiltListener =
        object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Only the first two accelerometer values, x and y in device axes, are used.
                val (x, y) = event.values
                // Each rotation swaps or negates the axes so one physical roll keeps its on-screen
                // direction. For example, at ROTATION_0 the values (-4.9, 2.0) become
                // sendTilt(4.9, 2.0), which tiltAxis turns into about (0.50, 0.20).
                when (ContextCompat.getDisplayOrDefault(this@GameActivity).rotation) {
                    Surface.ROTATION_90 -> sendTilt(y, x)
                    Surface.ROTATION_180 -> sendTilt(x, -y)
                    Surface.ROTATION_270 -> sendTilt(-y, -x)
                    else -> sendTilt(-x, y)
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URI, a non-numeric last segment or no matching row all give null, so each case
        // ends in the toast and finish.
        val found = intent.data?.lastPathSegment?.toIntOrNull()?.let(::loadGame)
        if (found == null) {
            Toast.makeText(this, R.string.game_not_found, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        game = found
        gameId = game.id.toString()
        // Without the saves and states extras, both directories fall back to folders under
        // filesDir.
        val savesDirectory = intent.getStringExtra("EXTRA_SAVES_DIRECTORY")?.let(::File) ?: File(filesDir, "saves")
        // The SRAM file is named after the game's file: fileName "a.sfc" gives "a.sfc.srm".
        sramFile = File(savesDirectory, "${game.fileName}.srm")
        statesDirectory = intent.getStringExtra("EXTRA_STATES_DIRECTORY")?.let(::File) ?: File(filesDir, "states")
        // The ROM path is the URI's path when it parses to one, else the raw fileUri string. An
        // existing SRAM file is read and passed in so the core starts with it; without one, null
        // is passed.
        val view =
            GLRetroView(
                this,
                intent.getStringExtra("EXTRA_CORE_LIBRARY"),
                Uri.parse(game.fileUri).path ?: game.fileUri,
                sramFile.takeIf { it.isFile }?.readBytes(),
                intent.getStringExtra("EXTRA_SYSTEM_DIRECTORY"),
            )
        // retroView is set before cheats and netplay use the view.
        retroView = view
        retroGameView.setView(view)
        // The launcher's cheats, else those of its cheat file.
        cheats = IntentCompat.getSerializableExtra(intent, "EXTRA_INITIAL_CHEATS", ArrayList::class.java)?.filterIsInstance<Cheat>()
            ?: intent.getStringExtra("EXTRA_INITIAL_CHEATS_PATH")?.let(::File)?.takeIf { it.isFile }?.let(::readCheatFile)
            ?: listOf()
        // Applied at once, so cheats are active before the screen is first composed.
        applyCheats(view)
        // Added as a lifecycle observer, netplay receives this activity's lifecycle events.
        netplay = GameViewModelNetplay(applicationContext, retroGameView, GameSideEffects(this), lifecycleScope)
        lifecycle.addObserver(netplay)
        loadButtons()
        // Settings for every controller id are read up front, so GameScreen's getValue finds
        // whichever controller the orientation picks.
        touchSettings.putAll(TouchControllerID.entries.associateWith(touchSettingsManager::retrieveSettings))
        // While button positions are being edited, Back saves them instead of opening the menu.
        onBackPressedDispatcher.addCallback(this) { if (isEditing.value) stopEditing() else openMenu() }
        setContent { GameScreen(view) }
    }

    /** The cheats, in order; a multi-option cheat is on with its chosen option. */
    private fun applyCheats(view: GLRetroView) =
        cheats.forEachIndexed { index, cheat ->
            val option = cheat.options.getOrNull(cheat.defaultIndex)
            // The cheat's list index is its slot. A cheat with two options and defaultIndex 1 is
            // set on with options[1].value. With defaultIndex -1, as readCheatFile gives, the
            // cheat uses its selected flag and code instead.
            view.setCheat(index, option != null || cheat.selected, option?.value ?: cheat.code)
        }

    /**
     * Slot files sit side by side: slot 2 of "a.sfc" is "a.sfc.state2".
     */
    private fun stateFile(slot: Int) = File(statesDirectory, "${game.fileName}.state$slot")

    /**
     * Opens the database only for this one lookup. The finally block closes it even when the query
     * throws. Main-thread queries are allowed because onCreate calls this synchronously.
     */
    private fun loadGame(id: Int): Game? {
        val database =
            Room.databaseBuilder(applicationContext, RetrogradeDatabase::class.java, "retrograde")
                .allowMainThreadQueries()
                .build()
        return try {
            database.gameDao().findById(id)
        } finally {
            database.close()
        }
    }

    override fun onResume() {
        super.onResume()
        // Emulation restarts here, and the tilt listener is registered again because onPause
        // dropped it.
        retroView?.let(RetroViewCompat::resumeEmulationSafely)
        listenToTilt()
    }

    /** Pausing stops the emulation and writes the game's SRAM to the saves directory. */
    override fun onPause() {
        // The listener is dropped first so no tilt is sent while the core is paused.
        sensorManager.unregisterListener(tiltListener)
        retroView?.let { view ->
            RetroViewCompat.pauseEmulationSafely(view)
            // SRAM is written on every pause, creating the saves directory if needed. A null
            // result writes nothing and keeps the old file.
            RetroViewCompat.serializeSRAM(view)?.let { sram ->
                sramFile.parentFile?.mkdirs()
                sramFile.writeBytes(sram)
            }
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Runs before super, so the view releases its resources while the activity is still being
        // torn down.
        retroView?.onDestroy()
        super.onDestroy()
    }

    private fun loadButtons() {
        // The lists are cleared and refilled in place, so the composed layout keeps holding the
        // same state objects.
        comboKeys.clear()
        comboKeys.addAll(ComboKeyStore.loadConfigs(this, gameId))
        turboKeys.clear()
        turboKeys.addAll(TurboKeyStorage.loadConfigs(this, gameId))
        positions.value = ButtonPositionManager.loadPositions(this, gameId)
        // The buttons take their places anew from the loaded offsets.
        positionsVersion.value++
    }

    /** Saves each moved button's offset from its clamped default place. */
    private fun stopEditing() {
        isEditing.value = false
        // Only buttons that have a recorded rectangle and moved from their base are kept. The
        // fast-forward button's base is the top-left corner (0, 0).
        val offsets =
            comboKeys.mapNotNull { offsetOf(it.id, it.x, it.y, comboBounds) } +
                turboKeys.mapNotNull { offsetOf(it.id, it.x, it.y, turboBounds) } +
                listOfNotNull(offsetOf(FAST_FORWARD_ID, 0f, 0f, fastForwardBounds))
        val saved = ButtonPositionManager.GameButtonPositions(gameId, offsets)
        ButtonPositionManager.savePositions(this, gameId, saved)
        positions.value = saved
    }

    private fun offsetOf(id: String, x: Float, y: Float, bounds: Map<String, Rect>): ButtonPositionManager.ButtonOffset? {
        val area = bounds[id] ?: return null
        // The base is the config's x and y clamped into the container. With width 1000, buttonSize
        // 150 and x 900, the base clamps to 850, and a rectangle with left 700 gives offsetX -150.
        val offsetX = area.left - x.coerceIn(0f, max(0f, containerWidth - buttonSize))
        val offsetY = area.top - y.coerceIn(0f, max(0f, containerHeight - buttonSize))
        // A button sitting exactly on its base gives no entry, so the saved list holds only moved
        // buttons.
        return if (offsetX != 0f || offsetY != 0f) ButtonPositionManager.ButtonOffset(id, offsetX, offsetY) else null
    }

    private fun openMenu() {
        val view = retroView ?: return
        // The request snapshots the current state. For example, stateSlots is [true, false, false,
        // false] when only slot 0 has a file, and currentDisk falls back to 0 when the view
        // reports none.
        val request =
            GameMenuActivity.GameMenuRequest(
                gameId = gameId,
                netplayState = netplay.status,
                coreConfig = GameMenuActivity.CoreConfig(NetplaySupport.SUPPORTED, statesSupported = true),
                showSpeedOptions = true,
                currentSpeedMultiplier = speedMultiplier,
                currentFastForwardSpeed = fastForwardSpeed,
                fastForwardEnabled = fastForwardEnabled.value,
                numDisks = view.getAvailableDisks(),
                currentDisk = RetroViewCompat.getCurrentDisk(view) ?: 0,
                currentScreenOrientation = screenOrientation,
                tiltConfigurations = TiltConfiguration.entries,
                currentTiltConfiguration = tiltConfiguration,
                hasGamepadSettings = hasGamepad(),
                audioEnabled = view.audioEnabled,
                useAnalogDpad = useAnalogDpad,
                forceShowTouchControls = forceShowTouchControls.value,
                stateSlots = List(STATE_SLOTS) { stateFile(it).isFile },
                cheats = cheats,
                netplayConfig = netplay.config,
                netplayRoomId = netplay.roomId,
            )
        // The menu's answer comes back through menuLauncher into applyMenuResult.
        menuLauncher.launch(
            Intent(this, GameMenuActivity::class.java).putExtra(GameMenuActivity.EXTRA_GAME_MENU_REQUEST, request),
        )
    }

    private fun applyMenuResult(result: ActivityResult) {
        // The menu may have added or deleted combo and turbo keys.
        loadButtons()
        // A menu closed with no data still gets the button reload above, then nothing else
        // changes.
        val data = result.data ?: return
        val view = retroView ?: return
        // Quit takes precedence: nothing else in the result is applied.
        if (data.getBooleanExtra(GameMenuActivity.RESULT_QUIT, false)) {
            finish()
            return
        }
        if (data.getBooleanExtra(GameMenuActivity.RESULT_RESET, false)) view.reset()
        if (data.hasExtra(GameMenuActivity.RESULT_ENABLE_AUDIO)) {
            view.audioEnabled = data.getBooleanExtra(GameMenuActivity.RESULT_ENABLE_AUDIO, true)
        }
        // The new speed applies at once, and it becomes the speed fast forward returns to.
        if (data.hasExtra(GameMenuActivity.RESULT_SPEED_MULTIPLIER)) {
            speedMultiplier = data.getIntExtra(GameMenuActivity.RESULT_SPEED_MULTIPLIER, 1)
            view.frameSpeed = speedMultiplier
        }
        if (data.hasExtra(GameMenuActivity.RESULT_CHANGE_DISK)) {
            view.changeDisk(data.getIntExtra(GameMenuActivity.RESULT_CHANGE_DISK, 0))
        }
        if (data.hasExtra(GameMenuActivity.RESULT_GAME_SCREEN_ORIENTATION)) {
            // A result without a value defaults to 2, which the when maps to
            // SCREEN_ORIENTATION_UNSPECIFIED.
            screenOrientation = data.getIntExtra(GameMenuActivity.RESULT_GAME_SCREEN_ORIENTATION, 2)
            requestedOrientation =
                when (screenOrientation) {
                    0 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    1 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
        }
        // Showing or hiding the button also turns fast forward off and restores the menu speed, so
        // a hidden button cannot leave the game running fast.
        if (data.hasExtra(GameMenuActivity.RESULT_SHOW_FAST_FORWARD_BUTTON)) {
            fastForwardEnabled.value = data.getBooleanExtra(GameMenuActivity.RESULT_SHOW_FAST_FORWARD_BUTTON, false)
            fastForwardOn.value = false
            view.frameSpeed = speedMultiplier
        }
        if (data.hasExtra(GameMenuActivity.RESULT_FAST_FORWARD_BUTTON_SPEED)) {
            fastForwardSpeed = data.getIntExtra(GameMenuActivity.RESULT_FAST_FORWARD_BUTTON_SPEED, 2)
        }
        if (data.hasExtra(GameMenuActivity.RESULT_USE_ANALOG_DPAD)) {
            useAnalogDpad = data.getBooleanExtra(GameMenuActivity.RESULT_USE_ANALOG_DPAD, false)
        }
        if (data.hasExtra(GameMenuActivity.RESULT_FORCE_SHOW_TOUCH_CONTROLS)) {
            forceShowTouchControls.value = data.getBooleanExtra(GameMenuActivity.RESULT_FORCE_SHOW_TOUCH_CONTROLS, false)
        }
        IntentCompat.getSerializableExtra(data, GameMenuActivity.RESULT_CHANGE_TILT_CONFIG, TiltConfiguration::class.java)?.let {
            // The direction the old configuration held goes back to the centre.
            if (tiltConfiguration != TiltConfiguration.Disabled) sendTilt(0f, 0f)
            // listenToTilt registers or drops the accelerometer listener to match the new
            // configuration.
            tiltConfiguration = it
            listenToTilt()
        }
        // Each of these flags only turns its editing overlay on. The overlay's Done button turns
        // it off again.
        if (data.getBooleanExtra(GameMenuActivity.RESULT_EDIT_TOUCH_CONTROLS, false)) isEditingTouchControls.value = true
        if (data.getBooleanExtra(GameMenuActivity.RESULT_ADJUST_BUTTON_POSITIONS, false)) isEditing.value = true
        // When one result asks for both, the state is saved before the load below reads its slot.
        if (data.hasExtra(GameMenuActivity.RESULT_SAVE_STATE_SLOT)) {
            RetroViewCompat.serializeState(view)?.let { state ->
                statesDirectory.mkdirs()
                stateFile(data.getIntExtra(GameMenuActivity.RESULT_SAVE_STATE_SLOT, 0)).writeBytes(state)
            }
        }
        if (data.hasExtra(GameMenuActivity.RESULT_LOAD_STATE_SLOT)) {
            view.unserializeState(stateFile(data.getIntExtra(GameMenuActivity.RESULT_LOAD_STATE_SLOT, 0)).readBytes())
        }
        // The returned list replaces all cheats, which are then re-sent slot by slot.
        IntentCompat.getSerializableExtra(data, GameMenuActivity.RESULT_CHEATS, ArrayList::class.java)?.let {
            cheats = it.filterIsInstance<Cheat>()
            applyCheats(view)
        }
        IntentCompat.getSerializableExtra(data, GameMenuActivity.RESULT_NETPLAY_CONFIG, NetplayConfig::class.java)
            ?.let(netplay::applyConfig)
        if (data.getBooleanExtra(GameMenuActivity.RESULT_STOP_NETPLAY, false)) netplay.stopNetplay(true)
        // A single core option is sent to the view as a one-entry map.
        IntentCompat.getSerializableExtra(data, GameMenuActivity.RESULT_CORE_OPTION, GameMenuActivity.CoreOption::class.java)
            ?.let { view.updateVariables(mapOf(it.key to it.value)) }
    }

    /** Listens to the accelerometer while a tilt configuration is on. */
    private fun listenToTilt() {
        // Unregistering first means repeated calls, from onResume or a new configuration, never
        // leave the listener registered twice. With Disabled, the listener stays off.
        sensorManager.unregisterListener(tiltListener)
        if (tiltConfiguration != TiltConfiguration.Disabled) {
            val accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            sensorManager.registerListener(tiltListener, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    /** D-pad: -1, 0 or 1 past the dead zone; analog: the left stick, in -1..1. Sent as the pads send them. */
    private fun sendTilt(x: Float, y: Float) {
        // DPad tilt acts as d-pad source 0, so the analog d-pad setting in padScope can still
        // reroute it. Any other configuration drives left-stick source 1. For example, x = 9.0
        // m/s² gives an axis of about 0.92 and a step of 1, while x = 1.0 gives about 0.10, which
        // is inside the dead zone, so the step is 0.
        val (id, direction) =
            if (tiltConfiguration == TiltConfiguration.DPad) {
                Id.DiscreteDirection(0) to Offset(tiltStep(x), tiltStep(y))
            } else {
                Id.ContinuousDirection(1) to Offset(tiltAxis(x), tiltAxis(y))
            }
        // The tilt counts as pressed whenever the direction is not exactly zero, so a centred tilt
        // sends a release.
        padScope.onInput(id, direction != Offset.Zero, direction)
    }

    /** With a gamepad connected, touch controls show only when forced. */
    private fun hasGamepad() = connectedGamepads().isNotEmpty()

    @Composable
    private fun GameScreen(view: GLRetroView) {
        val isPortrait = LocalConfiguration.current.orientation == Configuration.ORIENTATION_PORTRAIT
        // The controller depends on both the system and the current orientation, so rotating the
        // screen can swap it.
        val controllerId = controllerFor(game.systemId, isPortrait)
        // Side containers are hidden only for WS_PORTRAIT.
        val controller = TouchControllerState(controllerId, hideSideContainers = controllerId == TouchControllerID.WS_PORTRAIT)
        // getValue cannot miss, because onCreate stored settings for every TouchControllerID.
        val settings = touchSettings.getValue(controllerId)
        val density = LocalDensity.current
        // The Measurer is rebuilt only when the density changes.
        val measurer = remember(density) { Measurer(density) }
        val remeasure = remember { mutableStateOf(false) }
        val gameViewSize = remember { mutableStateOf<IntSize?>(null) }
        val isVisible = remember { mutableStateOf(true) }
        // Recomputed on every composition: the controls show when forced on, or when no gamepad is
        // connected.
        isVisible.value = forceShowTouchControls.value || !hasGamepad()
        val touchAreaSize = 64.dp
        // Composables inside this provider send keys straight to the view through
        // LocalKeyEventSender.
        CompositionLocalProvider(LocalKeyEventSender provides view::sendKeyEvent) {
            BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
                // The container and button sizes are stored in pixels for offsetOf and the clamps.
                // For example, 64 dp at density 2.0 gives a buttonSize of 128.
                containerWidth = constraints.maxWidth.toFloat()
                containerHeight = constraints.maxHeight.toFloat()
                buttonSize = with(density) { touchAreaSize.toPx() }
                // The game view is added only once gameViewSize holds a size, and it is drawn at
                // that size from the top centre.
                gameViewSize.value?.let { size ->
                    AndroidView(
                        factory = { view },
                        modifier =
                            Modifier
                                .align(Alignment.TopCenter)
                                .size(with(density) { size.width.toDp() }, with(density) { size.height.toDp() }),
                    )
                }
                Layout(
                    content = {
                        MobileGameControlsContent(
                            measurer,
                            settings,
                            controller,
                            isVisible,
                            isPortrait,
                            controllerId.leftPad,
                            padScope,
                            controllerId.rightPad,
                            true,
                            comboKeys,
                            turboKeys,
                            gameViewSize,
                            positions.value,
                            containerWidth,
                            containerHeight,
                            buttonSize,
                            comboBounds,
                            touchAreaSize,
                            isEditing.value,
                            positionsVersion,
                            turboBounds,
                        )()
                    },
                    modifier = Modifier.fillMaxSize().semantics(properties = MobileGameDesignInfoLambda(measurer)),
                    measurePolicy =
                        remember(isPortrait) {
                            // remember(isPortrait) rebuilds the policy and its constraint set only
                            // when the orientation flips.
                            ConstraintMeasurePolicy(remeasure, measurer, constraintSet(isPortrait), Optimizer.OPTIMIZATION_STANDARD)
                        },
                )
                // The fast-forward button exists only while the menu has it switched on.
                if (fastForwardEnabled.value) FastForwardButton(view, touchAreaSize)
                if (isEditing.value) {
                    // Done saves the moved offsets through stopEditing.
                    Button(onClick = ::stopEditing, modifier = Modifier.align(Alignment.TopCenter)) {
                        Text(stringResource(R.string.game_edit_done))
                    }
                }
                if (isEditingTouchControls.value) {
                    // Each setting a slider in 0..1 over the game; Done keeps them for the controller.
                    Column(Modifier.align(Alignment.TopCenter).background(Color(0xCC000000)).padding(16.dp)) {
                        Text(stringResource(R.string.game_touch_scale), color = Color.White)
                        // Each change replaces the map entry, which recomposes the controls with
                        // the new value. Nothing is stored until Done is pressed.
                        Slider(settings.scale, { touchSettings[controllerId] = settings.copy(scale = it) })
                        Text(stringResource(R.string.game_touch_margin_x), color = Color.White)
                        Slider(settings.marginX, { touchSettings[controllerId] = settings.copy(marginX = it) })
                        Text(stringResource(R.string.game_touch_margin_y), color = Color.White)
                        Slider(settings.marginY, { touchSettings[controllerId] = settings.copy(marginY = it) })
                        // Done stores whatever settings this composition read for the current
                        // controller.
                        Button(onClick = {
                            touchSettingsManager.storeSettings(controllerId, settings)
                            isEditingTouchControls.value = false
                        }) {
                            Text(stringResource(R.string.game_edit_done))
                        }
                    }
                }
            }
        }
    }

    /**
     * The fast-forward button, placed and dragged like the combo and turbo buttons from the top
     * left corner. While it is on, the game runs at the fast-forward speed.
     */
    @Composable
    private fun FastForwardButton(view: GLRetroView, touchAreaSize: Dp) {
        // The saved offset is the button's own position from the top-left corner. With no entry,
        // the button starts at 0, 0.
        val buttonData = positions.value.offsets.firstOrNull { it.id == FAST_FORWARD_ID }
        // The remembered position resets when the container size or positionsVersion changes, so a
        // reload or resize drops drags that were not saved.
        val buttonX = remember(containerWidth, positionsVersion.value) { mutableStateOf(buttonData?.offsetX ?: 0f) }
        val buttonY = remember(containerHeight, positionsVersion.value) { mutableStateOf(buttonData?.offsetY ?: 0f) }
        LaunchedEffect(buttonX.value, buttonY.value) {
            // The recorded rectangle is clamped into the container even when a drag pushes the box
            // past it. For example, with width 1000 and buttonSize 128, a buttonX of 950 records
            // left 872.
            val left = buttonX.value.coerceIn(0f, max(0f, containerWidth - buttonSize))
            val top = buttonY.value.coerceIn(0f, max(0f, containerHeight - buttonSize))
            fastForwardBounds[FAST_FORWARD_ID] = Rect(left, top, left + buttonSize, top + buttonSize)
        }
        val editing = isEditing.value
        Box(
            modifier =
                Modifier
                    .offset { IntOffset(buttonX.value.roundToInt(), buttonY.value.roundToInt()) }
                    .size(touchAreaSize)
                    .pointerInput(editing) {
                        // pointerInput is keyed on editing, so switching modes replaces the drag
                        // detector with the tap detector and back.
                        if (editing) {
                            detectDragGestures { change, dragAmount ->
                                change.consume()
                                buttonX.value += dragAmount.x
                                buttonY.value += dragAmount.y
                            }
                        } else {
                            detectTapGestures {
                                fastForwardOn.value = !fastForwardOn.value
                                // Each tap toggles the speed. With speedMultiplier 1 and
                                // fastForwardSpeed 3, taps alternate the view between 3 and 1.
                                view.frameSpeed = if (fastForwardOn.value) fastForwardSpeed else speedMultiplier
                            }
                        }
                    },
        ) {
            LemuroidCentralButtonOne(fastForwardOn, stringResource(R.string.game_fast_forward), listOf())
        }
    }

    private companion object {
        /**
         * Slots 0 through 3 each map to one file from stateFile.
         */
        const val STATE_SLOTS = 4
        const val FAST_FORWARD_ID = "fast_forward"
        /**
         * Measured in g, after tiltAxis has divided the reading by standard gravity.
         */
        const val TILT_DEAD_ZONE = 0.2f

        /** A tilt in m/s², as -1, 0 or 1 past the dead zone. */
        fun tiltStep(value: Float): Float = if (abs(tiltAxis(value)) < TILT_DEAD_ZONE) 0f else sign(value)

        /** A tilt in m/s², in g within -1..1. */
        fun tiltAxis(value: Float): Float = (value / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)

        /** The touch controller for the game's system. */
        fun controllerFor(systemId: String, isPortrait: Boolean): TouchControllerID =
            when (systemId) {
                "dos" -> TouchControllerID.DOS
                "ws", "wsc" -> if (isPortrait) TouchControllerID.WS_PORTRAIT else TouchControllerID.WS_LANDSCAPE
                "snes", "gba", "md", "nds", "3ds" -> TouchControllerID.NINTENDO_3DS
                "psx", "psp", "n64", "ps2" -> TouchControllerID.PS2
                else -> TouchControllerID.NES
            }

        /**
         * Portrait: the game on top, the pads and the side containers in the halves below it.
         * Landscape: the game above the bottom container, with a pad on either side of it.
         */
        fun constraintSet(isPortrait: Boolean) =
            ConstraintSet {
                // ConstraintLayout applies each reference to the child laid out with the same id
                // string.
                val gameView = createRefFor("gameView")
                val leftPad = createRefFor("leftPad")
                val rightPad = createRefFor("rightPad")
                val middle = createGuidelineFromStart(0.5f)
                // Sits 30% of the height above the bottom, so the landscape controls below it take
                // the bottom 30%.
                val controlsTop = createGuidelineFromBottom(0.3f)
                // The game container covers exactly the game view's box.
                constrain(createRefFor("gameContainer")) {
                    linkTo(gameView.start, gameView.top, gameView.end, gameView.bottom)
                    width = Dimension.fillToConstraints
                    height = Dimension.fillToConstraints
                }
                if (isPortrait) {
                    constrain(gameView) {
                        linkTo(parent.start, parent.end)
                        top.linkTo(parent.top)
                        width = Dimension.fillToConstraints
                        // Full width with height from the ratio: a width of 1080 gives a height of
                        // 810.
                        height = Dimension.ratio("4:3")
                    }
                    listOf(createRefFor("leftContainer"), leftPad).forEach {
                        constrain(it) {
                            // The left container and pad share the half below the game, from the
                            // start edge to the middle guideline.
                            linkTo(parent.start, gameView.bottom, middle, parent.bottom)
                            width = Dimension.fillToConstraints
                            height = Dimension.fillToConstraints
                        }
                    }
                    listOf(createRefFor("rightContainer"), rightPad).forEach {
                        constrain(it) {
                            linkTo(middle, gameView.bottom, parent.end, parent.bottom)
                            width = Dimension.fillToConstraints
                            height = Dimension.fillToConstraints
                        }
                    }
                } else {
                    constrain(gameView) {
                        // Landscape height fills the top 70% and the width follows the ratio: with
                        // a container 1000 high, the game is 700 high and about 933 wide.
                        linkTo(parent.start, parent.top, parent.end, controlsTop)
                        width = Dimension.ratio("4:3")
                        height = Dimension.fillToConstraints
                    }
                    constrain(createRefFor("bottomContainer")) {
                        linkTo(parent.start, controlsTop, parent.end, parent.bottom)
                        width = Dimension.fillToConstraints
                        height = Dimension.fillToConstraints
                    }
                    // Each pad fills the full height between the screen edge and the game's side,
                    // so the pads overlap the bottom container.
                    constrain(leftPad) {
                        linkTo(parent.start, parent.top, gameView.start, parent.bottom)
                        width = Dimension.fillToConstraints
                        height = Dimension.fillToConstraints
                    }
                    constrain(rightPad) {
                        linkTo(gameView.end, parent.top, parent.end, parent.bottom)
                        width = Dimension.fillToConstraints
                        height = Dimension.fillToConstraints
                    }
                }
            }
    }
}
