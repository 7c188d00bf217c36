package app.emulator

import com.pelreno.libretrodroid.GLRetroView
import com.pelreno.libretrodroid.LibretroDroid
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
    private val game = File.createTempFile("game", ".m3u").apply { writeText("disk1.cue\ndisk2.cue\n") }
    private val view = GLRetroView(RuntimeEnvironment.getApplication(), null, game.path, byteArrayOf(1, 2, 3))

    @Test
    fun sramStateAndDiskComeFromTheEmulationThread() {
        assertEquals("GLRetroView emulation", RetroViewCompat.runOnEmulationThreadSafely(view, "thread") { Thread.currentThread().name })
        assertArrayEquals(byteArrayOf(1, 2, 3), RetroViewCompat.serializeSRAM(view))
        val state = RetroViewCompat.serializeState(view)
        view.changeDisk(1)
        assertEquals(1, RetroViewCompat.getCurrentDisk(view))
        view.unserializeState(state)
        assertEquals(0, RetroViewCompat.getCurrentDisk(view))

        view.onDestroy()
        assertNull(RetroViewCompat.serializeSRAM(view))
    }

    @Test
    fun pauseStopsTheViewThenTheCoreAndResumeRestartsThem() {
        RetroViewCompat.pauseEmulationSafely(view)
        assertEquals(listOf(true, true), listOf(view.isPaused, LibretroDroid.isPaused))
        RetroViewCompat.resumeEmulationSafely(view)
        assertEquals(listOf(false, false), listOf(view.isPaused, LibretroDroid.isPaused))
    }
}
