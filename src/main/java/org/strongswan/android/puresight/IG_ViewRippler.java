/*
 * Draws a touch ripple on a view: a circle that grows from the touch point, then fades out. The
 * constructor installs itself as the view's touch listener. ACTION_DOWN restarts the animation,
 * while the view's drawing code must call makeRipple to paint the circle. Two runnables on one
 * Handler drive the animation: mIncrease grows the radius each frame until it covers the view,
 * then hands over to mDecrease, which fades the alpha to zero.
 */
package org.strongswan.android.puresight;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import org.strongswan.android.R;

public class IG_ViewRippler implements IG_IViewRippleEffectAlgo, View.OnTouchListener {

    /**
     * Frame interval in milliseconds, about 60 frames per second.
     */
    private final int INVALIDATE_RATE = 16;
    /**
     * Pixels added to the radius each frame.
     */
    private final int INCREASE_SPEED = 50;
    /**
     * Alpha multiplier each fade frame; the int result is truncated, e.g. 255 becomes 229, then
     * 206, and it ends when 1 becomes 0.
     */
    private final float ALPHA_DECREASE_RATE = 0.9f;

    private View mView;
    private Paint mCirclePaint = new Paint();
    private double mDrawRadius = 0;
    private int x;
    private int y;
    private int mMaskColor;
    /**
     * A Handler built with no Looper runs the runnables on the thread that created this object.
     */
    private Handler mHandler = new Handler();

    private Runnable mDecrease = new Runnable() {

        @Override
        public void run() {
            mView.invalidate();

            int alpha = Math.round(Color.alpha(mCirclePaint.getColor()));

            // The alpha is checked before it is reduced, so the frame that reads 0 is the last one
            // and redraws once more without reposting.
            if (alpha > 0) {
                mHandler.postDelayed(this, INVALIDATE_RATE);
            } else {
                mView.invalidate();
            }

            alpha *= ALPHA_DECREASE_RATE;

            int newColor = Color.argb(alpha, Color.red(mMaskColor), Color.green(mMaskColor), Color.blue(mMaskColor));

            mCirclePaint.setColor(newColor);

        }
    };

    private Runnable mIncrease = new Runnable() {

        @Override
        public void run() {

            mView.invalidate();

            int diameter = Math.max(mView.getWidth(), mView.getHeight());

            // The check runs before the increase, so with a 300 px wide view the radius goes 251,
            // then 301, and the fade starts on the next frame with the radius at 351.
            if (mDrawRadius < diameter) {
                mHandler.postDelayed(this, INVALIDATE_RATE);
            } else {

                mHandler.postDelayed(mDecrease, INVALIDATE_RATE);
            }

            mDrawRadius += INCREASE_SPEED;

        }
    };

    public IG_ViewRippler(View currentView) {

        this.mView = currentView;
        init();

    }

    private void init() {
        mCirclePaint.setAntiAlias(true);

        int currentapiVersion = Build.VERSION.SDK_INT;

        if (currentapiVersion >= Build.VERSION_CODES.M) {
                // The two-argument getColor takes a theme and exists only from Android M; older
                // releases use the one-argument form.
                mMaskColor = mView.getContext().getApplicationContext().getResources().getColor(R.color.onTop, null);
        } else {
                mMaskColor = mView.getContext().getApplicationContext().getResources().getColor(R.color.onTop);
        }

        mCirclePaint.setColor(mMaskColor);
        mCirclePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mCirclePaint.setStrokeWidth(2);
        // Registering as the touch listener here means creating the rippler is enough to enable
        // it.
        mView.setOnTouchListener(this);
    }

    private void startAnimation(int x, int y) {

        this.x = x;
        this.y = y;

        mDrawRadius = 1;

        mCirclePaint.setColor(mMaskColor);

        // Removing both runnables stops a ripple in progress, so a new touch restarts cleanly from
        // radius 1 and full color.
        mHandler.removeCallbacks(mIncrease);
        mHandler.removeCallbacks(mDecrease);

        mHandler.post(mIncrease);

    }

    @Override
    public void makeRipple(Canvas canvas) {
        // Layout editor previews skip the circle.
        if (!this.mView.isInEditMode())
            canvas.drawCircle(x, y, (int) mDrawRadius, mCirclePaint);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startAnimation((int) motionEvent.getX(), (int) motionEvent.getY());
                break;
            case MotionEvent.ACTION_UP:
                view.performClick();
        }
        // Returning true consumes every touch, so ACTION_UP calls performClick to keep click
        // listeners working.
        return true;
    }

}
