package org.strongswan.android.puresight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Provides a capability to set custom fonts on {@link TextView}; the layouts' font is always on.
 */
public class IG_FontedTextView extends TextView
{
    private final IG_IFontedTextViewAlgo mFontAlgo = new IG_FontedTextViewAlgo(this);

    public IG_FontedTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mFontAlgo.enable();
        mFontAlgo.setFont(context, attrs);
    }
}
