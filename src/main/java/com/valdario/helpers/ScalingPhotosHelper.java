/*
 * Scales a bitmap to exactly the given width and height with filtering, without keeping the aspect
 * ratio.
 */
package com.valdario.helpers;

import android.graphics.Bitmap;

public final class ScalingPhotosHelper {
    public static Bitmap scaleBitmapToDimension(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
