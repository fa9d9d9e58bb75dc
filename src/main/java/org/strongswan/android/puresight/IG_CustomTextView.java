/*
 * Extends TextView by handing text-size fitting to an IG_AutoResizeAlgo and typeface handling to
 * an IG_FontedTextViewAlgo, both built by init in every constructor. The view forwards text, size,
 * line-spacing and layout events to the resize algorithm, and font and text-appearance changes to
 * the font algorithm, so each algorithm tracks the view's state. The interface methods are thin
 * pass-throughs to these two objects.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import org.strongswan.android.R;

/**
 * Custom TextView that allows auto adjusting text size and custom fonts. Both
 * options are disabled by default and can be enabled through the
 * CustomTextView styleable attributes in XML or by code.
 */
public class IG_CustomTextView extends TextView implements IG_IAutoResizeTextView,
		IG_IFontedTextView {

	private IG_IAutoResizeAlgo mAutoResizeAlgo;
	private IG_IFontedTextViewAlgo mFontAlgo;

	public IG_CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	public IG_CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	/**
	 * For creating the view in code: with no attributes, auto-resize stays off and only the flag
	 * decides whether custom fonts are enabled.
	 */
	public IG_CustomTextView(Context context, boolean enableCustomFonts) {
		super(context);

		init(context, null);

		if (enableCustomFonts) {
			mFontAlgo.enable();
		}
	}

	/**
	 * Runs after super returns, so the algorithm fields are null while TextView's own constructor
	 * runs.
	 */
	private void init(Context context, AttributeSet attrs) {

		mAutoResizeAlgo = new IG_AutoResizeAlgo(this);
		mFontAlgo = new IG_FontedTextViewAlgo(this);

		if (attrs != null) {
			TypedArray a = context
					.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

			// auto resize attribute
			if (a.getBoolean(R.styleable.CustomTextView_autoResize, false)) {
				mAutoResizeAlgo.enable();
			}

			// custom fonts attribute
			if (a.getBoolean(R.styleable.CustomTextView_customFonts, false)) {
				mFontAlgo.enable();
			}

			// The TypedArray is recycled only after both flags are read; setFont below gets the
			// raw attrs instead.
			a.recycle();

			mFontAlgo.setFont(context, attrs);
		}

	}

	@Override
	public void enableAutoResize() {
		mAutoResizeAlgo.enable();
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before,
			final int after) {

		// TextView's constructor can set text before init runs, which leaves mAutoResizeAlgo null;
		// isInEditMode also skips resizing in the layout editor preview.
		if (!isInEditMode() && mAutoResizeAlgo != null) {
			mAutoResizeAlgo.onTextChanged();
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		mAutoResizeAlgo.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void setOnResizeListener(
			final IG_AutoResizeAlgo.OnTextResizeListener onResizeListener) {
		mAutoResizeAlgo.setOnResizeListener(onResizeListener);
	}

	@Override
	public void setTextSize(final float size) {
		// The algorithm is told only after super has applied the new size.
		super.setTextSize(size);
		mAutoResizeAlgo.setTextSize();
	}

	@Override
	public void setTextSize(final int unit, final float size) {
		super.setTextSize(unit, size);
		mAutoResizeAlgo.setTextSize();
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		mAutoResizeAlgo.setLineSpacing(add, mult);
	}

	@Override
	public float getMaxTextSize() {
		return mAutoResizeAlgo.getMaxTextSize();
	}

	@Override
	public void setMaxTextSize(float maxTextSize) {
		mAutoResizeAlgo.setMaxTextSize(maxTextSize);
	}

	@Override
	public float getMinTextSize() {
		return mAutoResizeAlgo.getMinTextSize();
	}

	@Override
	public void setMinTextSize(float minTextSize) {
		mAutoResizeAlgo.setMinTextSize(minTextSize);
	}

	@Override
	public boolean getAddEllipsis() {
		return mAutoResizeAlgo.getAddEllipsis();
	}

	@Override
	public void setAddEllipsis(boolean addEllipsis) {
		mAutoResizeAlgo.setAddEllipsis(addEllipsis);
	}

	@Override
	public void resetTextSize() {
		mAutoResizeAlgo.resetTextSize();
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top,
			final int right, final int bottom) {
		// The resize algorithm sees each layout before TextView's own onLayout runs.
		mAutoResizeAlgo.layout(changed, left, top, right, bottom);
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void enableCustomFonts() {
		mFontAlgo.enable();
	}

	@Override
	public void setFont(int value) {
		mFontAlgo.setFont(getContext(), value);
	}

	@Override
	public void setFont(String value) {
		mFontAlgo.setFont(getContext(), value);
	}

	@Override
	public void setTextAppearance(int value) {
		// The same style id reaches the font algorithm after super has applied that style.
		super.setTextAppearance(value);
		mFontAlgo.setFontAppearance(getContext(), value);
	}
}
