/*
 * A CheckedTextView whose constructors switch on a font helper bound to this view. The
 * constructors that get XML attributes also pass them to it, so a font set in layout XML is
 * applied. The helper is built in a field initializer, so it is ready before enable() runs.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * Provides a capability to set custom fonts on {@link CheckedTextView}.
 */
public class IG_FontedCheckedTextView extends CheckedTextView
{
    private final IG_IFontedTextViewAlgo mFontAlgo = new IG_FontedTextViewAlgo(this);

    public IG_FontedCheckedTextView(final Context context)
    {
        super(context);
        mFontAlgo.enable();
    }

    public IG_FontedCheckedTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mFontAlgo.enable();
        mFontAlgo.setFont(context, attrs);
    }

    public IG_FontedCheckedTextView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mFontAlgo.enable();
        mFontAlgo.setFont(context, attrs);
    }
}
