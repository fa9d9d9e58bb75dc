/*
 * Shows a circular profile picture: either a gender's default image with "add" labels, or the
 * user's photo with a "change" label. Both entry points end in updatePicture, whose background
 * task crops the bitmap to a centered square, blends a whitening overlay along its bottom and
 * masks it to a circle. The result is then cross-faded in on the UI thread. User photos are first
 * decoded at a reduced sample size on a background thread by SetPictureTask.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.strongswan.android.R;

public class IG_AddChildPictureView extends RelativeLayout {
  private final ImageView mPicture;

  public IG_AddChildPictureView(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context, R.layout.add_child_picture_view, this);

    mPicture = (ImageView) findViewById(R.id.app_picture_image);
  }

  public void setDefaultPicture(Constants.Gender gender) {

    // For UNKNOWN or any other gender, the picture and labels stay as they are.
    switch (gender) {
      case BOY: {
        Bitmap bitmap = BitmapFactory.decodeResource(
            getResources(), R.drawable.add_picture_boy
            );
        updatePicture(bitmap);
        updateTexts(true);
      } break;

      case GIRL: {
        Bitmap bitmap = BitmapFactory.decodeResource(
            getResources(), R.drawable.add_picture_girl
            );
        updatePicture(bitmap);
        updateTexts(true);
      } break;

      default: break;
    }
  }

    /**
     * The labels switch at once, but the image appears only after both background tasks finish.
     */
    public void setPicture(String picture) {
            new SetPictureTask().execute(picture);
            updateTexts(false);
        }

  private void updatePicture(Bitmap bitmap) {
            new UpdatePictureTask().execute(bitmap);
        }

  /**
   * true shows the add label and the plus sign and hides the change label; false does the reverse.
   */
  private void updateTexts(boolean visible) {
    findViewById(R.id.add_picture_text).setVisibility(visible ? VISIBLE : GONE);
    findViewById(R.id.add_picture_plus).setVisibility(visible ? VISIBLE : GONE);
    findViewById(R.id.change_picture_text).setVisibility(visible ? GONE : VISIBLE);
  }

  private class SetPictureTask extends AsyncTask<String, Void, Bitmap> {
    @Override
    protected Bitmap doInBackground(String... picturePath) {
      // The dimension is converted to pixels, truncated to an int, and used as both target width
      // and height for sampling.
      int size
        = (int)getResources().getDimension(R.dimen.add_protection_add_picture_size);
      return IG_BitmapUtils.decodeSampledBitmapFromFile(
          picturePath[0], size, size
          );
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      updatePicture(bitmap);
    }
  }

  private class UpdatePictureTask extends AsyncTask<Bitmap, Void, Bitmap> {
    @Override
      protected Bitmap doInBackground(Bitmap... bitmap) {
        return IG_BitmapUtils.maskToCenteredCircle(IG_BitmapUtils.simpleBlendAlignBottom(
              IG_BitmapUtils.centerSquare(bitmap[0]),
              BitmapFactory.decodeResource(
                getResources(),
                R.drawable.add_picture_text_whitener
                )
              ));
        }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      // The first image is set directly, since there is nothing to fade from.
      if (mPicture.getDrawable() == null) {
        mPicture.setImageBitmap(bitmap);
      } else {

        Drawable currentDrawable = mPicture.getDrawable();
        if (currentDrawable instanceof TransitionDrawable) {
          currentDrawable = ((TransitionDrawable)currentDrawable).getCurrent();
        }

        final TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
            currentDrawable, new BitmapDrawable(getResources(), bitmap)
            });

        mPicture.setImageDrawable(drawable);
        drawable.startTransition(120);

        // Once the 120 ms fade is over, the plain bitmap replaces the two-layer drawable, so the
        // view ends up holding a single bitmap.
        postDelayed(new Runnable() {
          @Override
          public void run() {
            mPicture.setImageBitmap(bitmap);
          }
        }, 120);
      }
    }
  }
}
