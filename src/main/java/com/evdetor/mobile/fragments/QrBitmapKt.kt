/*
 * Turns a ZXing bit matrix into an ARGB bitmap of the same size, painting set cells with color and
 * clear cells with background.
 */
package com.evdetor.mobile.fragments

import android.graphics.Bitmap
import com.google.zxing.common.BitMatrix

internal fun BitMatrix.toBitmap(color: Int, background: Int): Bitmap {
    return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { bmp ->
        for (x in 0 until width) {
            for (y in 0 until height) {
                bmp.setPixel(x, y, if (get(x, y)) color else background)
            }
        }
    }
}
