/*
 * Draws a moon phase into a square bitmap. It first paints a dark disc over the whole bitmap. For
 * a crescent or gibbous phase, it then fills a lit shape built from a half-disc and a terminator
 * ellipse. Phase runs from 0 to 1: values near 0 or 1 stay fully dark, and values near 0.5 are
 * fully lit.
 */
package ua.com.ixrevan.lunawidget.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF

import androidx.core.content.ContextCompat

import ua.com.ixrevan.lunawidget.R

object MoonRenderer {

    fun drawMoon(context: Context, phase: Double, sizePx: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val lightColor = ContextCompat.getColor(context, R.color.light_color)
        val shadowColor = ContextCompat.getColor(context, R.color.shadow_color)
        
        val cx = sizePx / 2f
        val cy = sizePx / 2f
        val radius = sizePx / 2f

        // Draw the background (dark side)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = shadowColor
            style = Paint.Style.FILL
        }
        canvas.drawCircle(cx, cy, radius, shadowPaint)

        // Optimization and handling of special cases
        if (phase <= 0.01 || phase >= 0.99) {
            return bitmap
        }

        val lightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightColor
            style = Paint.Style.FILL
            isFilterBitmap = true
            // SRC_ATOP paints only over pixels that already exist, so the blurred light edge stays
            // on the disc and never reaches the transparent corners.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP)
            val blurRadius = radius * 0.05f
            maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
        }

        if (phase in 0.49..0.51) {
            canvas.drawCircle(cx, cy, radius, lightPaint)
            return bitmap
        }

        val path = createPhasePath(phase.toFloat(), sizePx.toFloat(), cx)

        // The disc is redrawn inside a new layer, so SRC_ATOP limits the light path to this disc;
        // restoring the layer composites the result onto the bitmap.
        val checkpoint = canvas.saveLayer(0f, 0f, sizePx.toFloat(), sizePx.toFloat(), null)
        canvas.drawCircle(cx, cy, radius, shadowPaint)
        canvas.drawPath(path, lightPaint)
        canvas.restoreToCount(checkpoint)

        return bitmap
    }

    private fun createPhasePath(phase: Float, size: Float, cx: Float): Path {
        val path = Path()
        val moonBounds = RectF(0f, 0f, size, size)

        val isWaxing = phase < 0.5f

        if (isWaxing) {
            path.addArc(moonBounds, 270f, 180f)
            
            val waxingFactor = phase / 0.5f
            // Example: phase 0.125 gives waxingFactor 0.25 and xOffset 1.5 times cx. The
            // terminator rect then spans the middle half of the width; at exactly 0.5 its width is
            // zero.
            val xOffset = cx - (2f * waxingFactor - 1f) * cx
            val terminatorBounds = getTerminatorRect(xOffset, size)

            // Before the quarter, arcTo joins the ellipse's right half to the lit edge, which
            // carves out a crescent. After it, addArc adds the ellipse's left half as a separate
            // contour, and the fill merges it with the half-disc into a gibbous shape.
            if (waxingFactor < 0.5f) {
                path.arcTo(terminatorBounds, 90f, -180f, false)
            } else {
                path.addArc(terminatorBounds, 270f, -180f)
            }
        } else {
            val waningFactor = (phase - 0.5f) / 0.5f
            
            path.addArc(moonBounds, 90f, 180f)

            // Waning mirrors waxing. Phase 0.875 gives waningFactor 0.75 and xOffset 1.5 times cx,
            // and the lit side is the left half-disc.
            val xOffset = cx - (1f - 2f * waningFactor) * cx
            val terminatorBounds = getTerminatorRect(xOffset, size)

            if (waningFactor < 0.5f) {
                path.addArc(terminatorBounds, 270f, 180f)
            } else {
                path.arcTo(terminatorBounds, 270f, -180f, false)
            }
        }

        path.close()
        return path
    }

    private fun getTerminatorRect(xOffset: Float, size: Float): RectF {
        // Crescents put xOffset past the centre; an unsorted rect would make arcTo draw nothing.
        return RectF(minOf(xOffset, size - xOffset), 0f, maxOf(xOffset, size - xOffset), size)
    }
}
