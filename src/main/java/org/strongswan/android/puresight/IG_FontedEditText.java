/*
 * An EditText whose constructors switch on a font helper bound to this view, handing it the XML
 * attributes when there are any so a font declared in layout applies. Both setTextAppearance
 * overloads pass the style resource to the helper after the base call, so the helper also sees
 * each new appearance; the one-argument form supplies the view's own context.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Provides a capability to set custom fonts on {@link EditText}.
 */
public class IG_FontedEditText extends EditText
{
    private final IG_IFontedTextViewAlgo mFontAlgo = new IG_FontedTextViewAlgo(this);

    public IG_FontedEditText(final Context context)
    {
        super(context);
        mFontAlgo.enable();
    }

    public IG_FontedEditText(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        mFontAlgo.enable();
        mFontAlgo.setFont(context, attrs);
    }

    public IG_FontedEditText(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mFontAlgo.enable();
        mFontAlgo.setFont(context, attrs);
    }

    @Override
    public void setTextAppearance(final int resId)
    {
        super.setTextAppearance(resId);
        mFontAlgo.setFontAppearance(getContext(), resId);
    }

    @Override
    public void setTextAppearance(final Context context, final int resId)
    {
        super.setTextAppearance(context, resId);
        mFontAlgo.setFontAppearance(context, resId);
    }
}
