package com.jallevan.perfectshoes;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the picture to the gallery, or hands it to Instagram's, VK's or any other app to post.
 */
public class Share {

    public enum ShareType { SAVE, INSTA, VK, SHARE }

    // VK's app is started for a result under this code; MainActivity's own codes differ.
    private static final int REQUEST_VK = 100;

    private Activity activity;

    public Share(Activity activity) {
        this.activity = activity;
    }

    public void shareButtons(Bitmap bitmap, ShareType type, String text) {
        if (type == ShareType.SAVE) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(dir, "perfectshoes_" + System.currentTimeMillis() + ".jpg");
            boolean saved = (dir.isDirectory() || dir.mkdirs()) && write(bitmap, file);
            if (saved)
                MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, null, null);
            Toast.makeText(activity, saved ? R.string.saved : R.string.not_saved, Toast.LENGTH_SHORT).show();
            return;
        }

        // The external cache folder is readable by other apps without the WRITE permission.
        File file = new File(activity.getExternalCacheDir(), "perfectshoes.jpg");
        if (!write(bitmap, file)) {
            Toast.makeText(activity, R.string.not_saved, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .putExtra(Intent.EXTRA_TEXT, text);
        try {
            if (type == ShareType.INSTA)
                activity.startActivity(intent.setPackage("com.instagram.android"));
            else if (type == ShareType.VK)
                activity.startActivityForResult(intent.setPackage("com.vkontakte.android"), REQUEST_VK);
            else activity.startActivity(Intent.createChooser(intent, null));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app, Toast.LENGTH_SHORT).show();
        }
    }

    // 0 when the result is VK's, 1 when it belongs to someone else.
    public int activityResultVK(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_VK ? 0 : 1;
    }

    private static boolean write(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            return false;
        }
    }
}
