/*
 * Static bitmap helpers that decode an image file downsampled by a power of two, crop the centered
 * square of a bitmap (optionally clipped to a circle), and overlay one bitmap scaled to another's
 * width along its bottom edge. File decoding takes two BitmapFactory passes: a bounds-only pass
 * fills the image size, calculateInSampleSize turns it into a factor, and a second pass decodes
 * the pixels. The methods share no state, and each one returns a newly allocated ARGB_8888 bitmap
 * rather than changing its input.
 */
package org.strongswan.android.puresight;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public abstract class IG_BitmapUtils
{
	private final static String TAG = "PS_BitmapUtils";

	/**
	 * Doubles the factor while both halved dimensions, divided by it, still exceed the request.
	 * Example: a 4000x3000 image with a 500x500 request gives halves 2000 and 1500, so the factor
	 * goes 1, 2, 4 and stops at 4 because 1500/4 = 375 is not above 500; the decode is then
	 * 1000x750, still at least the request. An image already within both limits keeps 1.
	 */
	private static int calculateInSampleSize(
			final BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width  = options.outWidth;
		int inSampleSize = 1;

		if( height > reqHeight || width > reqWidth )
		{

			final int halfHeight = height/2;
			final int halfWidth  = width/2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while( (halfHeight/inSampleSize) > reqHeight
					&& (halfWidth/inSampleSize) > reqWidth )
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}	
	public static Bitmap decodeSampledBitmapFromFile(
			String pathName,
			int reqWidth,
			int reqHeight )
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// In bounds-only mode decodeFile allocates no pixels and returns no bitmap, so the result
		// is ignored and only outWidth/outHeight in options are read.
		BitmapFactory.decodeFile( pathName, options );

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize( options, reqWidth, reqHeight );

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// inJustDecodeBounds must be false again before this call, or this pass would also return
		// no bitmap; BitmapFactory returns null if the file cannot be decoded.
		return BitmapFactory.decodeFile( pathName, options );
	}	
	/**
	 * Renders the centered square at double size inside a circular clip, then scales it back down
	 * with filtering, so the circle's edge pixels are averaged. Example: a 300x200 bitmap gives
	 * squareSize 200, a 400x400 canvas, a circle centered at 199.5 with radius 200, source rect
	 * (50,0,250,200) stretched to 400x400, and a final 200x200 result.
	 */
	static public Bitmap maskToCenteredCircle( Bitmap originalBitmap )
	{

		final int width  = originalBitmap.getWidth();
		final int height = originalBitmap.getHeight();

		int squareSize = Math.min( width, height );

		final Bitmap outputBitmap = Bitmap.createBitmap( 2 * squareSize, 2 * squareSize, Bitmap.Config.ARGB_8888 );

		final Canvas canvas = new Canvas( outputBitmap );

		final Path path      = new Path();
		final float size     = 2 * squareSize;
		// Using (size - 1)/2 puts the center on the middle pixel's center, 199.5 for a 400-pixel
		// canvas.
		final float position = (size - 1f)/2f;
		final float circleRadius = size/2f;
		path.addCircle( position, position, circleRadius, Path.Direction.CCW );
		canvas.clipPath( path );

		// Calculate top left corner
		final int xStart = (width - squareSize)/2;
		final int yStart = (height - squareSize)/2;

		final Rect rectSRC = new Rect( xStart, yStart, xStart + squareSize, yStart + squareSize );

		// Desired scaled image
		final Rect dst = new Rect( 0, 0, (int)size, (int)size );
		
		final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		// DST_OVER draws the source behind what is already there; the new output bitmap starts
		// fully transparent, so the source still shows wherever the clip allows.
		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_OVER ) );

		canvas.drawBitmap( originalBitmap, rectSRC, dst, paint);
		final Bitmap result = Bitmap.createScaledBitmap( outputBitmap, squareSize, squareSize, true );
		return result;
	}
	/**
	 * Same centered crop as maskToCenteredCircle but without clipping or rescaling; a 300x200
	 * input yields the 200x200 region starting at x = 50.
	 */
	public static Bitmap centerSquare( Bitmap originalBitmap )
	{

		final int width  = originalBitmap.getWidth();
		final int height = originalBitmap.getHeight();

		int squareSize   = Math.min( width, height );
		final Bitmap outputBitmap = Bitmap.createBitmap( squareSize, squareSize, Bitmap.Config.ARGB_8888 );
		final Canvas canvas = new Canvas( outputBitmap );

		// Calculate top left corner
		final int xStart = (width - squareSize)/2;
		final int yStart = (height - squareSize)/2;

		final Rect rectSRC = new Rect( xStart, yStart, xStart + squareSize, yStart + squareSize );

		// Desired scaled image
		final Rect dst = new Rect( 0, 0, squareSize, squareSize );

		final Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_OVER ) );

		canvas.drawBitmap( originalBitmap, rectSRC, dst, paint);
		return outputBitmap;
	}	
	/**
	 * Draws sourceBitmap unchanged, then draws topBitmap scaled to the full source width, keeping
	 * its aspect ratio for the computed height. Example: source 400x600 and top 200x50 give a
	 * factor of 2.0 and a height of 100, so yPos = 498 and dst = (0,498,400,604); the 106-pixel
	 * rect ends 4 pixels past the bottom, and the canvas clips that part.
	 */
	public static Bitmap simpleBlendAlignBottom( Bitmap sourceBitmap, Bitmap topBitmap )
	{
		final int sWidth  = sourceBitmap.getWidth();
		final int sHeight = sourceBitmap.getHeight();

		final int tWidth  = topBitmap.getWidth();
		final int tHeight = topBitmap.getHeight();

		Bitmap outputBitmap = Bitmap.createBitmap( sWidth, sHeight, Bitmap.Config.ARGB_8888 );

		Canvas canvas = new Canvas( outputBitmap );

		Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG );
		canvas.drawBitmap( sourceBitmap, 0, 0, null );

		// Source
		Rect src = new Rect( 0, 0, tWidth, tHeight );

		int scaleWidth    = sWidth;
		float coeffScale  = (float)scaleWidth/(float)tWidth;
		float scaleHeight = tHeight*coeffScale;

		// Desired scaled image
		int yPos = sHeight - (int)scaleHeight - 2;
		Rect dst = new Rect( 0, yPos, sWidth, sHeight + 4 );
		canvas.drawBitmap( topBitmap, src, dst, paint);

		return outputBitmap;
	}
}
