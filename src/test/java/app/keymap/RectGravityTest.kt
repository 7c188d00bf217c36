/*
 * Tests RectGravity.applyGravity. It moves a 20 by 40 rect against the anchor (10, 20, 110, 220)
 * by a gravity code, keeping the rect's size, and then adds optional offsets. The low 16 bits of
 * the code choose horizontal placement, and the same values shifted left by 16 choose vertical
 * placement.
 */
package app.keymap

import android.graphics.PointF
import android.graphics.RectF
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RectGravityTest {
    private val anchor = RectF(10f, 20f, 110f, 220f)

    private fun place(gravity: Int, offsets: PointF? = null) =
        RectF(0f, 0f, 20f, 40f).also { RectGravity.applyGravity(it, anchor, gravity, offsets) }

    @Test
    fun eachHorizontalCodeMovesLeftAndKeepsWidth() {
        // Worked cases: 2 aligns the left edges (10); 8 aligns the right edges (110 - 20 = 90); 16
        // puts the rect just right of the anchor (110); 1 puts it just left (10 - 20 = -10); and 4
        // centres it (60 - 10 = 50).
        val expectedLeft = mapOf(2 to 10f, 1 to -10f, 8 to 90f, 16 to 110f, 128 to 40f, 256 to 60f, 32 to 0f, 64 to 100f, 4 to 50f, 3 to 0f)
        for ((code, left) in expectedLeft) {
            val rect = place(code)
            assertEquals("code $code", RectF(left, 0f, left + 20f, 40f), rect)
        }
    }

    @Test
    fun eachVerticalCodeMovesTopAndKeepsHeight() {
        val expectedTop = mapOf(2 to 20f, 1 to -20f, 8 to 180f, 16 to 220f, 256 to 120f, 128 to 80f, 32 to 0f, 64 to 200f, 4 to 100f, 3 to 0f)
        for ((code, top) in expectedTop) {
            // The anchor is 200 tall, so code 8 gives 220 - 40 = 180 and code 4 gives 120 - 20 =
            // 100.
            val rect = place(code shl 16)
            assertEquals("code $code", RectF(0f, top, 20f, top + 40f), rect)
        }
    }

    @Test
    fun offsetsAreAddedAfterAlignmentAndNullAddsNone() {
        val offsets = PointF(5f, -3f)
        // Offsets are added after alignment: left 10 + 5 and top 20 - 3.
        assertEquals(RectF(15f, 17f, 35f, 57f), place(2 or (2 shl 16), offsets))
        // The offsets object passed in must be left unchanged.
        assertEquals(PointF(5f, -3f), offsets)
        assertEquals(RectF(10f, 20f, 30f, 60f), place(2 or (2 shl 16), null))
    }
}
