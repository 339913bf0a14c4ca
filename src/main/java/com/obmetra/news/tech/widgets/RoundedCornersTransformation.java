/*
 * A Glide transformation: transform paints the source through a shader into a pooled bitmap of the
 * same size, and getId feeds the disk cache key, equals and hashCode so Glide treats
 * transformations with equal settings as the same.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Rounds the corners of a bitmap with the given radius, inset by margin, on all corners or on the
 * left ones only.
 */
public class RoundedCornersTransformation extends BitmapTransformation {

    public enum CornerType {
        ALL, LEFT
    }

    private final int radius;
    private final int margin;
    private final CornerType cornerType;

    public RoundedCornersTransformation(Context context, int radius, int margin) {
        this(context, radius, margin, CornerType.ALL);
    }

    public RoundedCornersTransformation(Context context, int radius, int margin, CornerType cornerType) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Pixels outside the drawn shape must stay transparent, which needs a bitmap with alpha.
        bitmap.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps source pixels one to one onto the canvas, since both bitmaps have the
        // same size.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        Canvas canvas = new Canvas(bitmap);
        float right = width - margin;
        float bottom = height - margin;
        if (cornerType == CornerType.LEFT) {
            // Only the left corners get rounded: a rounded rectangle at most two radii wide, then
            // a plain rectangle from its middle to the right edge covering its right corners.
            // Example: width 100, margin 0, radius 10 draws a rounded (0, 0, 20, h) and a plain
            // (10, 0, 100, h).
            canvas.drawRoundRect(new RectF(margin, margin, Math.min(margin + radius * 2, right), bottom), radius, radius, paint);
            canvas.drawRect(new RectF(Math.min(margin + radius, right), margin, right, bottom), paint);
        } else {
            canvas.drawRoundRect(new RectF(margin, margin, right, bottom), radius, radius, paint);
        }
        return bitmap;
    }

    private String getId() {
        // Must include every setting that changes the output, or differently rounded images would
        // share cache entries.
        return "RoundedCornersTransformation(radius=" + radius + ", margin=" + margin + ", cornerType=" + cornerType + ")";
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(getId().getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransformation && getId().equals(((RoundedCornersTransformation) o).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }
}
