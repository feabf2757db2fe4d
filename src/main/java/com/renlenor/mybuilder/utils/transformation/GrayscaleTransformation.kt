/*
 * A Picasso transformation that draws the source through a zero-saturation colour matrix into a
 * new ARGB_8888 bitmap.
 */
package com.renlenor.mybuilder.utils.transformation

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.squareup.picasso.Transformation

class GrayscaleTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint().apply { colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) }) }
        Canvas(result).drawBitmap(source, 0f, 0f, paint)
        // Picasso expects the source to be recycled when a new bitmap is returned.
        source.recycle()
        return result
    }

    /**
     * The key tells cached results apart.
     */
    override fun key() = "grayscale"
}
