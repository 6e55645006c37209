package com.jallevan.perfectshoes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevan.editor.ImageEditorFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * What the app does, each part run from MainActivity as a user runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        // The camera is opened half a second after resume.
        idle(500);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void clickEditor(int id) {
        editor().getView().findViewById(id).performClick();
    }

    private ImageEditorFragment editor() {
        return (ImageEditorFragment) activity.getSupportFragmentManager().findFragmentById(R.id.editor);
    }

    // A pixel of the editor's picture, at a fraction of its width and height.
    private int pixel(double x, double y) {
        Bitmap result = editor().getResult();
        return result.getPixel((int) (result.getWidth() * x), (int) (result.getHeight() * y));
    }

    // The colour of the shoe that photoWithShoe adds.
    private int shoe() {
        Bitmap picture = BitmapFactory.decodeResource(activity.getResources(), R.drawable.i_5);
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    private Camera camera() {
        return ReflectionHelpers.getField(activity.camera, "mCam");
    }

    // The thumbnail at index on the first catalog page.
    private View thumbnail(int index) {
        ViewGroup pager = (ViewGroup) ((ViewGroup) view(R.id.tlist)).getChildAt(0);
        ViewGroup page = (ViewGroup) ((ViewGroup) pager.getChildAt(0)).getChildAt(0);
        return page.getChildAt(index);
    }

    // A grey photo from the camera, then the fifth shoe of the first page added over it: state 4.
    private void photoWithShoe() {
        activity.OnShot(Bitmap.createBitmap(new int[]{Color.GRAY}, 1, 1, Bitmap.Config.ARGB_8888));
        clickEditor(R.id.add);
        thumbnail(4).performClick();
    }

    // Opens the camera, shoots and delivers an NV21 frame of the default 640x480 preview, grey
    // at level top in its upper half and bottom in its lower half.
    private void shoot(int top, int bottom) {
        click(R.id.start_btn);
        click(R.id.shot);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, 0, 640 * 240, (byte) top);
        Arrays.fill(frame, 640 * 240, 640 * 480, (byte) bottom);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        shadowOf(camera()).invokePreviewCallback(frame);
    }

    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        editor().getView().findViewById(R.id.image_editor).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual)) < 24);
    }

    private void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    // The app opens on its menu; the catalog is built at the first window focus.
    @Test
    public void opensOnMenuWithCatalog() {
        assertTrue(shown(R.id.menu));
        ViewPager pager = (ViewPager) ((ViewGroup) view(R.id.tlist)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        for (int i = 0; i < 2; i++)
            assertEquals(9, ((ViewGroup) ((ViewGroup) pager.getChildAt(i)).getChildAt(0)).getChildCount());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) view(R.id.thumbs_cat)).getChildAt(0)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals("Shoes", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Boots", ((TextView) tabs.getChildAt(1)).getText().toString());
    }

    // Other opens the store search, or the web address when no store app takes it.
    @Test
    public void otherOpensStoreSearchOrWeb() {
        click(R.id.other);
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:JalleVan+Apps"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.other);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    // Repeat returns to the menu with the editor emptied.
    @Test
    public void repeatReturnsToMenu() {
        photoWithShoe();
        clickEditor(R.id.done);
        click(R.id.repeat);
        assertTrue(shown(R.id.menu));
        assertFalse(shown(R.id.editor_layout));
        assertEquals(0, pixel(0.5, 0.5));
    }

    // The back key in each state.
    @Test
    public void backKeyPerState() {
        click(R.id.start_btn);
        activity.onBackPressed();
        assertTrue(shown(R.id.menu));

        photoWithShoe();
        clickEditor(R.id.add);
        activity.onBackPressed();
        assertFalse(shown(R.id.catlist));
        assertEquals(shoe(), pixel(0.5, 0.5));

        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.really_quit), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(shown(R.id.editor_layout));

        activity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(shown(R.id.menu));
        assertEquals(0, pixel(0.5, 0.5));
    }

    // A thumbnail puts its full picture into the editor; back2cat adds nothing.
    @Test
    public void catalogAddsShoe() {
        activity.OnShot(Bitmap.createBitmap(new int[]{Color.GRAY}, 1, 1, Bitmap.Config.ARGB_8888));
        clickEditor(R.id.add);
        assertTrue(shown(R.id.catlist));
        click(R.id.back2cat);
        assertFalse(shown(R.id.catlist));
        assertEquals(Color.GRAY, pixel(0.5, 0.5));

        clickEditor(R.id.add);
        thumbnail(4).performClick();
        assertTrue(shown(R.id.editor_layout));
        assertFalse(shown(R.id.catlist));
        assertEquals(shoe(), pixel(0.5, 0.5));
    }

    // One finger drags the shoe, a second scales it; in FINAL mode touches do nothing.
    @Test
    public void touchMovesAndScalesShoe() {
        photoWithShoe();
        int shoe = shoe();
        float x = view(R.id.editor_layout).getWidth() / 2f, y = view(R.id.editor_layout).getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, y + 100);
        touch(MotionEvent.ACTION_UP, x, y + 100);
        assertEquals(Color.GRAY, pixel(0.5, 0.5));
        assertEquals(shoe, editor().getResult().getPixel((int) x, (int) y + 100));

        assertEquals(Color.GRAY, editor().getResult().getPixel(5, (int) y + 100));
        touch(MotionEvent.ACTION_DOWN, x, y + 100);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y + 100, x + 40, y + 100);
        touch(MotionEvent.ACTION_MOVE, x, y + 100, x + 80, y + 100);
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y + 100, x + 80, y + 100);
        touch(MotionEvent.ACTION_UP, x, y + 100);
        assertNear(shoe, editor().getResult().getPixel(5, (int) y + 100));

        clickEditor(R.id.done);
        touch(MotionEvent.ACTION_DOWN, x, y + 100);
        touch(MotionEvent.ACTION_MOVE, x, y);
        assertEquals(shoe, editor().getResult().getPixel((int) x, (int) y + 100));
    }

    // Done composes photo and shoe for the final screen; undone goes back keeping them.
    @Test
    public void doneAndUndone() {
        photoWithShoe();
        clickEditor(R.id.done);
        assertTrue(shown(R.id.saveMenu));
        Bitmap result = ReflectionHelpers.getField(activity, "bitmap");
        assertEquals(Color.GRAY, result.getPixel(result.getWidth() / 2, result.getHeight() / 4));
        assertEquals(shoe(), result.getPixel(result.getWidth() / 2, result.getHeight() / 2));

        clickEditor(R.id.undone);
        assertFalse(shown(R.id.saveMenu));
        assertEquals(View.VISIBLE, editor().getView().findViewById(R.id.done).getVisibility());
        assertEquals(Color.GRAY, pixel(0.5, 0.25));
        assertEquals(shoe(), pixel(0.5, 0.5));
    }

    // The start-up Wazz ad is shown once it is ready, and not again within a day.
    @Test
    public void startUpAdOncePerDay() {
        assertEquals(1, activity.wazzAdvertising.shownAds);
        assertFalse(activity.sFun.checkWazzAdShow());
        open();
        assertEquals(0, activity.wazzAdvertising.shownAds);
    }

    // Every second screen change shows an ad, the Wazz one when it is ready.
    @Test
    public void adOnEverySecondScreenChange() {
        click(R.id.start_btn);
        activity.onBackPressed();
        click(R.id.start_btn);
        assertEquals(2, activity.adV.shownAds);
        activity.wazzAdvertising.loadAd(true);
        activity.onBackPressed();
        click(R.id.start_btn);
        assertEquals(2, activity.adV.shownAds);
        assertEquals(2, activity.wazzAdvertising.shownAds);
    }

    // A picked photo reaches the editor turned upright; a cancelled pick reopens the camera.
    @Test
    public void galleryPhotoTurnedIntoEditor() throws Exception {
        // Red on the left, blue on the right, to be turned by 90 degrees: red on top, blue below.
        Bitmap photo = Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        Canvas left = new Canvas(photo);
        left.clipRect(0, 0, 800, 1000);
        left.drawColor(Color.RED);
        File file = new File(activity.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.more_btn);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(shown(R.id.editor_layout));
        assertNear(Color.RED, pixel(0.5, 0.2));
        assertNear(Color.BLUE, pixel(0.5, 0.8));

        camera().stopPreview();
        click(R.id.more_btn);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    // The gallery photo is decoded with a power-of-two sample size, no smaller than asked.
    @Test
    public void sampledDecodeKeepsAskedSize() throws Exception {
        File file = new File(activity.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap decoded = SFun.decodeSampledBitmapFromUri(file.getPath(), 320, 470);
        assertEquals(800, decoded.getWidth());
        assertEquals(500, decoded.getHeight());
        assertEquals(0, SFun.getCameraPhotoOrientation(activity, Uri.fromFile(file), file.getPath()));
    }

    // Start opens the camera screen and asks for the camera; the answer is told.
    @Test
    public void startAsksForCamera() {
        click(R.id.start_btn);
        assertTrue(shown(R.id.bbg));
        assertFalse(shown(R.id.menu));
        assertFalse(shown(R.id.useOtherCamera));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_notgranted), ShadowToast.getTextOfLatestToast());

        camera().stopPreview();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.permission_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    // A shot takes the next preview frame as the editor's photo, with a flash.
    @Test
    public void shotPutsFrameIntoEditor() {
        shoot(200, 200);
        assertTrue(shown(R.id.editor_layout));
        assertFalse(shown(R.id.bbg));
        assertTrue(shown(R.id.flash));
        assertNear(Color.rgb(200, 200, 200), pixel(0.5, 0.5));
    }

    // In landscape the preview is not turned, so neither is the shot: a frame bright above
    // and dark below stays so.
    @Test
    @Config(qualifiers = "land")
    public void landscapeShotIsNotTurned() {
        shoot(200, 0);
        assertNear(Color.rgb(200, 200, 200), pixel(0.25, 0.25));
        assertNear(Color.BLACK, pixel(0.25, 0.75));
    }

    // With two cameras the switch shows and toggles between them.
    @Test
    public void switchesBetweenTwoCameras() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        open();
        click(R.id.start_btn);
        assertTrue(shown(R.id.useOtherCamera));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity.camera.enableFlash(true);
        click(R.id.useOtherCamera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // This camera lists no torch, so the flash is left off instead of failing.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
        click(R.id.useOtherCamera);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    // Pause releases the camera, resume opens it again.
    @Test
    public void pauseReleasesAndResumeReopensCamera() {
        Camera before = camera();
        controller.pause();
        assertTrue(shadowOf(before).isReleased());
        // A pause within half a second of resuming cancels the delayed reopening.
        controller.resume().pause();
        idle(500);
        assertEquals(null, camera());
        controller.resume();
        idle(500);
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    // Save stores the final picture as a JPEG in Pictures and tells the gallery.
    @Test
    public void saveStoresPictureInGallery() {
        photoWithShoe();
        clickEditor(R.id.done);
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.save);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        Bitmap result = ReflectionHelpers.getField(activity, "bitmap");
        assertEquals(result.getWidth(), picture.getWidth());
        assertEquals(result.getHeight(), picture.getHeight());
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    // Instagram, vk and share hand the picture and the post text to their apps.
    @Test
    public void sharesPictureWithText() {
        photoWithShoe();
        clickEditor(R.id.done);
        String text = activity.getString(R.string.post_desc) + " " + activity.getString(R.string.hash)
                + " " + activity.getString(R.string.url);

        click(R.id.instagram);
        Intent insta = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.instagram.android", insta.getPackage());
        assertEquals(text, insta.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = insta.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(BitmapFactory.decodeFile(image.getPath()).getWidth() > 0);

        click(R.id.vk);
        ShadowActivity.IntentForResult vk = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.vkontakte.android", vk.intent.getPackage());
        assertEquals(text, vk.intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, activity.shareAll.activityResultVK(vk.requestCode, Activity.RESULT_OK, null));
        assertEquals(1, activity.shareAll.activityResultVK(1, Activity.RESULT_OK, null));

        click(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity.getApplication()).checkActivities(true);
        click(R.id.instagram);
        assertEquals(activity.getString(R.string.no_app), ShadowToast.getTextOfLatestToast());
    }
}
