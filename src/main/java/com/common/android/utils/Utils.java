package com.common.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Utils {

    /**
     * True when the file decodes to a bitmap with a width and a height.
     */
    public static boolean isValidBitmap(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }
}
