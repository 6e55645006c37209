/*
 * A SurfaceView that owns an android.hardware.Camera, shows its preview and, on request, turns one
 * preview frame into a Bitmap handed to a callback. onResume, toggleCamera or resumeCamera open a
 * camera, and surfaceCreated sets the preview size, orientation and flash and then starts the
 * preview. The private no-argument surfaceCreated and open() rerun that setup after a camera is
 * opened, and onPause stops and releases the camera. shot() sets a flag that the next
 * onPreviewFrame reads, so capture happens on the preview-callback path.
 */
package com.jallevan.perfectshoes;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraView extends SurfaceView
        implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "CameraFaceView";
    /**
     * Index passed to Camera.open. toggleCamera flips it between 0 and 1, setFrontCamera sets 1,
     * and onPreviewFrame mirrors the shot when it is not 0.
     */
    private int currentCameraId = 0;
    private BitmapFactory.Options options = new BitmapFactory.Options();

    /**
     * Set by shot() and cleared by the next frame that handles it, so each call yields at most one
     * bitmap.
     */
    private boolean screenshot = false;
    private SurfaceHolder mCamSH;
    private Camera mCam;
    private Context context;

    private int surfaceWidth, surfaceHeight;
    private boolean isEnabledFlash = false;

    /**
     * Holds the most recent captured bitmap after rotation and scaling.
     */
    public Bitmap cam_bmp = null;

    public  int getCameraNums()
    {
        return Camera.getNumberOfCameras();
    }

    public CameraView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;
        mCamSH = this.getHolder();
        mCamSH.addCallback(this);
        // Push-buffer surfaces are what older Android versions need for a camera preview.
        mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setKeepScreenOn(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    //バックグラウンドから復帰、画面切替等
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            if (mCam != null) {
                // Attaching the display and frame callback before startPreview routes every
                // preview frame to onPreviewFrame.
                mCam.setPreviewDisplay(mCamSH);
                mCam.setPreviewCallback(this);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //プレビューサイズを設定
        if (null != mCam) {
            // Get the preview size.
            Camera.Size size = mCam.getParameters().getPreviewSize();
            // A 640x480 preview gives an aspect of about 1.333.
            float aspect = (float)size.width / size.height;

            // Flash is set only on devices that report a flash, and the torch only on a camera that
            // supports it. enableFlash() takes effect at the next surfaceCreated().
            if (checkFlash()) {
                Camera.Parameters params = mCam.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                if (isEnabledFlash && flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCam.setParameters(params);
                }else{
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCam.setParameters(params);
                }
            }


            int w = this.getWidth();
            int h = this.getHeight();

            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                mCam.setDisplayOrientation(0);
                surfaceWidth = w;
                // In landscape the preview is not rotated, so a 1080-wide view with aspect 1.333
                // gets height 810.
                surfaceHeight = (int)(w / aspect);
            }
            else {
                mCam.setDisplayOrientation(90);
                surfaceWidth = w;
                // In portrait the preview is turned 90 degrees, so the long side runs vertically:
                // 1080 * 1.333 gives 1440.
                surfaceHeight = (int)(w * aspect);
            }

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(surfaceWidth, surfaceHeight);
            lp.topMargin=0;
            // A negative margin equal to the overflow, for example 1440 against a 1200-high view
            // giving -240, lets the taller surface extend past the bottom.
            lp.bottomMargin = -(surfaceHeight - getHeight());

            // Sizes the surface buffer to the computed size rather than to the layout size.
            getHolder().setFixedSize(surfaceWidth, surfaceHeight);

            setLayoutParams(lp);

            Log.d("eee", "set size "+surfaceWidth+"x"+surfaceHeight);

            mCam.startPreview();
        }
    }

    //フラッシュ機能の有無を確認
    public boolean checkFlash()
    {
        // This reports a device-wide feature, not whether the current camera has a flash, so the
        // torch is also checked against the supported modes.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }


    public void enableFlash(boolean enable)
    {
        // Only stores the flag; no camera parameter changes here.
        this.isEnabledFlash = enable;
    }

    //カメラ起動中に画面が変わったとき
    @Override
    public void surfaceChanged(SurfaceHolder s, int f, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }


    /**
     * Reruns preview setup on the holder after a camera has been (re)opened.
     */
    private void surfaceCreated()
    {
        surfaceCreated(this.mCamSH);
    }

    private CameraViewCallback callback = null;
    public void setCallback(CameraViewCallback c)
    {
        this.callback = c;
    }

    public interface CameraViewCallback
    {
        void OnShot(Bitmap bmp);
    }

    public void shot()
    {
        this.screenshot = true;
    }

    public void toggleCamera()
    {
        // The previous camera must be released before another one can be opened.
        if(null != mCam)
        {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }

        if(currentCameraId == 0)
            currentCameraId = 1;
        else
            currentCameraId = 0;

        try{

            // If opening fails, mCam stays null and the surfaceCreated call below skips all setup.
            mCam = Camera.open(currentCameraId);
        }
        catch(Exception e){

        }

        surfaceCreated();
    }

    /**
     * Reopens the camera at the current index and restarts its preview.
     */
    public void resumeCamera()
    {
        if(null != mCam)
        {
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }

        if(currentCameraId == 0)
            currentCameraId = 0;
        else
            currentCameraId = 1;

        try{

            mCam = Camera.open(currentCameraId);
        }
        catch(Exception e){

        }

        surfaceCreated();
    }

    //毎フレーム実行される
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        //撮影サイズを取得
        Camera.Parameters parameters = camera.getParameters();

        // The NV21 frame in data is laid out at the preview size, not the view size.
        int width = parameters.getPreviewSize().width;
        int height = parameters.getPreviewSize().height;

        //画面キャプチャ設定の場合１フレーム分のバイナリデータから画像を生成
        if (screenshot) {
            //スクリーンショットフラグをリセット
            screenshot = false;

            //ストリーム
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            //YUVからBitmapに変換
            Rect rect = new Rect(0, 0, width, height);
            YuvImage yuvimage = new YuvImage(data,
                    ImageFormat.NV21, width, height, null);
            // Quality 100 keeps JPEG loss to a minimum before the frame is decoded again.
            yuvimage.compressToJpeg(rect, 100, outstr);

            // RGB_565 uses 2 bytes per pixel instead of 4.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The shot is turned as far as the preview is (0 in landscape, 90 in portrait). Camera 0
            // is only rotated. Any other camera is also mirrored horizontally, so the shot matches
            // what the user saw.
            float angle = getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE ? 0f : 90f;
            if (currentCameraId == 0) {
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(),
                        0, outstr.size(), options), angle, false);
            } else {
                cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(),
                        0, outstr.size(), options), angle, true);
            }

            if(getWidth() > width || getHeight() > height)
            {
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, getWidth(), getHeight(), false);
            }

            // createScaledBitmap needs positive sizes, so scaling to the view happens only once
            // the view has been laid out.
            if(getWidth() > 0 && getHeight() > 0)
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, getWidth(), getHeight(), false);

            // Delivered on the thread that runs preview callbacks.
            if(callback != null && cam_bmp != null)
                callback.OnShot(cam_bmp);
        }
    }

    /**
     * Applies an optional horizontal mirror, then a rotation, and returns a new bitmap.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
    {
        Matrix matrix = new Matrix();
        if(flip)
            matrix.preScale(-1, 1);
        matrix.postRotate(angle);
        // createBitmap sizes the output to the transformed bounds, so a 640x480 source rotated 90
        // degrees comes back 480x640.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }


    public void onPause() {
        if (null != mCam) {
            // The callback is cleared before stopping so no further frames reach onPreviewFrame.
            mCam.setPreviewCallback(null);
            mCam.stopPreview();
            mCam.release();
            mCam = null;
        }
    }

    /**
     * Only opens the camera; the preview starts when surfaceCreated runs, either from the holder
     * or through open().
     */
    public void onResume() {
        try{
            mCam = Camera.open(currentCameraId);
        }
        catch(Exception e){
        }
    }

    public void open()
    {
        surfaceCreated();
    }

    public void setFrontCamera()
    {
        // Only changes the index; it takes effect the next time a camera is opened.
        if (Camera.getNumberOfCameras() > 1)
            currentCameraId = 1;
    }
}
