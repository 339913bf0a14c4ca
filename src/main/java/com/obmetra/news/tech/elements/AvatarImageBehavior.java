/*
 * CoordinatorLayout behavior that shrinks and slides a circular avatar as the AppBarLayout above
 * it scrolls away. On the first dependency change it records the avatar's size and position and
 * the app bar's height. Each later change turns the app bar's scroll, capped at minY, into a
 * fraction of the size and position ranges. At full collapse the avatar reaches minSize at
 * (targetX, targetY), all read from layout attributes.
 */
package com.obmetra.news.tech.elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.widgets.CircularRemoteImageView;

public class AvatarImageBehavior extends CoordinatorLayout.Behavior<CircularRemoteImageView> {

    private float targetX;
    private float targetY;

    private float minSize;

    private float minY;

    private float sizeRange;

    private float scrollRange;

    private float xRange;

    private float yRange;

    private int startSize;

    private int dependencyHeight;

    private int startX;
    private int startY;

    /**
     * The start values are captured once, so later changes to the avatar's or app bar's size are
     * not measured again.
     */
    private boolean initialized = false;

    public AvatarImageBehavior(Context context, AttributeSet attributeSet) {
        if (attributeSet != null) {
            // With no attributes all four stay 0.
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.AvatarImageBehavior);
            targetX = a.getDimension(R.styleable.AvatarImageBehavior_targetX, 0);
            targetY = a.getDimension(R.styleable.AvatarImageBehavior_targetY, 0);
            minSize = a.getDimension(R.styleable.AvatarImageBehavior_minSize, 0);
            minY = a.getDimension(R.styleable.AvatarImageBehavior_minY, 0);
            a.recycle();
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, CircularRemoteImageView child, View dependency) {
        // Only an AppBarLayout sibling drives this behavior.
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, CircularRemoteImageView child, View dependency) {
        captureStartValues(child, dependency);

        float depY = dependency.getY();
        float dependencyScrollFromTop = depY + dependencyHeight;
        // The clamp stops the avatar from shrinking or moving past its targets once the app bar
        // scrolls beyond minY.
        if (dependencyScrollFromTop < minY) {
            dependencyScrollFromTop = minY;
        }
        float dependencyScrolledForScale = dependencyHeight - dependencyScrollFromTop;
        // Worked example: app bar height 200 and minY 50 give a scrollRange of 150. At app bar y =
        // -75, scroll-from-top is 125, scrolled is 75 and the percentage is 50. With startSize 100
        // and minSize 40, sizeRange is 60, so the new side is 100 - 30 = 70.
        float scrollPercentForScale = 100f * dependencyScrolledForScale / scrollRange;
        float sizeScrollAmount = sizeRange * scrollPercentForScale / 100f;
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        layoutParams.width = (int) (startSize - sizeScrollAmount);
        layoutParams.height = (int) (startSize - sizeScrollAmount);
        child.setLayoutParams(layoutParams);


        float xScrollAmount = xRange * scrollPercentForScale / 100f;
        float yScrollAmount = yRange * scrollPercentForScale / 100f;
        // Position moves linearly by the same percentage, from (startX, startY) at 0 to (targetX,
        // targetY) at 100.
        child.setX(startX - xScrollAmount);
        child.setY(startY - yScrollAmount);

        return true;
    }

    // Records the avatar's and the app bar's starting geometry on the first call
    private void captureStartValues(CircularRemoteImageView child, View dependency) {
        if (!initialized) {
            startSize = child.getHeight();
            startX = (int) child.getX();
            startY = (int) child.getY();
            dependencyHeight = dependency.getHeight();
            // These ranges depend on minY, minSize, targetX and targetY from the constructor, so
            // they are computed only after both views have been measured.
            scrollRange = dependencyHeight - minY;
            sizeRange = startSize - minSize;
            xRange = startX - targetX;
            yRange = startY - targetY;
            initialized = true;
        }
    }
}
