/*
 * Lets a user pick an image and optionally crop it, then reports a file path for it to the
 * registered listener. The caller's onActivityResult must forward results here. A pick result
 * (request code 2) starts a square crop that writes to mFileName. The crop result (PIC_CROP) reads
 * that file, saves it as a PNG and passes the new path on. If no crop activity exists, or a save
 * has failed, the picked image's own MediaStore path is reported uncropped.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.strongswan.android.R;

public class IG_ProfilePictureHelper
{
    private static final String TAG = "PS_ProfilePictureHelper";

    /**
     * Request code of the crop activity; onActivityResult tells the two flows apart by this value
     * and REQUEST_CODE_GET_PICTURE.
     */
    private static final int PIC_CROP = 3;
    private static final int REQUEST_CODE_GET_PICTURE = 2;
    /**
     * Receives every resulting path, cropped or uncropped; a null listener just drops results.
     */
    private IG_IOnProfilePictureImagePathChanged mListener;
    /**
     * Output file chosen by crop() and read back in the PIC_CROP branch, so crop() must run first
     * on the same instance.
     */
    private String mFileName = "";
    /**
     * Cleared after a failed save and never set back to true here, so every later pick skips
     * cropping for this helper's lifetime.
     */
    private boolean savePictureSuccessful = true;

    public void setOnProfilePictureImagePathChanged(IG_IOnProfilePictureImagePathChanged listener){
        mListener = listener;
    }

    /**
     * Throws ActivityNotFoundException when no app handles the crop action; onActivityResult
     * catches it and falls back to the uncropped image.
     */
    private void crop(Activity caller, Uri uri) throws ActivityNotFoundException {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(uri, "image/*");
        cropIntent.putExtra("crop", "true");
        // Aspect 1:1 with a 1000 x 1000 output gives a square picture.
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 1000);
        cropIntent.putExtra("outputY", 1000);

        // From Android Q the output goes under the app's own external files dir; older releases
        // use the shared external storage root, both named with the current time in milliseconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            mFileName = caller.getApplicationContext().getExternalFilesDir(null) + "/" + "crop"+ System.currentTimeMillis();
        else mFileName              = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+System.currentTimeMillis();
        cropIntent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile( new File( mFileName ) ) );
        // Asks the crop app to write to EXTRA_OUTPUT rather than return the bitmap in the result
        // extras.
        cropIntent.putExtra( "return-data", false );

        caller.startActivityForResult(cropIntent, PIC_CROP);

    }

    /**
     * Resolves the picked URI to a file path through the MediaStore DATA column of the first row
     * and reports it without cropping.
     */
    private void setUnCroppedImage( Activity caller, Uri uri ) {
        String [] proj={MediaStore.Images.Media.DATA};
        Cursor cursor = caller.getContentResolver().query(uri, proj, null, null, null);
        cursor.moveToFirst();

        int column_index = cursor.getColumnIndex(proj[0]);
        String filePath = cursor.getString(column_index);

        if (mListener != null) {
            mListener.onProfilePictureImagePathChanged(filePath);
        }

        cursor.close();
    }

    public void onActivityResult(Activity caller, int requestCode, int resultCode, Intent data ) {
        Bitmap thePic = null;

        // Cancelled or failed results are ignored, so the listener is not called.
        if( resultCode == Activity.RESULT_OK )
        {
            switch( requestCode ) {
                case REQUEST_CODE_GET_PICTURE:
                    Uri selectedImageUri = data.getData();
                    try {
                        // Crops only while no earlier save has failed; after that the picked file
                        // is used as is.
                        if (savePictureSuccessful) {
                            crop(caller, selectedImageUri);
                        } else {
                            setUnCroppedImage(caller, selectedImageUri);
                        }
                    } catch (ActivityNotFoundException anfe) {
                        PSUtils.logException(TAG, "Device doesn't support cropping", anfe);
                        setUnCroppedImage(caller, selectedImageUri);
                    }

                    break;
                case PIC_CROP:
                    Bitmap bitMap = null;
                    try {
                        // Reads the file crop() named; any failure is only logged, leaving bitMap
                        // null for the fallback below.
                        bitMap = MediaStore.Images.Media.getBitmap(caller.getApplicationContext().getContentResolver(), Uri.fromFile(new File(mFileName)));
                    } catch (Exception e) {
                        PSUtils.logException(TAG, "onActivityResult: failed to load image from file: " + mFileName, e);
                    }
                    // Falls back to a bitmap in the "data" extra; if that is missing too, thePic
                    // stays null and the save below fails.
                    if (null == bitMap) {
                        //get the returned data
                        Bundle extras = data.getExtras();

                        //get the cropped bitmap
                        if (extras != null) {
                            thePic = extras.getParcelable("data");
                        }
                    }
                    else thePic = bitMap;
                    // The saved copy always goes to the app's external files dir, named by the
                    // current time in milliseconds.
                    String mTmpProfilePicturePath = caller.getApplicationContext().getExternalFilesDir(null) + "/" + System.currentTimeMillis();
                    if (saveBitmapToFile(mTmpProfilePicturePath, thePic)) {
                        if (null != mListener) {
                            mListener.onProfilePictureImagePathChanged(mTmpProfilePicturePath);
                        }
                    }
                    else {
                        // Marks the failure so the next pick bypasses cropping and reports the
                        // uncropped path.
                        savePictureSuccessful = false;
                        IG_DialogCreator.showErrorDialog (caller, caller.getString(R.string.error_message_unable_to_save_bitmap_to_device) );
                    }
                    break;
            }
        }
    }

    /**
     * Returns true only when the stream opened and compress returned without throwing; a null
     * bitmap throws inside compress and so gives false.
     */
    private boolean saveBitmapToFile(String path, Bitmap bitmap)
    {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(path);
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress( Bitmap.CompressFormat.PNG, 100 /*ignored for PNG*/, fos );

            // true only when both opening and compressing succeeded
            return true;
        } catch (Exception e) {
            PSUtils.logException(TAG, "saveBitmapToFile", e);
        } finally {
            // The finally block runs after either return, so the stream is closed on success as
            // well as on failure.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch ( IOException e ) {
                PSUtils.logException(TAG, "saveBitmapToFile: file close failed", e);
            }
        }

        return false;
    }
}
