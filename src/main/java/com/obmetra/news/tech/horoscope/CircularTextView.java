/*
 * A text view that paints a progress ring behind its own text; setRatio stores the fraction and
 * invalidates, and each onDraw recomputes the ring bounds from the current size.
 */
package com.obmetra.news.tech.horoscope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A rating: the text in the middle of a ring whose arc, drawn in the text colour from the top
 * clockwise, covers the ratio (0 to 1) of the circle.
 */
public class CircularTextView extends AppCompatTextView {

    private float ratio;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public CircularTextView(Context context) {
        this(context, null);
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Four dp, so the ring has the same physical thickness at every screen density.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 4);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the ring
        // inside the view. For a 200 by 100 view at density 2 the stroke is 8, size is 100 and
        // bounds are (54, 4, 146, 96).
        float inset = paint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        bounds.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(bounds, paint);
        paint.setColor(getCurrentTextColor());
        canvas.drawArc(bounds, -90, 360 * ratio, false, paint);
        super.onDraw(canvas);
    }
}
