/*
 * Draws five ten-point stars in equal slots across the width, each scaled by a sine of a shared
 * phase, offset one radian per star; each draw advances the phase and asks for another frame.
 */
package com.renlenor.mybuilder.features.learn.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Five stars that pulse in turn. */
class StarAnimationView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(255, 193, 7) }
    private val path = Path()
    private var phase = 0f

    override fun onDraw(canvas: Canvas) {
        for (star in 0..4) {
            // The radius spans half to all of half the height; at phase 0, star 0 gets 0.375 of
            // the height.
            val radius = height / 2f * (0.75f + 0.25f * sin(phase + star))
            path.reset()
            for (point in 0..9) {
                val angle = PI * point / 5 - PI / 2
                // Odd points are inner corners at 1/2.5 of the radius.
                val r = if (point % 2 == 0) radius else radius / 2.5f
                val x = width * (star + 0.5f) / 5 + r * cos(angle).toFloat()
                val y = height / 2f + r * sin(angle).toFloat()
                if (point == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            canvas.drawPath(path, paint)
        }
        phase += 0.1f
        postInvalidateOnAnimation()
    }
}
