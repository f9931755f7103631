/*
 * Renders moons with MoonRenderer.drawMoon at 100 px. It counts as lit each pixel whose red
 * channel is above 150, and splits the count into the left and right halves. The checks are that
 * the lit area grows toward 0.5 from either end of the cycle, that a waxing moon is lit on the
 * right and a waning one on the left, and that a new moon is a dark opaque disc with transparent
 * corners.
 */
package ua.com.ixrevan.lunawidget.utils

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoonRendererTest {

    /** Lit pixels (the pale light_color) in the left and right halves of a 100 px moon. */
    private fun lit(phase: Double): Pair<Int, Int> {
        val moon: Bitmap = MoonRenderer.drawMoon(RuntimeEnvironment.getApplication(), phase, 100)
        var left = 0
        var right = 0
        for (x in 0 until 100) for (y in 0 until 100) {
            // A red value above 150 marks the pale lit color and excludes the dark disc.
            if (Color.red(moon.getPixel(x, y)) > 150) if (x < 50) left++ else right++
        }
        return left to right
    }

    @Test
    fun litPartGrowsTowardFullOnTheRightAndWanesOnTheLeft() {
        val waxing = listOf(0.05, 0.15, 0.25, 0.35, 0.45).map { lit(it) }
        val waning = listOf(0.95, 0.85, 0.75, 0.65, 0.55).map { lit(it) }
        // Both lists run toward 0.5, so each step must light more pixels than the one before: 0.05
        // up to 0.45, and 0.95 down to 0.55.
        for (i in 1 until waxing.size) {
            assertTrue("waxing $i", waxing[i].first + waxing[i].second > waxing[i - 1].first + waxing[i - 1].second)
            assertTrue("waning $i", waning[i].first + waning[i].second > waning[i - 1].first + waning[i - 1].second)
        }
        // At 0.15 nothing on the left half is lit, and at 0.85 nothing on the right half is lit.
        assertEquals(0, waxing[1].first)
        assertTrue(waxing[1].second > 0)
        assertEquals(0, waning[1].second)
        assertTrue(waning[1].first > 0)
        val full = lit(0.5)
        assertTrue(full.first + full.second > waxing.last().first + waxing.last().second)
    }

    @Test
    fun newMoonIsADarkDisc() {
        // 0.995, at the very end of the cycle, must look like 0.0.
        for (phase in listOf(0.0, 0.995)) {
            val moon = MoonRenderer.drawMoon(RuntimeEnvironment.getApplication(), phase, 100)
            assertEquals(lit(phase), 0 to 0)
            // An opaque center shows that the disc is drawn; the corner pixel lies outside the
            // circle and must stay transparent.
            assertEquals(Color.alpha(moon.getPixel(50, 50)), 255)
            assertEquals(Color.alpha(moon.getPixel(1, 1)), 0)
        }
    }
}
