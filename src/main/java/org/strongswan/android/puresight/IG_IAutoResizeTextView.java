package org.strongswan.android.puresight;

/**
 * An interface that defines required operations for auto resize text view.
 */
public interface IG_IAutoResizeTextView
{
    /**
     * Turns the behaviour on; the accessors below match those of IG_IAutoResizeAlgo.
     */
    void enableAutoResize();

    boolean getAddEllipsis();

    float getMaxTextSize();

    float getMinTextSize();

    void resetTextSize();

    void setAddEllipsis(boolean addEllipsis);

    void setMaxTextSize(float maxTextSize);

    void setMinTextSize(float minTextSize);

    void setOnResizeListener(IG_AutoResizeAlgo.OnTextResizeListener onResizeListener);
}
