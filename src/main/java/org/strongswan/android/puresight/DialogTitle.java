package org.strongswan.android.puresight;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import org.strongswan.android.R;

/**
 * A title that stays on one line unless that line would be cut off, in which case it switches to
 * two lines with smaller text.
 */
public class DialogTitle extends TextView{

	public DialogTitle(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public DialogTitle(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public DialogTitle(final Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Must measure first, because the layout is null or stale until then and the ellipsis
		// check needs it.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final Layout layout = getLayout();
		if (layout != null) {
			final int lines = layout.getLineCount();
			if (lines > 0) {
				// if the last line is ellipsized, allow a second line with a smaller text size
				final int ellipsisCount = layout.getEllipsisCount(lines-1);
				if (ellipsisCount > 0) {
					setSingleLine(false);
					// The size is read from the medium text appearance. The fallback is 20 dp in px,
					// so a density of 2.0 gives 40.
					final TypedArray appearance = getContext().obtainStyledAttributes(android.R.style.TextAppearance_Medium,
							R.styleable.TextAppearance);
					setTextSize(TypedValue.COMPLEX_UNIT_PX, appearance.getDimensionPixelSize(R.styleable.TextAppearance_android_textSize,
							(int)(20 * getResources().getDisplayMetrics().density)));
					appearance.recycle();
					setMaxLines(2);
					// Measure again, because the size and line settings changed after the first
					// pass. Without this the view keeps the single-line measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
		}
	}
}
