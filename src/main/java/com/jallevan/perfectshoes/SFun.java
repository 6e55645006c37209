package com.jallevan.perfectshoes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

/**
 * Small helpers: the app's stored values and the photo picked from the gallery.
 */
public class SFun {

    // The start-up Wazz ad is shown at most once a day.
    private static final long WAZZAD_PERIOD = 24 * 60 * 60 * 1000L;

    private SharedPreferences prefs;

    public SFun(Activity activity) {
        prefs = activity.getSharedPreferences("sfun", Context.MODE_PRIVATE);
    }

    public void setVar(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }

    // True when no start-up Wazz ad has been shown within the last day.
    public boolean checkWazzAdShow() {
        long shown = Long.parseLong(prefs.getString("wazzad_showtime", "0"));
        return System.currentTimeMillis() - shown >= WAZZAD_PERIOD;
    }

    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String[] column = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, column, null, null, null);
        if (cursor == null) return null;
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column[0])) : null;
        } finally {
            cursor.close();
        }
    }

    // How far the picture must be turned to stand upright, from its EXIF orientation.
    public static int getCameraPhotoOrientation(Context context, Uri uri, String path) {
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    // Decodes with the largest power-of-two sample size that keeps the picture at least as large
    // as asked.
    public static Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
