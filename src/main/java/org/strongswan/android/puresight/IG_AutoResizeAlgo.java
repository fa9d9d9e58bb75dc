package org.strongswan.android.puresight;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * re-sizes the text so that it completely fits with the bounding rectangle with the current text size
 */

class IG_AutoResizeAlgo implements IG_IAutoResizeAlgo {
    private static final float MIN_TEXT_SIZE = 10f;
    private static final String mEllipsis = "...";
    /**
     * Base size taken from the view. Resizing never changes it, and resetTextSize restores the
     * view to it.
     */
    private float mTextSize;
    /**
     * Until enable() is called, the layout, size and reset hooks do nothing. Setters still store
     * their values.
     */
    private boolean mEnableAlgo = false;
    private boolean mNeedsResize = false;
    private float mMaxTextSize = 0;
    private float mMinTextSize = MIN_TEXT_SIZE;
    private float mSpacingMult = 1.0f;
    private float mSpacingAdd = 0.0f;
    private boolean mAddEllipsis = true;
    private final TextView mTextView;
    private OnTextResizeListener mTextResizeListener;


    IG_AutoResizeAlgo(TextView textView) {
        mTextView = textView;
        mTextSize = mTextView.getTextSize();
    }

    @Override
    public void enable() {
        mEnableAlgo = true;
    }

    @Override
    public void onTextChanged() {
        // When the text changes, set the mNeedsResize flag so the next layout
        // fits the size of the text
        mNeedsResize = true;
        // Since the text has changed, reset the text size to the original
        resetTextSize();
    }

    @Override
    public void resetTextSize() {
        if (!mEnableAlgo) {
            return;
        }
        if (mTextSize > 0) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            // A reset also replaces any max set through setMaxTextSize with the base size.
            mMaxTextSize = mTextSize;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        if (!mEnableAlgo) {
            return;
        }

        // Only a real dimension change forces a resize; the same size does not.
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    public void setOnResizeListener(OnTextResizeListener listener) {
        mTextResizeListener = listener;
    }

    @Override
    public void setTextSize() {
        mTextSize = mTextView.getTextSize();
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        mSpacingMult = mult;
        mSpacingAdd = add;
    }

    @Override
    public float getMaxTextSize() {
        return mMaxTextSize;
    }

    @Override
    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;

        if (!mEnableAlgo) {
            return;
        }

        mTextView.requestLayout();
        mTextView.invalidate();
    }

    @Override
    public float getMinTextSize() {
        return mMinTextSize;
    }

    @Override
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;

        if (!mEnableAlgo) {
            return;
        }

