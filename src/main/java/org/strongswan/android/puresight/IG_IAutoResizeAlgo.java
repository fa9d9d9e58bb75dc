/*
 * Contract for a text sizing helper: it holds minimum and maximum text sizes and an ellipsis flag,
 * takes a resize listener, and receives the host view's layout, size-change, text-change and
 * line-spacing calls. It inherits enable() from IG_IAlgo.
 */
package org.strongswan.android.puresight;

/**
 * Defines a contract for auto resize algorithm.
 */
public interface IG_IAutoResizeAlgo extends IG_IAlgo
{
    public void setOnResizeListener(IG_AutoResizeAlgo.OnTextResizeListener onResizeListener);

    public void resetTextSize();

    public float getMaxTextSize();

    public float getMinTextSize();

    public void setMaxTextSize(float maxTextSize);

    public void setMinTextSize(float minTextSize);

    public void setAddEllipsis(boolean addEllipsis);

    public boolean getAddEllipsis();

    public void layout(boolean changed, int left, int top, int right, int bottom);

    public void onSizeChanged(int w, int h, int oldw, int oldh);

    public void onTextChanged();

    public void setLineSpacing(float spacingMultiplier, float spacingAddition);

    public void setTextSize();
}
