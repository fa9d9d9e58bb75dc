/*
 * Fakes letter spacing by inserting a non-breaking space between every pair of characters and
 * shrinking each inserted space with a ScaleXSpan. The unspaced text and the spacing value are
 * kept, and each setter rebuilds and returns the spaced SpannableString for the caller to display.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;

import org.strongswan.android.R;

public final class IG_KerningAlgo implements IG_IKerningAlgo {

    public class Spacing
    {
        private final static float NORMAL = 0f;
    }

    private float spacing = Spacing.NORMAL;

    private CharSequence originalText = "";

    @Override
    public float getSpacing() { return spacing; }

    @Override
    public SpannableString setSpacing(float spacing) {
        this.spacing = spacing;
        return applySpacing();
    }

    @Override
    public SpannableString setText(CharSequence text) {
        this.originalText = text;
        return applySpacing();
    }

    @Override
    public CharSequence getText() {
        return originalText;
    }

    /**
     * The scale is (spacing + 1) / 10, so the default 0 gives a tenth of a space and 9 gives a
     * full space. Example: "abc" becomes a, space, b, space, c, with spans on indices 1 and 3. One
     * character or empty text gets no spans, and null text returns null.
     */
    private SpannableString applySpacing() {
        if(originalText == null) return null;
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < originalText.length(); i++) {
            builder.append(originalText.charAt(i));
            if(i+1 < originalText.length()) {
                builder.append("\u00A0");
            }
        }
        SpannableString finalText = new SpannableString(builder.toString());
        if(builder.toString().length() > 1) {
            for(int i = 1; i < builder.toString().length(); i+=2) {
                finalText.setSpan(new ScaleXSpan((spacing+1)/10), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return finalText;
    }

    @Override
    public void setSpacing(final Context context, final AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Kerning);
            // 1000 marks an absent attribute, so the current spacing stays; a spacing of exactly
            // 1000 in XML is likewise ignored.
            final float defaultValue = 1000;
            float value = a.getFloat(R.styleable.Kerning_spacing,defaultValue);
            a.recycle();
            if (value != defaultValue) {
                setSpacing(value);
            }
        }
    }

}