        mTextView.requestLayout();
        mTextView.invalidate();
    }

    @Override
    public boolean getAddEllipsis() {
        return mAddEllipsis;
    }

    @Override
    public void setAddEllipsis(boolean addEllipsis) {
        mAddEllipsis = addEllipsis;
    }

    @Override
    public void layout(boolean changed, int left, int top, int right, int bottom) {

        if (!mEnableAlgo) {
            return;
        }

        if (changed || mNeedsResize) {
            // Compound padding includes padding plus drawable space, so the limits are the area
            // left for the text itself.
            int widthLimit = (right - left) - mTextView.getCompoundPaddingLeft() - mTextView.getCompoundPaddingRight();
            int heightLimit = (bottom - top) - mTextView.getCompoundPaddingBottom() - mTextView.getCompoundPaddingTop();
            resizeText(widthLimit, heightLimit);
        }
    }

    /**
     * Resize the text size with specified width and height
     *
     * @param width  available width
     * @param height available height
     */
    private void resizeText(int width, int height) {
        CharSequence text = mTextView.getText();
        // Do not resize if the view does not have dimension or there is no text or
        // the textsize has not been initialized
        if (text == null || text.length() == 0 || height <= 0 || width <= 0 || mTextSize == 0) {
            // Returns before the flag is cleared, so the next layout tries again.
            return;
        }
        // Get the text view's paint object
        TextPaint textPaint = mTextView.getPaint();
        // Store the current text size and, if there is a max text size set,
        // use the lesser of that and the default text size
        float oldTextSize = textPaint.getTextSize();
        // Starts from the smaller of the base and max sizes. For example, base 40 and max 30 start
        // at 30.
        float targetTextSize = mTextSize;
        if (mMaxTextSize > 0) {
            targetTextSize = Math.min(mTextSize, mMaxTextSize);
        }
        // Get the required text height
        int textHeight = getTextHeight(text, textPaint, width, targetTextSize);
        // Until we either fit within our text view or we had reached our min text size, incrementally try smaller sizes
        while (((textHeight > height)) && (targetTextSize > mMinTextSize)) {
            // Shrinks 2 px at a time but never below the minimum. For example, from 15 with min
            // 10: 13, 11, 10. Landing exactly on the minimum is what the ellipsis check relies on.
            targetTextSize = Math.max(targetTextSize - 2, mMinTextSize);
            textHeight = getTextHeight(text, textPaint, width, targetTextSize);
        }
        // If we had reached our minimum text size and still don't fit, append a ellipsis
        if (mAddEllipsis && targetTextSize == mMinTextSize && textHeight > height) {
            // Draw using a static layout
            TextPaint paintCopy = new TextPaint(textPaint);
            paintCopy.setTextSize(targetTextSize);
            StaticLayout staticLayout = new StaticLayout(text, paintCopy, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, false);
            // Check that we have a least one line or rendered content
            if (staticLayout.getLineCount() > 0) {
                // Since the line at the specific vertical position would be cut off,
                // we must trim up to the previous line
                int lastLine = staticLayout.getLineForVertical(height) - 1;
                // If the text would not even fit on a single line, clear it
                if (lastLine < 0) {
                    // The first line already crosses the height, so no text is kept.
                    mTextView.setText("");
                }  // Otherwise, trim to the previous line and add an ellipsis
                else {
                    // lastLine is the last line that fits completely above the height limit.
                    int start = staticLayout.getLineStart(lastLine);
                    int end = staticLayout.getLineEnd(lastLine);
                    float lineWidth = staticLayout.getLineWidth(lastLine);
                    float ellipseWidth = paintCopy.measureText(mEllipsis);
                    // Trim characters off until we have enough room to draw the ellipsis
                    while (width < lineWidth + ellipseWidth) {
                        lineWidth = paintCopy.measureText(text.subSequence(start, --end + 1).toString());
                    }
                    // Keeps all text before the trimmed end of the last fitting line and appends
                    // the ellipsis.
                    mTextView.setText(text.subSequence(0, end) + mEllipsis);
                }
            }
        }
        // Apply the target text size and the line spacing
        float baseTextSize = mTextSize; // the view's setTextSize would make the target the base size
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
        mTextSize = baseTextSize;
        setLineSpacing(mSpacingAdd, mSpacingMult);
        // Notify the listener if registered
        if (mTextResizeListener != null) {
            // Reports the paint's size from before this pass and the size just applied.
            mTextResizeListener.onTextResize(mTextView, oldTextSize, targetTextSize);
        }
        // Reset force resize flag
        mNeedsResize = false;
    }

    /**
     * Get the required text height
     *
     * @return the height of the text laid out at the given size
     */
    private int getTextHeight(CharSequence text, TextPaint textPaint, int width, float textSize) {
        // Update the text paint object
        TextPaint paintCopy = new TextPaint(textPaint);
        // Measures on a copy so trial sizes never touch the view's own paint.
        paintCopy.setTextSize(textSize);
        // Draw using a static layout
        StaticLayout staticLayout = new StaticLayout(text, paintCopy, width, Layout.Alignment.ALIGN_NORMAL, mSpacingMult, mSpacingAdd, true);
        // Height follows the current line-spacing multiplier and extra, so setLineSpacing changes
        // the fitted size.
        return staticLayout.getHeight();
    }

    interface OnTextResizeListener {
        void onTextResize(TextView textView, float oldSize, float newSize);
    }
}
