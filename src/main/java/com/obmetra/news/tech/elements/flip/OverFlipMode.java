/*
 * Two styles of feedback for pulling past the flip view's edge pages.
 */
package com.obmetra.news.tech.elements.flip;

/**
 * What the flip view shows when pulled past its first or last page.
 */
public enum OverFlipMode {
    GLOW, RUBBER_BAND
}
