/*
 * Configures a Picasso request with a placeholder, an optional fit and centre-crop, and a
 * rounded-corner transformation. Being a function type, an instance can be passed wherever a
 * RequestCreator consumer is taken.
 */
package thumbnails

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Transformation

/**
 * How a thumbnail request is drawn: corners rounded by radiusDp, optionally centre-cropped to the
 * target, with placeholderRes shown while loading. Applied to a request with `apply(options)`.
 */
class ThumbOptions(
    val radiusDp: Float,
    val centerCrop: Boolean,
    val placeholderRes: Int,
) : (RequestCreator) -> Unit {
    /**
     * Radius in pixels, from the system display density at construction; at density 2, a radiusDp
     * of 8 gives 16 px.
     */
    private val corners = RoundedCorners(radiusDp * Resources.getSystem().displayMetrics.density)

    override fun invoke(request: RequestCreator) {
        request.placeholder(placeholderRes)
        if (centerCrop) request.fit().centerCrop()
        request.transform(corners)
    }

    private class RoundedCorners(private val radiusPx: Float) : Transformation {
        /**
         * Picasso uses this key to tell cached results apart, so it includes the radius.
         */
        override fun key(): String = "rounded($radiusPx)"

        override fun transform(source: Bitmap): Bitmap {
            val target = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            }
            Canvas(target).drawRoundRect(RectF(0f, 0f, source.width.toFloat(), source.height.toFloat()), radiusPx, radiusPx, paint)
            // Picasso expects a transformation that returns a new bitmap to recycle the source.
            if (target != source) source.recycle()
            return target
        }
    }
}
