package org.strongswan.android.puresight;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import org.strongswan.android.R;

/**
 * Sets custom fonts from the assets folder ps/fonts/ on a {@link TextView}. Until enable() is
 * called every setFont does nothing.
 */
public class IG_FontedTextViewAlgo implements IG_IFontedTextViewAlgo
{
    private static final String FONTS_FOLDER = "ps/fonts/";

    private final TextView mTextView;
    private boolean mEnabled = false;

    public IG_FontedTextViewAlgo(final TextView textView)
    {
        mTextView = textView;
    }

    @Override
    public void enable()
    {
        mEnabled = true;
    }

    @Override
    public void setFontAppearance(final Context context, final int resId)
    {
        setFont(context, context.obtainStyledAttributes(resId, R.styleable.FontedTextView));
    }

    @Override
    public void setFont(final Context context, final AttributeSet attrs)
    {
        setFont(context, context.obtainStyledAttributes(attrs, R.styleable.FontedTextView));
    }

    /**
     * Applies the font file that the fontFile attribute names, if any.
     */
    private void setFont(final Context context, final TypedArray a)
    {
        final String fontFile = a.getString(R.styleable.FontedTextView_fontFile);
        a.recycle();
        if (fontFile != null)
        {
            setFont(context, fontFile);
        }
    }

    /**
     * The string resource names a file under ps/fonts/.
     */
    @Override
    public void setFont(final Context context, final int fontId)
    {
        if (mEnabled)
        {
            setTypeface(IG_TypefaceCache.get(context.getAssets(), context.getResources(), fontId));
        }
    }

    @Override
    public void setFont(final Context context, final String fontFile)
    {
        if (mEnabled)
        {
            setTypeface(IG_TypefaceCache.get(context.getAssets(), FONTS_FOLDER + fontFile));
        }
    }

    /**
     * A font that could not be loaded (null) keeps the current typeface.
     */
    private void setTypeface(final Typeface typeface)
    {
        if (typeface != null)
        {
            mTextView.setTypeface(typeface);
        }
    }
}
