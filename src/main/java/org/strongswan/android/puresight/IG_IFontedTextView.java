package org.strongswan.android.puresight;

/**
 * An interface that defines required operations for customizable text view.
 */
public interface IG_IFontedTextView
{
    /**
     * Enables custom font support on the text view.
     */
    void enableCustomFonts();

    /**
     * Selects the font by file name; the overload below selects it by id.
     */
    void setFont(String fontFile);

    void setFont(int fontId);
}
