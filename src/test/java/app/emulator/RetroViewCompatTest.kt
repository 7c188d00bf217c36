/*
 * Checks RetroViewCompat against a GLRetroView built on an empty temporary game file with SRAM
 * bytes 1, 2, 3. A block run through runOnEmulationThreadSafely sees the emulation thread's name,
 * and serializeSRAM returns the initial SRAM. After the view is destroyed, serializeSRAM returns
 * null rather than throwing.
 */
package app.emulator

import com.pelreno.libretrodroid.GLRetroView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RetroViewCompatTest {
    private val game = File.createTempFile("game", ".nes")
    private val view = GLRetroView(RuntimeEnvironment.getApplication(), null, game.path, byteArrayOf(1, 2, 3))

    @Test
    fun sramComesFromTheEmulationThreadAndAFailureGivesNull() {
        assertEquals("GLRetroView emulation", RetroViewCompat.runOnEmulationThreadSafely(view, "thread") { Thread.currentThread().name })
        assertArrayEquals(byteArrayOf(1, 2, 3), RetroViewCompat.serializeSRAM(view))

        // Destroying the view first is what makes the following serializeSRAM call fail.
        view.onDestroy()
        assertNull(RetroViewCompat.serializeSRAM(view))
    }
}
