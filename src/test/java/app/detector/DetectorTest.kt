/*
 * Tests a Detector that finds a square-module code in a BitMatrix. A helper draws a synthetic code
 * whose left and bottom edges are solid while the top and right edges alternate. The tests check
 * the sampled module grid and corner points, transition counts along edges, point interpolation
 * and outward nudging, and how corners are rotated and oriented. The shared fixture is a 10 by 10
 * code with its four corner points.
 */
package app.detector

import com.google.zxing.NotFoundException
import com.google.zxing.ResultPoint
import com.google.zxing.common.BitMatrix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DetectorTest {

    /** Draws a code of w by h modules, 4 pixels each, 10 pixels in: solid left and bottom edges, alternating top and right. */
    private fun code(w: Int, h: Int): BitMatrix {
        // The 20 extra pixels give a 10-pixel margin on every side, so a 10 by 10 code needs a 60
        // by 60 matrix.
        val bits = BitMatrix(w * 4 + 20, h * 4 + 20)
        for (i in 0 until w) for (j in 0 until h) {
            // Module (i, j) covers pixels 10 + 4i to 13 + 4i across. For example, module (9, 1) is
            // set because it lies in the right column on an odd row.
            if (i == 0 || j == h - 1 || (j == 0 && i % 2 == 0) || (i == w - 1 && j % 2 == 1)) bits.setRegion(10 + i * 4, 10 + j * 4, 4, 4)
        }
        return bits
    }

    private val detector = Detector(code(10, 10))
    /**
     * Each corner point sits one pixel inside the outermost modules: 11 is inside the first module
     * (pixels 10 to 13) and 48 is inside the last one (pixels 46 to 49).
     */
    private val tl = ResultPoint(11f, 11f)
    private val bl = ResultPoint(11f, 48f)
    private val br = ResultPoint(48f, 48f)
    private val tr = ResultPoint(48f, 11f)

    private fun xy(p: ResultPoint) = listOf(p.x, p.y)

    @Test
    fun detectSamplesTheGridAndReturnsTheCorners() {
        val result = detector.detect()
        val modules = BitMatrix(10, 10)
        // The expected grid reads each module at pixel 12 + 4i, inside that module, so the
        // detected bits must reproduce the drawn pattern exactly.
        for (i in 0 until 10) for (j in 0 until 10) if (code(10, 10).get(12 + i * 4, 12 + j * 4)) modules.set(i, j)
        assertEquals(modules, result.bits)
        val expected = listOf(11f, 11f, 11f, 48f, 48f, 48f, 48f, 11f)
        // Corners must come back in the order top-left, bottom-left, bottom-right, top-right, each
        // within 1.5 pixels.
        result.points.flatMap { listOf(it.x, it.y) }.forEachIndexed { i, v -> assertEquals(expected[i], v, 1.5f) }
        // Counts within 7:4 of each other become one square; further apart they stay.
        assertEquals(listOf(12, 12), Detector(code(12, 10)).detect().bits.let { listOf(it.width, it.height) })
        assertEquals(listOf(16, 8), Detector(code(16, 8)).detect().bits.let { listOf(it.width, it.height) })
        // A blank matrix holds no code, so detect must throw instead of returning a result.
        assertThrows(NotFoundException::class.java) { Detector(BitMatrix(40, 40)).detect() }
    }

    @Test
    fun countTransitionsInterpolateAndNudge() {
        assertEquals(0, detector.countTransitions(tl, bl))
        // Along the top edge, set and unset modules alternate across 10 modules, giving 9 changes.
        // The solid left edge above gives none.
        assertEquals(9, detector.countTransitions(tr, tl))
        assertEquals(9, detector.countTransitions(br, tr))
        // Both x values fall in module 1 of the top row (pixels 14 to 17), so no transition is
        // crossed.
        assertEquals(0, detector.countTransitions(ResultPoint(14f, 11f), ResultPoint(14.9f, 11f)))
        assertEquals(listOf(2f, 0f), xy(Detector.interpolate(ResultPoint(0f, 0f), ResultPoint(10f, 0f), 4)))
        // A point exactly at the centre moves one unit in the positive direction on both axes,
        // while (3, 7) moves one unit away from (5, 5) on each axis.
        assertEquals(listOf(6f, 6f), xy(Detector.nudgeOutward(ResultPoint(5f, 5f), 5f, 5f)))
        assertEquals(listOf(2f, 8f), xy(Detector.nudgeOutward(ResultPoint(3f, 7f), 5f, 5f)))
    }

    @Test
    fun rotationPutsTheQuietestSideInTheMiddleAndOrientationTurnsIt() {
        for (corners in listOf(arrayOf(tl, bl, tr, br), arrayOf(tr, tl, br, bl), arrayOf(br, tr, bl, tl))) {
            // Three different starting orders give the same result, so rotateCorners depends on
            // the edges' patterns rather than on the input order.
            assertEquals(listOf(tr, tl, bl, br), detector.rotateCorners(corners).toList())
        }
        assertEquals(listOf(tl, bl, br, tr), detector.chooseOrientation(arrayOf(tl, bl, br, tr)).toList())
        // Two different input orders both come out in the same orientation.
        assertEquals(listOf(tl, bl, br, tr), detector.chooseOrientation(arrayOf(tr, tl, bl, br)).toList())
    }
}
