/*
 * Resizes a bitmap to an exact target size, stretching each axis on its own, so the aspect ratio
 * is not kept.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import logging.Logger2;

public class DisplayBitmapHelper {

    private static final Logger2 logger = new Logger2("DisplayBitmapHelper");

    /**
     * Height comes before width: a 100x50 source with width 200 and height 50 is scaled by 2 and
     * 1.
     */
    public static Bitmap scaleBitmap(Bitmap bitmapIn, int height, int width) {

        int bWidth = bitmapIn.getWidth();
        int bHeight = bitmapIn.getHeight();

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(width / (float)bWidth, height / (float)bHeight);
        return Bitmap.createBitmap(bitmapIn, 0, 0, bWidth, bHeight, matrix, false);
    }
}
