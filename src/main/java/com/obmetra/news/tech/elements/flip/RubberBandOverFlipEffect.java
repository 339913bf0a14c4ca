/*
 * Stretches the page position past a limit with increasing resistance and draws nothing, so draw
 * always returns false.
 */
package com.obmetra.news.tech.elements.flip;

import android.graphics.Canvas;

public class RubberBandOverFlipEffect implements OverFlipEffect {

    private float offset;
    private float totalDelta;

    /**
     * The pull beyond the limit, minus the current offset, is added to totalDelta. Then offset
     * equals the sign of totalDelta times its magnitude to the power 0.85, capped at ±70. Example:
     * totalDelta 100 gives about 50.1. getDisplacement returns the raw totalDelta, not the damped
     * offset.
     */
    @Override
    public float onPull(float delta, float upperLimit, float lowerLimit) {
        float moveDelta;
        if (delta < upperLimit) {
            moveDelta = delta - upperLimit - offset;
        } else {
            moveDelta = delta - lowerLimit - offset;
        }
        totalDelta += moveDelta;
        float direction = Math.signum(totalDelta);
        offset = direction * (float) Math.pow(Math.abs(totalDelta), 0.85f);
        if (offset < 0) {
            offset = Math.max(-70, offset);
        } else {
            offset = Math.min(70, offset);
        }
        if (offset < 0) {
            return offset + upperLimit;
        }
        return offset + lowerLimit;
    }

    @Override
    public float getDisplacement() {
        return totalDelta;
    }

    @Override
    public void reset() {
        offset = totalDelta = 0;
    }

    @Override
    public boolean draw(Canvas canvas) {
        return false;
    }

}
