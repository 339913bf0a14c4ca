/*
 * Defines the visual feedback shown when a flip is dragged past its first or last page.
 */
package com.obmetra.news.tech.elements.flip;

import android.graphics.Canvas;

public interface OverFlipEffect {

    float onPull(float delta, float upperLimit, float lowerLimit);

    float getDisplacement();

    void reset();

    boolean draw(Canvas canvas);

}
