package kr.co.tordevex.pcsx2.ps2

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kr.co.tordevex.pcsx2.NativeApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PS2ActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun resetCore() {
        NativeApp.calls.clear()
        NativeApp.settings = emptyMap()
        NativeApp.runningGameSerial = null
    }

    private fun launchAndOpenMenu(): ActivityScenario<PS2Activity> = ActivityScenario.launch<PS2Activity>(
        Intent(context, PS2Activity::class.java).putExtra("biosFolder", "/bios").putExtra("ps2BaseFolder", "/ps2")
            .putExtra("gameFile", "/game.iso").putExtra("cheatsPath", "/cheats")
    ).also { openMenu() }

    private fun openMenu() = compose.onNodeWithText("Menu").performClick()

    private fun click(text: String) = compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    private fun storedKeys() = context.getSharedPreferences("ps2_config_prefs", Context.MODE_PRIVATE).all.keys

    @Test
    fun menuEditsAreSavedGloballyAndPerGameAppliedOnOkAndShownOnReopen() {
        NativeApp.runningGameSerial = "SLUS-20001"
        launchAndOpenMenu()
        assertEquals("boot /bios /ps2 /game.iso /cheats", NativeApp.calls.first())
        click("Auto 4:3/3:2")
        click("16:9")
        click("Widescreen Patches")
        click("Shade Boost")
        compose.onNodeWithContentDescription("Contrast").assertExists()
        compose.onNodeWithContentDescription("Saturation").assertExists()
        compose.onNodeWithContentDescription("Brightness").performSemanticsAction(SemanticsActions.SetProgress) { it(150f) }
        click("OK")

        val expected = PS2Config(
            aspectRatio = AspectRatio.RATIO_16_9, enableWideScreenPatches = true, shadeBoost = true, shadeBoostBrightness = 150
        )
        assertEquals(setOf("global", "game_SLUS-20001"), storedKeys())
        assertEquals(expected, PS2Config.load(context, "SLUS-20001"))
        assertEquals(expected, PS2Config.load(context, null))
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
        click("Cancel")
        assertEquals(emptySet<String>(), storedKeys())
        openMenu()
        compose.onNodeWithText("Widescreen Patches").assertIsOff()
        click("OK")
        assertEquals(setOf("global"), storedKeys())
        openMenu()
        NativeApp.runningGameSerial = "SLES-50002"
        click("OK")
        assertEquals(setOf("global", "game_SLES-50002"), storedKeys())
    }

    @Test
    fun resetRebootsWithSavedSettingsAndExitFinishesAfterShuttingTheCoreDown() {
        PS2Config.saveGlobal(context, PS2Config(eeCycleSkip = 2))
        val scenario = launchAndOpenMenu()
        assertEquals("2", NativeApp.settings["eeCycleSkip"])
        click("Reset")
        compose.waitForIdle()
        val boot = "boot /bios /ps2 /game.iso /cheats"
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
    fun configIsClampedAndLoadFallsBackFromGameToGlobalToDefaults() {
        assertEquals(
            PS2Config(upscaleMultiplier = 8, nominalScalar = 0.5f, eeCycleRate = -3, shadeBoostContrast = 0),
            PS2Config(upscaleMultiplier = 12, nominalScalar = 0f, eeCycleRate = -9, shadeBoostContrast = -1).sanitized()
        )
        assertEquals(PS2Config(), PS2Config.load(context, "X"))
        PS2Config.saveGlobal(context, PS2Config(eeCycleSkip = 2))
        assertEquals(2, PS2Config.load(context, "X").eeCycleSkip)
        PS2Config.savePerGame(context, "X", PS2Config(eeCycleSkip = 3))
        assertEquals(3, PS2Config.load(context, "X").eeCycleSkip)
        context.getSharedPreferences("ps2_config_prefs", Context.MODE_PRIVATE).edit().putString("game_X", "{").commit()
        assertEquals(2, PS2Config.load(context, "X").eeCycleSkip)
    }
}
