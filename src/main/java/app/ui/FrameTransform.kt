/*
 * Puts a loaded image inside a frame picture. Picasso passes in the decoded bitmap, and the code
 * scales it into a square inset over a copy of the frame drawable. The result is returned as a new
 * bitmap. If the frame cannot be decoded, the source is returned unchanged.
 */
package app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import com.evdetor.mobile.RWApp
import com.squareup.picasso.Transformation
import java.io.IOException
import nl.snp.mobile.R

class FrameTransform : Transformation {
    override fun key(): String {
        return "framed()"
    }

    override fun transform(source: Bitmap): Bitmap {
        var frame: Bitmap
        try {
            frame = BitmapFactory.decodeResource(RWApp.getApp().getResources(), R.drawable.frame)
        } catch (e: IOException) {
            return source
        }

        val target = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(target)

        canvas.drawBitmap(frame, Matrix(), null)

        // For a frame 300 px wide, padding is 10, so the image fills the square from 10,10 to
        // 290,290 whatever the frame's height.
        val padding = frame.width / 30

        val destRect = Rect(padding, padding, frame.width - padding, frame.width - padding)
        canvas.drawBitmap(source, null, destRect, null)

        // Picasso expects the input bitmap to be recycled when a different bitmap is returned.
        source.recycle()
        frame.recycle()
        return target
    }
}
