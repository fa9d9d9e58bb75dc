/*
 * Contract for a font helper bound to a text view. Fonts can come from XML attributes, a text
 * appearance style, a font resource id or a font file name.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Provides an algorithm for setting custom fonts.
 */
public interface IG_IFontedTextViewAlgo extends IG_IAlgo
{
    void setFontAppearance(final Context context, final int resId);

    void setFont(final Context context, final AttributeSet attrs);

    void setFont(final Context context, final int fontId);

    void setFont(final Context context, final String fontFile);
}
