/*
 * A text view that routes every text change through a kerning helper. The view displays the spaced
 * spannable while getText returns the unspaced original, so callers never see the inserted spaces.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.util.AttributeSet;

public class IG_KerningTextView extends IG_CustomTextView {

    private final IG_IKerningAlgo mKerningAlgo = new IG_KerningAlgo();

    /**
     * This constructor reads no spacing, so the helper keeps spacing 0.
     */
    public IG_KerningTextView(final Context context)
    {
        super(context, true);
    }

    public IG_KerningTextView(final Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mKerningAlgo.setSpacing(context, attrs);
        // Text set by the super constructor bypassed the helper, so it is passed through it again
        // once the XML spacing is known.
        super.setText(mKerningAlgo.setText(super.getText()), BufferType.SPANNABLE);
    }

    public IG_KerningTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        mKerningAlgo.setSpacing(context, attrs);
        super.setText(mKerningAlgo.setText(super.getText()), BufferType.SPANNABLE);
    }

    public float getSpacing() {
        return mKerningAlgo.getSpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The algo is still null while the super constructor sets the initial text
        if (mKerningAlgo != null) {
            super.setText(mKerningAlgo.setText(text), BufferType.SPANNABLE);
        } else {
            super.setText(text, type);
        }
    }

    @Override
    public CharSequence getText() {
        if (mKerningAlgo != null) {
            return mKerningAlgo.getText();
        }
        return super.getText();
    }

    /**
     * Re-renders the current original text with the new spacing.
     */
    public void setSpacing(float spacing) {
        super.setText(mKerningAlgo.setSpacing(spacing), BufferType.SPANNABLE);
    }
}
