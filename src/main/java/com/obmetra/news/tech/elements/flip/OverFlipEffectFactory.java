/*
 * Maps an OverFlipMode to an effect. GLOW and RUBBER_BAND get their implementations, any other
 * mode returns null, and a null mode throws from the switch.
 */
package com.obmetra.news.tech.elements.flip;

public class OverFlipEffectFactory {

    static OverFlipEffect create(FlipView view, OverFlipMode mode) {
        switch (mode) {
            case GLOW:
                return new GlowOverFlipEffect(view);
            case RUBBER_BAND:
                return new RubberBandOverFlipEffect();
            default:
                return null;
        }
    }

}
