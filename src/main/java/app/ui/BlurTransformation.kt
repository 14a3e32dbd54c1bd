package app.ui

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Blurs an image (the logo loader's background) with a box blur of the given radius, run once
 * across the rows and once down the columns.
 */
class BlurTransformation(private val radius: Int = 25) : Transformation {
    override fun key(): String = "blur(radius=$radius)"

    override fun transform(source: Bitmap): Bitmap {
        val w = source.width
        val h = source.height
        val pixels = IntArray(w * h)
        source.getPixels(pixels, 0, w, 0, 0, w, h)
        val out = IntArray(w * h)
        blurPass(pixels, out, w, h, 1, w)
        blurPass(out, pixels, h, w, w, 1)
        val target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        target.setPixels(pixels, 0, w, 0, 0, w, h)
        source.recycle()
        return target
    }

    // Averages each pixel with its neighbours within radius along one direction (step), for every
    // line (lineStep).
    private fun blurPass(src: IntArray, dst: IntArray, len: Int, lines: Int, step: Int, lineStep: Int) {
        for (line in 0 until lines) {
            val base = line * lineStep
            for (i in 0 until len) {
                var a = 0; var r = 0; var g = 0; var b = 0; var n = 0
                for (k in maxOf(0, i - radius)..minOf(len - 1, i + radius)) {
                    val c = src[base + k * step]
                    a += c ushr 24; r += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
                    n++
                }
                dst[base + i * step] = ((a / n) shl 24) or ((r / n) shl 16) or ((g / n) shl 8) or (b / n)
            }
        }
    }
}
