/*
 * Launches the game menu on its own with a serialized GameMenuRequest and checks what it shows and
 * returns. It checks which items it lists, what each dialog offers and preselects, and the exact
 * extras it finishes with. It also checks the combo and turbo keys it stores for the request's
 * game id. Most cases read the scenario's result, which is only there once the menu has finished,
 * so they end with a click that closes it.
 */
package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.Companion as Menu
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.CoreConfig
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.CoreOption
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.GameMenuRequest
import netplay.NetplayState
import netplay.NetplaySupport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sellero.ComboKeyStore
import sellero.TurboKeyStorage
import tilt.TiltConfiguration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class GameMenuActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A two-value core option, used as normal or advanced options by the cases.
     */
    private val option = CoreOption("key", "Name", listOf("a", "b"), "a")

    private fun launch(request: GameMenuRequest): ActivityScenario<GameMenuActivity> =
        ActivityScenario.launchActivityForResult(
            Intent(context, GameMenuActivity::class.java).putExtra(Menu.EXTRA_GAME_MENU_REQUEST, request),
        )

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun radios() = compose.onAllNodes(isSelectable())

    /**
     * Result extras must match exactly, with no missing or extra keys and each value compared by
     * equals; a null bundle counts as empty, as Close expects.
     */
    private fun assertResult(scenario: ActivityScenario<GameMenuActivity>, expected: Map<String, Any>) {
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        val extras = scenario.result.resultData.extras
        assertEquals(expected.keys, extras?.keySet() ?: emptySet<String>())
        expected.forEach { (key, value) -> assertEquals(key, value, extras!!.get(key)) }
    }

    @Test
    fun itemsFollowTheRequest() {
        // Items shown for every request, whatever its flags.
        val always = listOf("Close", "Combo keys", "Delete combo keys", "Turbo keys", "Delete turbo keys", "Quit", "Reset",
            "Toggle audio", "Edit touch controls", "Screen orientation", "Adjust button positions", "Toggle analog D-pad")
        val cases = listOf(
            GameMenuRequest("1", NetplayState(false), CoreConfig(NetplaySupport.SUPPORTED, true), showSpeedOptions = true,
                numDisks = 3, tiltConfigurations = listOf(TiltConfiguration.DPad), hasGamepadSettings = true,
                coreOptions = listOf(option)) to
                listOf("Save", "Load", "Cheats", "Netplay", "Gamepad settings", "Speed", "Change disk", "Show fast-forward",
                    "Show touch controls", "Options", "Tilt"),
            GameMenuRequest("1", NetplayState(true), CoreConfig(NetplaySupport.SUPPORTED), showSpeedOptions = true,
                advancedCoreOptions = listOf(option)) to listOf("Netplay", "Options"),
            GameMenuRequest("1") to listOf("Cheats"),
        )
        // optional is the first case's list, which turns every optional item on. Each case must
        // show the always items plus its own, and none of the other optional ones. So the second
        // case, with netplay running, hides Speed despite showSpeedOptions.
        val optional = cases[0].second
        cases.forEach { (request, shown) ->
            launch(request).use {
                (always + shown).forEach { compose.onNodeWithText(it).assertExists() }
                (optional - shown.toSet()).forEach { compose.onNodeWithText(it).assertDoesNotExist() }
            }
        }
    }

    @Test
    fun dialogsShowTheirOptionsAndReturnTheChoice() {
        // checked is the index of the preselected option, -1 when none; pick is the index clicked.
        data class Case(val request: GameMenuRequest, val item: String, val options: List<String>, val checked: Int,
            val pick: Int, val result: Map<String, Any>)
        // Worked example: multiplier 3 preselects 3x at index 2, and picking index 3 returns 4.
        // Disks count from zero, so current disk 1 preselects Disk 2. Fast-forward also returns
        // adjust button positions.
        val cases = listOf(
            Case(GameMenuRequest("1", showSpeedOptions = true, currentSpeedMultiplier = 3), "Speed",
                listOf("1x", "2x", "3x", "4x"), 2, 3, mapOf(Menu.RESULT_SPEED_MULTIPLIER to 4)),
            Case(GameMenuRequest("1", numDisks = 3, currentDisk = 1), "Change disk",
                listOf("Disk 1", "Disk 2", "Disk 3"), 1, 2, mapOf(Menu.RESULT_CHANGE_DISK to 2)),
            Case(GameMenuRequest("1", currentScreenOrientation = 1), "Screen orientation",
                listOf("Landscape", "Portrait", "Auto"), 1, 2, mapOf(Menu.RESULT_GAME_SCREEN_ORIENTATION to 2)),
            // An unlisted fast-forward speed checks the first option.
            Case(GameMenuRequest("1", showSpeedOptions = true, currentFastForwardSpeed = 9), "Show fast-forward",
                listOf("2x", "3x", "4x", "5x"), 0, 1,
                mapOf(Menu.RESULT_SHOW_FAST_FORWARD_BUTTON to true, Menu.RESULT_FAST_FORWARD_BUTTON_SPEED to 3,
                    Menu.RESULT_ADJUST_BUTTON_POSITIONS to true)),
            // An unlisted tilt configuration checks nothing.
            Case(GameMenuRequest("1", tiltConfigurations = listOf(TiltConfiguration.DPad, TiltConfiguration.Analog),
                currentTiltConfiguration = TiltConfiguration.Disabled), "Tilt",
                listOf("D-pad", "Analog stick"), -1, 1, mapOf(Menu.RESULT_CHANGE_TILT_CONFIG to TiltConfiguration.Analog)),
        )
        cases.forEach { case ->
            launch(case.request).use { scenario ->
                click(case.item)
                case.options.forEach { compose.onNodeWithText(it).assertExists() }
                // Reads each selectable node's Selected flag to find the checked option.
                val selected = radios().fetchSemanticsNodes().map { it.config[SemanticsProperties.Selected] }
                // The item name is the failure message, so a failing case can be told apart.
                assertEquals(case.item, case.options.size, selected.size)
                assertEquals(case.item, case.checked, selected.indexOf(true))
                // Picking an option finishes the menu, which makes its result readable.
                radios()[case.pick].performClick()
                compose.waitForIdle()
                assertResult(scenario, case.result)
            }
        }
    }

    @Test
    fun itemsReturnTheirResult() {
        // Toggles return the opposite of the request's value, for example audioEnabled true gives
        // false for audio. Close finishes with OK and no extras. Touch controls only show Hide
        // when gamepad settings exist and showing is forced.
        val cases = listOf(
            GameMenuRequest("1") to ("Close" to mapOf()),
            GameMenuRequest("1") to ("Quit" to mapOf(Menu.RESULT_QUIT to true)),
            GameMenuRequest("1") to ("Reset" to mapOf(Menu.RESULT_RESET to true)),
            GameMenuRequest("1", audioEnabled = true) to ("Toggle audio" to mapOf(Menu.RESULT_ENABLE_AUDIO to false)),
            GameMenuRequest("1") to ("Edit touch controls" to mapOf(Menu.RESULT_EDIT_TOUCH_CONTROLS to true)),
            GameMenuRequest("1") to ("Adjust button positions" to mapOf(Menu.RESULT_ADJUST_BUTTON_POSITIONS to true)),
            GameMenuRequest("1", showSpeedOptions = true, fastForwardEnabled = true) to
                ("Hide fast-forward" to mapOf(Menu.RESULT_SHOW_FAST_FORWARD_BUTTON to false)),
            GameMenuRequest("1", useAnalogDpad = false) to ("Toggle analog D-pad" to mapOf(Menu.RESULT_USE_ANALOG_DPAD to true)),
            GameMenuRequest("1", hasGamepadSettings = true, forceShowTouchControls = true) to
                ("Hide touch controls" to mapOf(Menu.RESULT_FORCE_SHOW_TOUCH_CONTROLS to false)),
        )
        cases.forEach { (request, itemAndResult) ->
            launch(request).use { scenario ->
                click(itemAndResult.first)
                compose.waitForIdle()
                assertResult(scenario, itemAndResult.second)
            }
        }
    }

    @Test
    fun comboAndTurboKeysAreAddedAndDeletedForTheGame() {
        // Configs are stored under the request's game id, here game.
        launch(GameMenuRequest("game")).use {
            click("Combo keys")
            val name = compose.onNode(hasSetTextAction())
            // A name without keys must not add a combo, and keys without a name must not either;
            // only both together do.
            name.performTextInput("Hadouken")
            click("Add combo")
            name.performTextClearance()
            // ↗ is stored as -1, and the pad's A label as KEYCODE_BUTTON_B.
            click("↗")
            click("A")
            click("Add combo")
            assertEquals(emptyList<Any>(), ComboKeyStore.loadConfigs(context, "game"))
            name.performTextInput("Hadouken")
            click("Add combo")
            val combo = ComboKeyStore.loadConfigs(context, "game").single()
            assertEquals(listOf(-1, KeyEvent.KEYCODE_BUTTON_B), combo.keys)

            // The A label again gives BUTTON_B, and the new turbo key must sit at the combo's x
            // and y.
            click("Turbo keys")
            click("A")
            compose.onNodeWithText("Turbo key name").performTextInput("Fire")
            // The field is cleared first so 50 replaces its current text instead of being
            // appended.
            compose.onNodeWithText("Interval (ms)").performTextClearance()
            compose.onNodeWithText("Interval (ms)").performTextInput("50")
            click("Add turbo key")
            val turbo = TurboKeyStorage.loadConfigs(context, "game").single()
            assertEquals(listOf("Fire", KeyEvent.KEYCODE_BUTTON_B, 50L, combo.x, combo.y),
                listOf(turbo.name, turbo.keyCode, turbo.frequency, turbo.x, turbo.y))

            click("Delete combo keys")
            // onNode needs exactly one clickable node on the delete screen, and clicking it
            // removes the combo.
            compose.onNode(hasClickAction()).performClick()
            assertEquals(emptyList<Any>(), ComboKeyStore.loadConfigs(context, "game"))
            // Back leaves the combo delete screen before the turbo one is opened.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            click("Delete turbo keys")
            // Here the delete control is found by its content description, Delete.
            compose.onNode(hasContentDescription("Delete") and hasClickAction()).performClick()
            assertEquals(emptyList<Any>(), TurboKeyStorage.loadConfigs(context, "game"))
        }
    }
}
