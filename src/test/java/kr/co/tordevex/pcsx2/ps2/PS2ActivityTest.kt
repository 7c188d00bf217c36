package kr.co.tordevex.pcsx2.ps2

import android.content.Context
import android.hardware.input.InputManager
import android.view.InputDevice
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aldaro.psp.MainActivity
import com.aldaro.psp.call
import java.io.File
import kr.co.tordevex.pcsx2.NativeApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.InputDeviceBuilder

@RunWith(AndroidJUnit4::class)
class PS2ActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The cheats folder is created up front so that the path handed to the launcher is an existing
     * directory, which the cheats test fills with a .pnach file.
     */
    private val cheats = File(context.filesDir, "cheats").apply { mkdirs() }
    /**
     * This is the text NativeApp.boot records, "boot <bios> <ps2Base> <game> <cheats>";
     * interpolating the File puts its path in the last field.
     */
    private val boot = "boot /bios /ps2 /game.iso $cheats"

    @Before
    fun resetCore() {
        // NativeApp outlives each test, so without this the calls, settings, serial and save slots
        // of one test would leak into the next.
        NativeApp.calls.clear()
        NativeApp.settings = emptyMap()
        NativeApp.runningGameSerial = null
        NativeApp.savedSlots.clear()
    }

    /** Opens the PS2 screen through the launcher's openPS2View, then its menu. */
    private fun launchAndOpenMenu(): ActivityScenario<PS2Activity> {
        val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val args = mapOf("biosFolder" to "/bios", "ps2BaseFolder" to "/ps2", "gameFile" to "/game.iso", "cheatsPath" to cheats.path)
        // The launcher must answer "success true" and start an activity; the intent it started is
        // then replayed to launch PS2Activity in a scenario.
        assertEquals("success true", launcher.call("openPS2View", args))
        return ActivityScenario.launch<PS2Activity>(shadowOf(launcher).nextStartedActivity).also { openMenu() }
    }

    private fun openMenu() = compose.onNodeWithText("Menu").performClick()

    /**
     * This calls the node's OnClick semantics action directly, unlike openMenu, which performs a
     * touch click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun storedKeys() = context.getSharedPreferences("ps2_config_prefs", Context.MODE_PRIVATE).all.keys

    @Test
    fun menuEditsAreSavedGloballyAndPerGameAppliedOnOkAndShownOnReopen() {
        // The serial is set before launch, so the per-game entry is saved as game_SLUS-20001.
        NativeApp.runningGameSerial = "SLUS-20001"
        launchAndOpenMenu()
        assertEquals(boot, NativeApp.calls.first())
        // The two clicks end on the 16:9 choice, which the expected config holds as RATIO_16_9.
        click("Auto 4:3/3:2")
        click("16:9")
        click("Widescreen Patches")
        click("Shade Boost")
        compose.onNodeWithContentDescription("Contrast").assertExists()
        compose.onNodeWithContentDescription("Saturation").assertExists()
        // Setting the Brightness slider to 150f must come out as the integer 150 in the config and
        // as "150" in the core settings.
        compose.onNodeWithContentDescription("Brightness").performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }
        click("OK")

        val expected = PS2Config(
            aspectRatio = AspectRatio.RATIO_16_9, enableWideScreenPatches = true, shadeBoost = true, shadeBoostBrightness = 150
        )
        // One OK stores the same config twice: under "global" and under "game_" plus the running
        // serial.
        assertEquals(setOf("global", "game_SLUS-20001"), storedKeys())
        assertEquals(expected, PS2Config.load(context, "SLUS-20001"))
        assertEquals(expected, PS2Config.load(context, null))
        // The core receives strings: the enum name for the aspect ratio and the decimal text for
        // numbers.
        assertEquals("RATIO_16_9", NativeApp.settings["aspectRatio"])
        assertEquals("150", NativeApp.settings["shadeBoostBrightness"])
        openMenu()
        compose.onNodeWithText("16:9").assertExists()
        compose.onNodeWithText("Brightness: 150").assertExists()
    }

    @Test
    fun cancelSavesNothingAndOkSavesPerGameOnlyUnderTheCoresSerial() {
        launchAndOpenMenu()
        click("Widescreen Patches")
        // After Cancel, nothing is stored and the toggle shows off when the menu is reopened, so
        // the edit is discarded rather than kept in the menu.
        click("Cancel")
        assertEquals(emptySet<String>(), storedKeys())
        openMenu()
        compose.onNodeWithText("Widescreen Patches").assertIsOff()
        click("OK")
        assertEquals(setOf("global"), storedKeys())
        openMenu()
        // The serial is changed while the menu is open, and OK then writes game_SLES-50002, so the
        // serial is read when OK is pressed, not at launch.
        NativeApp.runningGameSerial = "SLES-50002"
        click("OK")
        assertEquals(setOf("global", "game_SLES-50002"), storedKeys())
    }

    @Test
    fun resetRebootsWithSavedSettingsAndExitFinishesAfterShuttingTheCoreDown() {
        PS2Config.saveGlobal(context, PS2Config(eeCycleSkip = 2))
        val scenario = launchAndOpenMenu()
        // The global config saved before launch reaches the core on start, with eeCycleSkip 2 sent
        // as "2".
        assertEquals("2", NativeApp.settings["eeCycleSkip"])
        click("Reset")
        compose.waitForIdle()
        // applySettings calls are filtered out, so this pins only the order: Reset destroys the
        // surface and shuts the core down before booting again with the same arguments.
        assertEquals(
            listOf(boot, "onNativeSurfaceDestroyed", "shutdownAndWait", boot),
            NativeApp.calls.filter { it != "applySettings" }
        )
        openMenu()
        click("Exit")
        assertEquals(listOf("onNativeSurfaceDestroyed", "shutdownAndWait"), NativeApp.calls.takeLast(2))
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun cheatsViewListsTheFoldersCheatsAndSwitchesThemOnTheCore() {
        // Each bracketed section header is expected to appear as a cheat entry; "Max Money" has no
        // patch lines and is still listed.
        File(cheats, "SLUS-20001_1A2B3C4D.pnach").writeText("gametitle=Game\n[Infinite Health]\npatch=1,EE,0010,word,1\n[Max Money]\n")
        launchAndOpenMenu()
        click("Cheats")
        compose.onNodeWithText("Max Money").assertExists()
        click("Infinite Health")
        assertEquals("setCheatEnabled Infinite Health true", NativeApp.calls.last())
        click("Close")
        compose.onNodeWithText("Menu").assertExists()
    }

    @Test
    fun savedSlotTwoLoadsAndShowsAsTakenAndTheMenuNamesTheGamepad() {
        // Registers a gamepad device with id 7 and name "Pad" with Robolectric's input manager
        // shadow; the menu is expected to show it as "Connected: Pad".
        shadowOf(context.getSystemService(InputManager::class.java)).addInputDevice(
            InputDeviceBuilder.newBuilder().setId(7).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD).build())
        launchAndOpenMenu()
        compose.onNodeWithText("Connected: Pad").assertExists()
        click("Save States")
        compose.onNodeWithText("Slot 2: Empty").assertExists()
        // Index 1 is the second Save button, which the recorded "saveStateToSlot 2" shows to be
        // slot 2.
        compose.onAllNodesWithText("Save")[1].performClick()
        openMenu()
        click("Save States")
        // NativeApp reports the slot as taken because the saved pair (booted game, 2) is in
        // savedSlots.
        compose.onNodeWithText("Slot 2: Taken").assertExists()
        compose.onAllNodesWithText("Load")[1].performClick()
        assertEquals(listOf("saveStateToSlot 2", "loadStateFromSlot 2"), NativeApp.calls.takeLast(2))
    }

    @Test
    fun backShutsTheCoreDownOnceAndFinishes() {
        val scenario = launchAndOpenMenu()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // An exact list, so a second shutdown or surface-destroyed call after Back would fail the
        // test.
        assertEquals(listOf(boot, "onNativeSurfaceDestroyed", "shutdownAndWait"), NativeApp.calls.filter { it != "applySettings" })
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun configIsClampedAndLoadFallsBackFromGameToGlobalToDefaults() {
        // Worked clamps: upscale 12 becomes 8, nominalScalar 0 becomes 0.5, eeCycleRate -9 becomes
        // -3 and contrast -1 becomes 0.
        assertEquals(
            PS2Config(upscaleMultiplier = 8, nominalScalar = 0.5f, eeCycleRate = -3, shadeBoostContrast = 0),
            PS2Config(upscaleMultiplier = 12, nominalScalar = 0f, eeCycleRate = -9, shadeBoostContrast = -1).sanitized()
        )
        // With nothing stored for "X" or globally, load gives the defaults.
        assertEquals(PS2Config(), PS2Config.load(context, "X"))
        PS2Config.saveGlobal(context, PS2Config(eeCycleSkip = 2))
        assertEquals(2, PS2Config.load(context, "X").eeCycleSkip)
        PS2Config.savePerGame(context, "X", PS2Config(eeCycleSkip = 3))
        assertEquals(3, PS2Config.load(context, "X").eeCycleSkip)
        // An unparsable per-game entry makes load fall back to the global eeCycleSkip of 2 instead
        // of failing.
        context.getSharedPreferences("ps2_config_prefs", Context.MODE_PRIVATE).edit().putString("game_X", "{").commit()
        assertEquals(2, PS2Config.load(context, "X").eeCycleSkip)
    }
}
