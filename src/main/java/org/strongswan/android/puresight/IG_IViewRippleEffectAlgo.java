package org.strongswan.android.puresight;

import android.graphics.Canvas;

/**
 * A ripple effect that the host view draws from its own drawing code.
 */
public interface IG_IViewRippleEffectAlgo
{
    void makeRipple(Canvas canvas);
}
