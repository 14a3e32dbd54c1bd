/*
 * Picasso transformation that crops a bitmap to its centred square and, with circle set, draws
 * that square through a clamped shader as a filled circle on a new ARGB_8888 bitmap; the key
 * carries the circle flag so the two variants cache apart.
 */
package app.ui.transform

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops a photo to the centred square; with circle set, the square is cut to the circle inside it
 * (user pictures).
 */
class PhotoTransformation(private val circle: Boolean = false) : Transformation {
    override fun key(): String = "photo(circle=$circle)"

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // For a 400×300 source, size is 300, left is 50 and top is 0.
        val left = (source.width - size) / 2
        val top = (source.height - size) / 2
        val square = Bitmap.createBitmap(source, left, top, size, size)
        // The source is recycled only when createBitmap returned a different bitmap.
        if (square !== source) source.recycle()
        if (!circle) return square

        val target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radius = size / 2f
        Canvas(target).drawCircle(radius, radius, radius, paint)
        square.recycle()
        return target
    }
}
