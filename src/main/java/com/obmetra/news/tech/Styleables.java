package com.obmetra.news.tech;

/**
 * Attribute sets that views and behaviours read in code, with the index of each attribute in its
 * set. The sets are the app's declare-styleable resources.
 */
public final class Styleables {

    /**
     * AvatarImageBehavior's attributes, read from the avatar's layout: 0 minSize, 1 minY,
     * 2 targetX, 3 targetY.
     */
    public static final int[] AvatarImageBehavior = R.styleable.AvatarImageBehavior;
    public static final int AvatarImageBehavior_minSize = R.styleable.AvatarImageBehavior_minSize;
    public static final int AvatarImageBehavior_minY = R.styleable.AvatarImageBehavior_minY;
    public static final int AvatarImageBehavior_targetX = R.styleable.AvatarImageBehavior_targetX;
    public static final int AvatarImageBehavior_targetY = R.styleable.AvatarImageBehavior_targetY;

    private Styleables() {
    }
}
