/*
 * Draws an edge glow when a FlipView is pulled past a limit. onPull measures how far the drag goes
 * beyond the limit, adds that to a running offset and feeds it to the top or bottom
 * EdgeEffectCompat as a fraction of the view's flip length. It returns the limit, so the position
 * stays pinned there. draw paints each edge that is still active, rotating the canvas so the glow
 * lies along the correct side for vertical or horizontal flipping. reset finishes both edges and
 * clears the offset.
 */
package com.obmetra.news.tech.elements.flip;

import android.graphics.Canvas;

public class GlowOverFlipEffect implements OverFlipEffect {

    private FlipView view;
    private androidx.core.widget.EdgeEffectCompat topEdge;
    private androidx.core.widget.EdgeEffectCompat bottomEdge;
    private float offset;

    public GlowOverFlipEffect(FlipView view) {
        this.view = view;
        topEdge = new androidx.core.widget.EdgeEffectCompat(view.getContext());
        bottomEdge = new androidx.core.widget.EdgeEffectCompat(view.getContext());
    }

    /**
     * Example: when flipping vertically with height 600, delta -30 and upperLimit 0 give
     * offsetDelta -30, so the top edge is pulled by 30/600 = 0.05 and 0 is returned.
     */
    @Override
    public float onPull(float delta, float upperLimit, float lowerLimit) {
        float offsetDelta;
        if (delta < 0) {
            offsetDelta = delta - upperLimit;
        } else {
            offsetDelta = delta - lowerLimit;
        }

        offset += offsetDelta;
        if (offsetDelta > 0) {
            bottomEdge.onPull(offsetDelta / (view.isFlippingVertically() ? view.getHeight() : view.getWidth()));
        } else if (offsetDelta < 0) {
            topEdge.onPull(-offsetDelta / (view.isFlippingVertically() ? view.getHeight() : view.getWidth()));
        }

        if (delta < 0) {
            return upperLimit;
        }

        return lowerLimit;
    }

    @Override
    public float getDisplacement() {
        return offset;
    }

    @Override
    public void reset() {
        topEdge.finish();
        bottomEdge.finish();
        offset = 0;
    }

    @Override
    public boolean draw(Canvas canvas) {
        // The |= operator does not short-circuit, so both edges are drawn even when the first asks
        // for another frame; true means at least one edge is still animating.
        boolean invalid = false;
        invalid |= drawTopEdge(canvas);
        invalid |= drawBottomEdge(canvas);
        return invalid;
    }

    /**
     * When flipping horizontally, the width and height are swapped and the canvas is rotated 270
     * degrees, then shifted by the height, so the glow runs down the left side.
     */
    private boolean drawTopEdge(Canvas canvas) {
        if (!topEdge.isFinished()) {
            boolean invalid;
            canvas.save();
            if (view.isFlippingVertically()) {
                topEdge.setSize(view.getWidth(), view.getHeight());
                canvas.rotate(0);
            } else {
                topEdge.setSize(view.getHeight(), view.getWidth());
                canvas.rotate(270);
                canvas.translate(-view.getHeight(), 0);
            }

            invalid = topEdge.draw(canvas);
            canvas.restore();
            return invalid;
        }

        return false;
    }

    /**
     * The canvas is turned 180 degrees and shifted for vertical flipping so the glow sits at the
     * bottom; for horizontal flipping a 90-degree turn and a shift by the width place it on the
     * right.
     */
    private boolean drawBottomEdge(Canvas canvas) {
        if (!bottomEdge.isFinished()) {
            boolean invalid;
            canvas.save();
            if (view.isFlippingVertically()) {
                bottomEdge.setSize(view.getWidth(), view.getHeight());
                canvas.rotate(180);
                canvas.translate(-view.getWidth(), -view.getHeight());
            } else {
                bottomEdge.setSize(view.getHeight(), view.getWidth());
                canvas.rotate(90);
                canvas.translate(0, -view.getWidth());
            }

            invalid = bottomEdge.draw(canvas);
            canvas.restore();
            return invalid;
        }

        return false;
    }

}
