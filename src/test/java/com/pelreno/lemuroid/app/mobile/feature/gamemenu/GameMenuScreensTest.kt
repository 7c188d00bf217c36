/*
 * Drives the game menu activity through Compose UI tests under Robolectric, one test per menu
 * screen: cheats, netplay, core options and gamepad settings. Each test builds a GameMenuRequest
 * and launches the activity for a result, with the request as an intent extra. It opens a screen
 * by clicking its item, acts on that screen, then reads the result extras. The helpers must run in
 * that order: open before click or pick, and result last, because result waits for the UI to
 * settle before reading the finished activity's result.
 */
package com.pelreno.lemuroid.app.mobile.feature.gamemenu

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.input.InputManager
import android.os.Bundle
import android.view.InputDevice
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cheats.Cheat
import cheats.CheatOption
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.Companion as Menu
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.CoreConfig
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.CoreOption
import com.pelreno.lemuroid.app.mobile.feature.gamemenu.GameMenuActivity.GameMenuRequest
import netplay.NetplayConfig
import netplay.NetplayMode
import netplay.NetplayState
import netplay.NetplaySupport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.InputDeviceBuilder

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1600dp")
class GameMenuScreensTest {
    /**
     * An empty rule owns no activity of its own; it finds the Compose content of whatever the
     * ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    /** Opens the menu and the screen of the given item. */
    private fun open(request: GameMenuRequest, item: String): ActivityScenario<GameMenuActivity> =
        ActivityScenario.launchActivityForResult<GameMenuActivity>(
            Intent(context, GameMenuActivity::class.java).putExtra(Menu.EXTRA_GAME_MENU_REQUEST, request),
        ).also { click(item) }

    /**
     * Requiring a click action keeps the match off non-clickable nodes that show the same text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    private fun result(scenario: ActivityScenario<GameMenuActivity>): Bundle {
        // Waiting for idle lets the click that closes the menu finish and set the result before it
        // is read; the extras are asserted non-null, so a result without data fails here.
        compose.waitForIdle()
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        return scenario.result.resultData.extras!!
    }

    /** Checks which radio of the open dialog is on, then picks one. */
    private fun pick(checked: Int, index: Int) {
        val radios = compose.onAllNodes(isSelectable())
        // indexOf(true) gives the position of the first selected radio, or -1 when none is
        // selected, so a checked value of -1 asserts that nothing is selected yet.
        assertEquals(checked, radios.fetchSemanticsNodes().map { it.config[SemanticsProperties.Selected] }.indexOf(true))
        radios[index].performClick()
    }

    @Test
    fun aMultiOptionCheatReturnsTheListWithTheOptionPicked() {
        val single = Cheat("Lives", "AAAA", false, listOf(), -1, false, "")
        // The multi cheat starts at option 0, so pick(0, 1) first expects "One" selected and then
        // chooses "Two"; the result keeps the list order and leaves the single cheat unchanged.
        val multi = Cheat("Level", "", false, listOf(CheatOption("One", "1"), CheatOption("Two", "2")), 0, false, "")
        val request = GameMenuRequest("1", cheats = listOf(single, multi))
        open(request, "Cheats").use {
            click("Level")
            pick(0, 1)
            assertEquals(listOf(single, multi.copy(defaultIndex = 1)), result(it).getSerializable(Menu.RESULT_CHEATS))
        }
    }

    @Test
    fun netplayShowsStatusAndRoomAndStartsTheConfigGiven() {
        val request = GameMenuRequest("1", NetplayState(true), CoreConfig(NetplaySupport.SUPPORTED),
            netplayConfig = NetplayConfig(host = "http://lobby"), netplayRoomId = 7)
        open(request, "Netplay").use {
            compose.onNodeWithText("Netplay active").assertExists()
            compose.onNodeWithText("Room 7").assertExists()
            click("Lobby room")
            compose.onNodeWithText("Room").performTextInput("42")
            click("Start")
            // Choosing the lobby room mode and typing 42 gives a config in REMOTE_LOBBY mode with
            // roomId 42 that still carries the host given in the request.
            assertEquals(NetplayConfig(NetplayMode.REMOTE_LOBBY, host = "http://lobby", roomId = 42),
                result(it).getSerializable(Menu.RESULT_NETPLAY_CONFIG))
        }
    }

    @Test
    fun optionsShowCoreAndAdvancedOptionsAndReturnTheNewValue() {
        val advanced = CoreOption("blend", "Blend", listOf("x", "y", "z"), "z")
        val request = GameMenuRequest("1", coreOptions = listOf(CoreOption("audio", "Audio", listOf("on", "off"), "on")),
            advancedCoreOptions = listOf(advanced))
        open(request, "Options").use {
            compose.onNodeWithText("Audio").assertExists()
            compose.onNodeWithText("Advanced options").assertExists()
            click("Blend")
            // The advanced option's current value "z" is the third of x, y, z, so radio 2 must be
            // on; clicking radio 0 returns that option with value "x".
            pick(2, 0)
            assertEquals(advanced.copy(value = "x"), result(it).getSerializable(Menu.RESULT_CORE_OPTION))
        }
    }

    @Test
    fun gamepadSettingsListTheConnectedGamepadsOnly() {
        // Two devices are registered: a gamepad with controller number 1 and a keyboard-only
        // device; only the gamepad may appear, labelled with its player number.
        val inputManager = shadowOf(context.getSystemService(InputManager::class.java))
        inputManager.addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Pad").setControllerNumber(1)
            .setSources(InputDevice.SOURCE_GAMEPAD).build())
        inputManager.addInputDevice(InputDeviceBuilder.newBuilder().setId(8).setName("Keys")
            .setSources(InputDevice.SOURCE_KEYBOARD).build())
        open(GameMenuRequest("1", hasGamepadSettings = true), "Gamepad settings").use {
            compose.onNodeWithText("Pad").assertExists()
            compose.onNodeWithText("Player 1").assertExists()
            compose.onNodeWithText("Keys").assertDoesNotExist()
        }
    }
}
