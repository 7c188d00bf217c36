/*
 * Runs the game screen under Robolectric and Compose test rules. Its retroView records each
 * command the screen forwards in sent, as strings such as key, cheat, motion or mouse lines. Games
 * are first imported through the launcher's playGame, so the deep link must resolve to
 * GameActivity. Stored combo and turbo configs, menu results, sensor events and touch gestures are
 * then checked in several places: the recorded commands, files under the saves and states folders,
 * and button positions and sizes that must survive a restart. The menu is answered either with a
 * hand-built result intent or by running GameMenuActivity itself and passing its real result back.
 */
package com.pelreno.lemuroid.app.mobile.feature.game

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import androidx.core.content.IntentCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.R
import com.aldaro.psp.MainActivity
import com.aldaro.psp.call
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.Companion as Menu
import com.pelreno.lemuroid.app.shared.settings.ButtonPositionManager
import com.pelreno.lemuroid.app.shared.settings.ComboKeyConfig
import com.pelreno.lemuroid.app.shared.settings.TurboKeyConfig
import com.pelreno.touchinput.radial.ui.KeyMode
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import sellero.ComboKeyStore
import sellero.TurboKeyStorage

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class GameActivityTest {
    /**
     * An empty rule attaches to whichever Compose activity the test starts itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Passed as savesDirectory on every import, so SRAM written on pause lands here as the game
     * file name plus .srm.
     */
    private val saves = File(context.filesDir, "saves")

    /** Imports the game through the launcher's playGame and gives the deep link it starts. */
    private fun playGame(name: String, system: String, content: String = "rom", cheats: List<Map<String, Any>> = listOf(), more: Map<String, Any> = mapOf()): Intent {
        val file = File(context.filesDir, name).apply { writeText(content) }
        // A fresh launcher per import means its started-activity queue holds only this launch.
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val args = mapOf("filePath" to file.path, "systemId" to system, "savesDirectory" to saves.path, "cheats" to cheats)
        // more is added last, so its keys replace the defaults.
        assertEquals("success true", launcher.call("playGame", args + more))
        return shadowOf(launcher).nextStartedActivity
    }

    private fun start(intent: Intent): ActivityController<GameActivity> {
        // Checks the deep link resolves to GameActivity through the manifest before building the
        // activity with it.
        assertEquals(GameActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup()
    }

    /**
     * Presses the labelled button and advances the Compose clock by millis so timed repeats fire.
     * It then releases the button and lets the UI settle before sent is read.
     */
    private fun hold(text: String, millis: Long) {
        compose.onNodeWithText(text).performTouchInput { down(center) }
        compose.waitForIdle()
        compose.mainClock.advanceTimeBy(millis)
        compose.onNodeWithText(text).performTouchInput { up() }
        compose.waitForIdle()
    }

    /** Opens the menu, with Back unless [open] is given, answers it with [result] and gives the request it was sent. */
    private fun menu(activity: GameActivity, result: Intent, open: () -> Unit = { activity.onBackPressedDispatcher.onBackPressed() }): GameMenuActivity.GameMenuRequest {
        // open runs first so the menu launch is the next started-for-result intent.
        open()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(GameMenuActivity::class.java.name, started.component!!.className)
        // The result is delivered as if the menu had finished with OK. The returned request lets
        // callers check what the screen told the menu.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, result)
        compose.waitForIdle()
        return IntentCompat.getSerializableExtra(started, Menu.EXTRA_GAME_MENU_REQUEST, GameMenuActivity.GameMenuRequest::class.java)!!
    }

    @Test
    fun systemControlsCombosAndTurbosPressKeysAndPausingWritesSram() {
        // On is enabled by default, Off has no default, and Pick's default 1 selects its second
        // option, C4.
        val cheats = listOf(mapOf("title" to "On", "value" to "C1", "default" to true), mapOf("title" to "Off", "value" to "C2"),
            mapOf("title" to "Pick", "options" to listOf(mapOf("description" to "a", "value" to "C3"), mapOf("description" to "b", "value" to "C4")), "default" to 1))
        val intent = playGame("a.nes", "nes", cheats = cheats)
        val id = intent.data!!.lastPathSegment!!
        val (a, b, x, y, l1) = listOf(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1)
        ComboKeyStore.addConfig(context, id, ComboKeyConfig("c1", "All", listOf(a, b), KeyMode.Simultaneous, 0f, 0f))
        ComboKeyStore.addConfig(context, id, ComboKeyConfig("c2", "Seq", listOf(x, y), KeyMode.Sequence, 100f, 0f))
        // The key -1 is expected to press up and right together, as the Dia check below shows.
        ComboKeyStore.addConfig(context, id, ComboKeyConfig("c3", "Dia", listOf(-1), KeyMode.Simultaneous, 0f, 100f))
        // With a 100 ms interval, a 250 ms hold must yield at least two press-and-release pairs.
        TurboKeyStorage.addConfig(context, id, TurboKeyConfig("t1", "Trb", l1, 100L, 200f, 0f))
        val controller = start(intent)
        val view = controller.get().retroView!!
        compose.onNodeWithText("Select").assertExists()
        // Initial cheats are sent on start as index, enabled flag and code. sent is then cleared
        // so later checks see only new commands.
        assertEquals(listOf("cheat 0 true C1", "cheat 1 false C2", "cheat 2 true C4"), view.sent.toList())
        view.sent.clear()

        hold("All", 200)
        hold("Seq", 200)
        // The first number is the action, 0 down and 1 up, as in KeyEvent. Simultaneous sends all
        // presses, then all releases. Sequence presses and releases each key in turn.
        assertEquals(listOf("key 0 $a 0", "key 0 $b 0", "key 1 $a 0", "key 1 $b 0", "key 0 $x 0", "key 1 $x 0", "key 0 $y 0", "key 1 $y 0"), view.sent.toList())
        view.sent.clear()
        hold("Dia", 100)
        val (up, right) = listOf(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(listOf("key 0 $up 0", "key 0 $right 0", "key 1 $up 0", "key 1 $right 0"), view.sent.toList())
        view.sent.clear()
        hold("Trb", 250)
        val turbo = view.sent.toList()
        assertTrue(turbo.toString(), turbo.size >= 4)
        // Every press is directly followed by its release, however many repeats fit in the hold.
        assertEquals(List(turbo.size / 2) { listOf("key 0 $l1 0", "key 1 $l1 0") }.flatten(), turbo)

        // Pausing must write these two SRAM bytes to a.nes.srm under the saves folder.
        view.unserializeSRAM(byteArrayOf(7, 8))
        controller.pause()
        assertTrue(view.isPaused)
        assertArrayEquals(byteArrayOf(7, 8), File(saves, "a.nes.srm").readBytes())
    }

    @Test
    fun buttonsDraggedWhileEditingKeepTheirPlaceAtTheNextStart() {
        val intent = playGame("b.nes", "nes")
        val id = intent.data!!.lastPathSegment!!
        ComboKeyStore.addConfig(context, id, ComboKeyConfig("c1", "All", listOf(KeyEvent.KEYCODE_BUTTON_A), KeyMode.Simultaneous, 0f, 0f))
        val first = start(intent)
        // The bounds before editing are the base against which the saved offset is checked after
        // restart.
        val before = compose.onNodeWithText("All").getBoundsInRoot()
        // A result with adjust button positions puts the screen in drag mode.
        menu(first.get(), Intent().putExtra(Menu.RESULT_ADJUST_BUTTON_POSITIONS, true))
        // The drag totals 100 px right and 50 px down; the saved offset is only required to exceed
        // 50 and 20.
        compose.onNodeWithText("All").performTouchInput {
            down(center)
            moveBy(Offset(60f, 0f))
            moveBy(Offset(40f, 50f))
            up()
        }
        compose.onNodeWithText(context.getString(R.string.game_edit_done)).performClick()
        val saved = ButtonPositionManager.loadPositions(context, id).offsets.single()
        assertEquals("c1", saved.id)
        assertTrue(saved.offsetX > 50f && saved.offsetY > 20f)
        // Dragging in edit mode must not press the combo's key.
        assertTrue(first.get().retroView!!.sent.isEmpty())
        // The first screen is torn down so only the second one shows the buttons.
        first.pause().stop().destroy()

        start(intent)
        val after = compose.onNodeWithText("All").getBoundsInRoot()
        // Offsets are stored in pixels while bounds are in dp, so they are converted with the
        // screen density and compared within 1 dp.
        with(Density(context)) {
            assertEquals((before.left + saved.offsetX.toDp()).value, after.left.value, 1f)
            assertEquals((before.top + saved.offsetY.toDp()).value, after.top.value, 1f)
        }
    }

    @Test
    fun menuChoicesReachTheViewAndQuitEndsTheScreen() {
        // A playlist of two cue files gives two disks; the psx pad shows R1.
        val activity = start(playGame("c.m3u", "psx", "one.cue\ntwo.cue\n")).get()
        val view = activity.retroView!!
        compose.onNodeWithText("R1").assertExists()

        // Reset, audio off and a disk change are answered together. Only reset is sent as a line,
        // while audio is a flag on the view.
        val first = menu(activity, Intent().putExtra(Menu.RESULT_RESET, true).putExtra(Menu.RESULT_ENABLE_AUDIO, false).putExtra(Menu.RESULT_CHANGE_DISK, 1))
        // The first request reports 2 disks, disk 0 and audio on. The second reports disk 1, which
        // shows the change was kept.
        assertEquals(listOf(2, 0, 1), listOf(first.numDisks(), first.currentDisk(), if (first.audioEnabled()) 1 else 0))
        assertEquals(listOf("reset"), view.sent.toList())
        assertFalse(view.audioEnabled)

        val second = menu(activity, Intent().putExtra(Menu.RESULT_QUIT, true))
        assertEquals(1, second.currentDisk())
        assertTrue(activity.isFinishing)
    }

    /** Opens the menu with Back, goes through its screens with [steps] and hands its result to the game screen. */
    private fun throughMenu(activity: GameActivity, steps: () -> Unit) {
        // Unlike menu, this runs the real GameMenuActivity with the intent the screen sent. steps
        // click through it, and its actual result code and data are passed back.
        activity.onBackPressedDispatcher.onBackPressed()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        ActivityScenario.launchActivityForResult<GameMenuActivity>(started).use { menu ->
            steps()
            compose.waitForIdle()
            shadowOf(activity).receiveResult(started, menu.result.resultCode, menu.result.resultData)
        }
        compose.waitForIdle()
    }

    /**
     * Matches only clickable nodes, skipping plain labels with the same text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /** Opens the menu's [item] dialog and picks its option at [index]. */
    private fun pick(activity: GameActivity, item: String, index: Int) =
        throughMenu(activity) { click(item); compose.onAllNodes(isSelectable())[index].performClick() }

    @Test
    fun theFastForwardButtonRunsTheGameAtItsSpeedWhileOn() {
        val activity = start(playGame("f.nes", "nes")).get()
        val view = activity.retroView!!
        // Index 1 is 2x in the speed list and 3x in the fast-forward list. Enabling fast-forward
        // also asks for button adjusting, so Done ends that mode.
        pick(activity, "Speed", 1)
        pick(activity, "Show fast-forward", 1)
        compose.onNodeWithText(context.getString(R.string.game_edit_done)).performClick()
        // Each tap toggles fast-forward and reads frameSpeed: 3 when on, and back to the chosen 2
        // when off.
        val fast = { compose.onNodeWithText("Fast").performTouchInput { click() }; compose.waitForIdle(); view.frameSpeed }
        assertEquals(listOf(3, 2, 3), listOf(fast(), fast(), fast()))
        throughMenu(activity) { click("Hide fast-forward") }
        compose.onNodeWithText("Fast").assertDoesNotExist()
        // Hiding the button while fast-forward was on goes back to normal speed 2.
        assertEquals(2, view.frameSpeed)
    }

    @Test
    fun tiltDrivesTheDpadOrTheLeftStickUntilOffOrPaused() {
        val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // The accelerometer is registered before the screen starts so the screen can find it.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also(sensors::addSensor)
        val controller = start(playGame("g.nes", "nes"))
        val view = controller.get().retroView!!
        // Tilted right by half of g, the right edge down.
        val tilt = { sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(-SensorManager.GRAVITY_EARTH / 2, 0f, 8f)).build()) }
        // The D-pad option sends motion 0 at the full value 1.0, while the stick option sends
        // motion 1 with 0.5, half of g as tilted.
        listOf(1 to "motion 0 1.0 0.0 0", 2 to "motion 1 0.5 0.0 0").forEach { (option, motion) ->
            pick(controller.get(), "Tilt", option)
            tilt()
            assertEquals(motion, view.sent.last())
        }
        // Paused, a tilt sends nothing; resumed, one tilt is sent; Off then sends one centred line
        // and later tilts send nothing.
        val count = view.sent.size
        controller.pause()
        tilt()
        controller.resume()
        tilt()
        pick(controller.get(), "Tilt", 0)
        tilt()
        // Resumed, it listens again; Off only centres the stick.
        assertEquals(listOf("motion 1 0.5 0.0 0", "motion 1 0.0 0.0 0"), view.sent.drop(count))
    }

    @Test
    fun touchControlsScaledInTheirEditorKeepTheirSizeAtTheNextStart() {
        val intent = playGame("h.nes", "nes")
        val first = start(intent)
        val before = compose.onNodeWithText("Select").getBoundsInRoot()
        throughMenu(first.get()) { click("Edit touch controls") }
        // The first slider is set to its maximum, which must make the controls taller.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(1f) }
        compose.onNodeWithText(context.getString(R.string.game_edit_done)).performClick()
        val after = compose.onNodeWithText("Select").getBoundsInRoot()
        assertTrue(after.height > before.height)
        first.pause().stop().destroy()
        start(intent)
        // The scaled bounds must come back exactly at the next start.
        assertEquals(after, compose.onNodeWithText("Select").getBoundsInRoot())
    }

    @Test
    fun menuScreensSaveAndLoadStatesSwitchCheatsRunNetplayAndSetOptions() {
        val states = File(context.filesDir, "st")
        // A cheat file holding one disabled cheat; cheatsPath makes the screen load it.
        val cheatFile = File(context.filesDir, "e.cht").apply { writeText("cheats = 1\ncheat0_desc = \"Lives\"\ncheat0_code = \"C9\"\ncheat0_enable = false\n") }
        val activity = start(playGame("e.nes", "nes", more = mapOf("statesDirectory" to states.path, "cheatsPath" to cheatFile.path))).get()
        val view = activity.retroView!!
        assertEquals(listOf("cheat 0 false C9"), view.sent.toList())

        view.unserializeSRAM(byteArrayOf(1, 2))
        // Slot 2 writes e.nes.state1, so the file suffix is one below the slot number shown.
        throughMenu(activity) { click("Save"); click("Slot 2") }
        assertTrue(File(states, "e.nes.state1").isFile)
        // The SRAM is changed so that loading slot 2 must restore bytes 1 and 2; slot 1 has no
        // file and is disabled.
        view.unserializeSRAM(byteArrayOf(3))
        throughMenu(activity) {
            click("Load")
            compose.onNode(hasText("Slot 1") and hasClickAction()).assertIsNotEnabled()
            click("Slot 2")
        }
        assertArrayEquals(byteArrayOf(1, 2), view.serializeSRAM(true))

        // Tapping the cheat in the menu turns it on, which is sent as cheat 0 true C9.
        throughMenu(activity) { click("Cheats"); click("Lives") }
        assertEquals("cheat 0 true C9", view.sent.last())

        // Start turns netplay on. While it is active, the menu shows Netplay active and Stop turns
        // it off.
        throughMenu(activity) { click("Netplay"); click("Start") }
        assertTrue(view.netplayStatus.value.enabled)
        throughMenu(activity) {
            click("Netplay")
            compose.onNodeWithText("Netplay active").assertExists()
            click("Stop")
        }
        assertFalse(view.netplayStatus.value.enabled)

        // A core option result is sent as a variable line with the key and chosen value.
        menu(activity, Intent().putExtra(Menu.RESULT_CORE_OPTION, GameMenuActivity.CoreOption("k", "K", listOf("a", "b"), "b")))
        assertEquals("variable k=b", view.sent.last())
    }

    @Test
    fun dosAndWonderSwanGamesOpenWithTheirPadsAndTheDosPadSendsMouseButtons() {
        // The WonderSwan pad shows Y, and that screen is torn down before the DOS game starts.
        val ws = start(playGame("w.ws", "ws"))
        compose.onNodeWithText("Y").assertExists()
        ws.pause().stop().destroy()
        val activity = start(playGame("d.exe", "dos", more = mapOf("systemDirectory" to "/bios"))).get()
        val view = activity.retroView!!
        // systemDirectory from the playGame arguments reaches the view.
        assertEquals("/bios", view.systemDirectory)
        // The left button's whole height takes the touch, well below its label.
        compose.onNodeWithText("Left").performTouchInput { click(center + Offset(0f, 40.dp.toPx())) }
        compose.onNodeWithText("Full").performClick()
        compose.onNodeWithText("Side +").performClick()
        compose.onNodeWithText("Side -").performClick()
        // Four taps give three pairs, each a press with 0 and a release with 1 of the same code.
        assertEquals(listOf("mouse 0 1 0", "mouse 1 1 0", "mouse 0 16 0", "mouse 1 16 0", "mouse 0 8 0", "mouse 1 8 0"), view.sent.toList())

        // The overlay's button sits in the top right corner of the game.
        menu(activity, Intent().putExtra(Menu.RESULT_QUIT, true)) {
            compose.onRoot().performTouchInput { click(Offset(width - 40.dp.toPx(), 40.dp.toPx())) }
        }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun anIdOutsideTheLibraryEndsWithAMessage() {
        // Id 999 is not in the library, so the screen finishes at once and shows the not-found
        // toast.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("lemuroid://${context.packageName}/play-game/id/999"))
        assertTrue(start(intent).get().isFinishing)
        assertEquals(context.getString(R.string.game_not_found), ShadowToast.getTextOfLatestToast())
    }
}
