/*
 * Tests the touch controllers in Compose under Robolectric by recording every input the pads send
 * through a PadKitScope. show lays out the left and right pads as equal halves, and adds the DOS
 * menu overlay for the DOS controller. It reads the controller from a State, so one test can
 * switch controllers without resetting the content. Tests tap labels or positions and compare the
 * recorded (id, pressed, direction) triples with press-then-release pairs.
 */
package com.pelreno.touchinput.radial

import android.view.KeyEvent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.pelreno.touchinput.radial.controls.LemuroidControlAnalog
import com.pelreno.touchinput.radial.controls.LemuroidControlCross
import com.pelreno.touchinput.radial.layouts.DOSMenuOverlay
import com.pelreno.touchinput.radial.settings.TouchControllerID
import com.pelreno.touchinput.radial.settings.TouchControllerSettingsManager
import gg.padkit.PadKitScope
import gg.padkit.ids.Id
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TouchControllerTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Every callback from the pads appends its id, pressed flag and direction here, in order.
     */
    private val events = mutableListOf<Triple<Id, Boolean, Offset>>()
    private val scope = PadKitScope { id, pressed, direction -> events += Triple(id, pressed, direction) }
    private val settings = TouchControllerSettingsManager.Settings()

    /** Shows the controller as the game screen does: both pads in the scope, DOS with its menu overlay. */
    private fun show(controller: TouchControllerID) = show(mutableStateOf(controller))

    private fun show(controller: androidx.compose.runtime.State<TouchControllerID>) =
        compose.setContent {
            Box {
                Row {
                    controller.value.leftPad(scope, Modifier.weight(1f).testTag("left"), settings)
                    controller.value.rightPad(scope, Modifier.weight(1f).testTag("right"), settings)
                }
                if (controller.value == TouchControllerID.DOS) scope.DOSMenuOverlay(Modifier.testTag("menu"), settings)
            }
        }

    /**
     * A button tap is expected as a press and a release, both with a zero direction.
     */
    private fun pressed(id: Id) = listOf(Triple(id, true, Offset.Zero), Triple(id, false, Offset.Zero))

    @Test
    fun dosModeButtonSwitchesBothSidesToFullAndBack() {
        show(TouchControllerID.DOS)
        listOf("Esc", "Enter", "Full", "Left", "Mid", "Right").forEach { compose.onNodeWithText(it).assertExists() }

        compose.onNodeWithText("Full").performClick()
        listOf("Lite", "F1", "F12", "Num", "Side +", "Side -", "Left", "Mid", "Right").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        // Full swaps Enter out for function keys and mouse side buttons.
        compose.onNodeWithText("Enter").assertDoesNotExist()

        compose.onNodeWithText("Lite").performClick()
        compose.onNodeWithText("Enter").assertExists()
        compose.onNodeWithText("F1").assertDoesNotExist()
        // Switching layouts in either direction sends nothing to the scope.
        assertTrue(events.isEmpty())
    }

    @Test
    fun dosKeysAndMouseButtonsReachTheScope() {
        show(TouchControllerID.DOS)
        compose.onNodeWithText("Enter").performClick()
        compose.onNodeWithText("Mid").performClick()
        // Mid is expected as a mouse button with only its second flag set.
        assertEquals(pressed(Id.Key(KeyEvent.KEYCODE_ENTER)) + pressed(Id.MouseButton(false, true, false)), events)
    }

    @Test
    fun dosMenuOverlaySendsButtonMode() {
        show(TouchControllerID.DOS)
        // The menu button sits 10dp in from the top-right corner and is 72dp square at this scale.
        compose.onNodeWithTag("menu").performTouchInput { click(topRight + Offset(-46.dp.toPx(), 46.dp.toPx())) }
        // The tap lands 10 + 72 / 2 = 46 dp in on both axes, the button's centre, and must give
        // one BUTTON_MODE press and release.
        assertEquals(pressed(Id.Key(KeyEvent.KEYCODE_BUTTON_MODE)), events)
    }

    @Test
    fun eachOtherControllerShowsItsPadsAndPresses() {
        val controller = mutableStateOf(TouchControllerID.NES)
        show(controller)
        (TouchControllerID.entries - TouchControllerID.DOS).forEach {
            controller.value = it
            events.clear()
            // Every controller except DOS needs a button that sends BUTTON_A; PS2 labels it ✕ and
            // the others label it A.
            compose.onNodeWithText(if (it == TouchControllerID.PS2) "✕" else "A").performClick()
            assertEquals(it.name, pressed(Id.Key(KeyEvent.KEYCODE_BUTTON_A)), events)

            events.clear()
            // The left pad's first directional control sits in its bottom-left corner.
            compose.onNodeWithTag("left").performTouchInput { click(bottomLeft + Offset(16.dp.toPx(), -16.dp.toPx())) }
            val (id, down, direction) = events.first()
            // A tap near the bottom-left corner must press a non-key direction pointing left and
            // down, since screen y grows downward, and must end with its release.
            assertTrue(it.name, down && direction.x < 0 && direction.y > 0 && id !is Id.Key)
            assertEquals(it.name, Triple(id, false, Offset.Zero), events.last())
        }
    }

    @Test
    fun crossKeepsTheLongerAxisWithoutDiagonalsAndStickStaysInTheCircle() {
        compose.setContent {
            Row {
                scope.LemuroidControlCross(Modifier.size(90.dp).testTag("cross"), Id.DiscreteDirection(0), false)
                scope.LemuroidControlAnalog(Modifier.size(90.dp).testTag("stick"), Id.ContinuousDirection(1))
            }
        }
        compose.onNodeWithTag("cross").performTouchInput {
            // Starting at (40, -25) dp the longer x axis wins, giving (1, 0); at (5, -40) the y
            // axis wins, giving (0, -1); back at the centre nothing is sent until the release.
            down(center + Offset(40.dp.toPx(), -25.dp.toPx()))
            moveTo(center + Offset(5.dp.toPx(), -40.dp.toPx()))
            moveTo(center)
            up()
        }
        val cross = Id.DiscreteDirection(0)
        assertEquals(
            listOf(Triple(cross, true, Offset(1f, 0f)), Triple(cross, true, Offset(0f, -1f)), Triple(cross, false, Offset.Zero)),
            events,
        )

        events.clear()
        // The top-left corner lies about 64 dp from the centre, beyond the 45 dp radius, yet the
        // pressed direction must have length 1.
        compose.onNodeWithTag("stick").performTouchInput { down(topLeft); up() }
        assertEquals(1f, events.first().third.getDistance(), 0.01f)
        assertEquals(Triple(Id.ContinuousDirection(1), false, Offset.Zero), events.last())
    }
}
