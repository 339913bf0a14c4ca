/*
 * Renders a view onto a fresh ARGB bitmap of the requested size; only the part of the view inside
 * that size is kept.
 */
package com.obmetra.news.tech.horoscope.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Draws a view, as it is laid out, into a bitmap for sharing.
 */
public class ScreenshotUtils {

    public static Bitmap loadBitmapFromView(View view, int width, int height) {
        // Zero or negative sizes make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Draws the view's own background too; without one the bitmap stays transparent there.
        view.draw(canvas);
        return bitmap;
    }
}
