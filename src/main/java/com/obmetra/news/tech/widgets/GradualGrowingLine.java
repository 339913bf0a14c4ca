/*
 * Draws a line along the top edge that grows from left to right by one of 51 precomputed points
 * per frame, then stays at full width. onSizeChanged, and setLineColor with reAnimate, rebuild the
 * points from the current width. onDraw advances progress and calls invalidate until the last
 * point, then clears animating.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GradualGrowingLine extends View {
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int progress = 0;
    private int lineColor = Color.parseColor("#21BBA6");
    private List<PointF> points = new ArrayList<>();
    private Paint paint = new Paint();
    private boolean animating;

    public GradualGrowingLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(lineColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Converts 10dp to whole pixels; for example, density 2.0 gives (int)(20 + 0.5) = 20.
        paint.setStrokeWidth((int) ((10 * getContext().getResources().getDisplayMetrics().density) + 0.5f));
        animating = true;
    }

    private void resetLine() {
        startX = 0;
        startY = 0;
        endX = getWidth();
        endY = 0;
        buildPoints();
        Log.d("line xy xy", startX + " : " + startY + " : " + endX + " : " + endY);
    }

    public void setLineColor(int color, boolean reAnimate) {
        lineColor = color;
        paint.setColor(lineColor);
        if (reAnimate) {
            animating = true;
            progress = 0;
            // Resetting progress and animating before the rebuild makes the next onDraw start
            // again from the left end.
            resetLine();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress < points.size() && animating) {
            canvas.drawLine(points.get(0).x, points.get(0).y, points.get(progress).x, points.get(progress).y, paint);
            progress++;
            if (progress < points.size()) {
                invalidate();
            } else {
                animating = false;
            }
        } else {
            // Once the animation ends, or whenever it is off, the full line is drawn to the
            // current width.
            canvas.drawLine(points.get(0).x, points.get(0).y, getWidth(), 0, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetLine();
    }

    private void buildPoints() {
        points.clear();
        int segments = 50;
        for (int i = 0; i <= segments; i++) {
            // Integer division truncates each step: width 101 with i = 1 gives x = 101 * 1 / 50 =
            // 2, while i = 50 always lands exactly on endX.
            points.add(new PointF(startX + (endX - startX) * i / segments, startY + (endY - startY) * i / segments));
        }
        Log.d("listOfPoints : size : ", "" + points.size());
    }


}
