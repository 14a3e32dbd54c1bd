package com.evdetor.mobile.lib.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore
import base.AppDispatchers
import java.io.InputStream

object BitmapUtils {
    /**
     * A bitmap drawable gives its own bitmap; any other drawable is drawn at its intrinsic size
     * (at least 1 x 1 pixel).
     */
    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable && drawable.bitmap != null) {
            return drawable.bitmap
        }
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth.coerceAtLeast(1), drawable.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * The photo's bytes through the content resolver; null when the provider has nothing to open.
     */
    @JvmStatic
    fun openInputStream(context: Context, uri: Uri): InputStream? = context.contentResolver.openInputStream(uri)

    /**
     * The file behind the uri: the path of a file uri, or the media store's DATA column of a content
     * uri. Null when there is none.
     */
    @JvmStatic
    fun getFilePath(uri: Uri): String? = when (uri.scheme) {
        "file" -> uri.path
        "content" -> AppDispatchers.instance.contentResolver
            .query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        else -> null
    }
}
