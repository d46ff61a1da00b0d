package com.prisalix.saidly

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

/**
 * Scrolling bar-wave of 0..1 levels; bars shift left and animate toward their new
 * height so motion stays visible.
 */
class WaveView(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private val levels = FloatArray(16)   // target heights, 0..1, oldest first
    private val shown = FloatArray(16)    // eased current heights
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    /** Push the newest level; the whole wave scrolls one bar to the left. */
    fun push(level: Float) {
        // Only targets shift; shown stays put, so each slot eases from its old height to the level
        // that slid in.
        System.arraycopy(levels, 1, levels, 0, levels.size - 1)
        levels[levels.size - 1] = level.coerceIn(0f, 1f)
        postInvalidateOnAnimation()
    }

    fun reset() {
        levels.fill(0f)
        shown.fill(0f)
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val n = levels.size
        val slot = width.toFloat() / n
        val cy = height / 2f
        val barW = slot * 0.42f
        var anim = false
        for (i in 0 until n) {
            // Halves the gap each frame: 0 toward 1 goes 0.5, 0.75, 0.875; redraws stop once every
            // gap is within 0.01.
            shown[i] += (levels[i] - shown[i]) * 0.5f     // ease toward target
            if (abs(levels[i] - shown[i]) > 0.01f) anim = true
            // At height 100, level 0 gives 3 px and level 1 gives 95 px, capped at 96.
            val h = (3f + shown[i] * (height - 8f)).coerceAtMost(height - 4f)
            val x = i * slot + slot / 2f
            // silence still draws a 3px-high bar; higher levels raise it toward full height
            c.drawRoundRect(
                x - barW / 2, cy - h / 2, x + barW / 2, cy + h / 2,
                barW / 2, barW / 2, paint
            )
        }
        if (anim) postInvalidateOnAnimation()
    }
}
