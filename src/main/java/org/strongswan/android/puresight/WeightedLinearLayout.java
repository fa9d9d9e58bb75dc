package org.strongswan.android.puresight;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import org.strongswan.android.R;

public class WeightedLinearLayout extends LinearLayout
{
	/**
	 * The fraction of the screen to use in landscape mode.
	 */
	private float mMajorWeight;

	/**
	 * The fraction of the screen to use in portrait mode.
	 */
	private float mMinorWeight;

	/**
	 * A special Layout that allows you to set the desired width and/or height
	 * as a percentage of the screen size.
	 * 
	 * @param context
	 *            The context
	 */
	public WeightedLinearLayout(Context context)
	{
		super(context);
	}

	/**
	 * A special Layout that allows you to set the desired width and/or height
	 * as a percentage of the screen size. This should be declared within an
	 * XML layout to ensure that the attributes are properly set. You can set
	 * both a major and a minor weight. The minor weight is used when the device
	 * is in portrait mode, and the major value is used in landscape mode.
	 * 
	 * @param context
	 *            The context
	 * 
	 * @param attrs
	 *            The attributes
	 */
	public WeightedLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		/*
		 * Retrieve this view's attributes.
		 */
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.WeightedLinearLayout);

		// A missing value gives 0, which turns widening off.
		mMajorWeight = typedArray.getFloat(R.styleable.WeightedLinearLayout_majorWeight, 0.0f);

		mMinorWeight = typedArray.getFloat(R.styleable.WeightedLinearLayout_minorWeight, 0.0f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		DisplayMetrics metrics = getContext().getResources()
				.getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;

		// Orientation comes from the whole display, not from this view. A square screen counts as
		// landscape.
		boolean portrait = (width < height);

		// Only an AT_MOST width can be widened. EXACTLY and UNSPECIFIED widths are left as
		// measured.
		boolean adjust = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = this.getMeasuredWidth();
		int measuredHeight = this.getMeasuredHeight();

		int minWidth = measuredWidth;
		int minHeight = measuredHeight;

		float weight = portrait ? mMinorWeight : mMajorWeight;

		// Widens only up to a fraction of the screen width. With width 1080 and weight 0.9 the
		// minimum is 972: a view measured at 600 is re-measured at 972, and one at 1000 is kept.
		if (adjust && weight > 0.0f && (minWidth < width * weight))
		{
			minWidth = (int) (width * weight);
		}
		else
		{
			adjust = false;
		}

		/*
		 * If adjustments are needed, reset minimum width and maximum sizes and
		 * re-measure this view.
		 */
		if (adjust)
		{
			int minWSpec = MeasureSpec.makeMeasureSpec(minWidth,
					MeasureSpec.EXACTLY);
			// The height is pinned to the first measurement so widening does not change it.
			int minHSpec = MeasureSpec.makeMeasureSpec(minHeight,
					MeasureSpec.EXACTLY);

			super.onMeasure(minWSpec, minHSpec);
		}
	}
}
