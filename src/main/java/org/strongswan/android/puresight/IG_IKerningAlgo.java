/*
 * Contract for a letter-spacing helper that keeps the unspaced text and returns a spannable copy
 * whenever the spacing or text changes.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;

public interface IG_IKerningAlgo {

    public float getSpacing();

    public SpannableString setSpacing(float spacing);

    public CharSequence getText();

    public SpannableString setText(CharSequence text);

    public void setSpacing(final Context context, final AttributeSet attrs);
}
