/*
 * Base activity that sets up a fullscreen window and the content layout, creates the shared ad,
 * share, utility and Wazz advertising helpers, and finds the camera view before the subclass's
 * onCreate continues. init stores this activity as MainActivity.instance, so it must be a
 * MainActivity or the cast throws. It offers requestPermission, routes permission grants to
 * MainActivity.resultRequest and forwards resume and pause to the camera.
 */
package com.jallevan.perfectshoes;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Calendar;

import org.wazzapps.sdk.WazzAdvertising;
import org.wazzapps.sdk.WazzTrackedActivity;

public class StartActivity extends AppCompatActivity
        implements WazzTrackedActivity {

    private static  String LOG_TAG = "";

    private Point displaySize;

    public boolean DEBUG_MODE = false;

    public GAdv adV;
    public SFun sFun;
    public Share shareAll;
    public CameraView camera;

    // Wazz ads
    public WazzAdvertising wazzAdvertising;

    public Handler WazzWaitHdl = new Handler();
    // Shows the Wazz ad once it is ready, polling every 500 ms
    public Runnable WazzWaitRun = new Runnable() {
        @Override
        public void run(){
            if ( wazzAdvertising.isAdReady() ) {
                wazzAdvertising.showAd();
                // Stores the show time in milliseconds under wazzad_showtime.
                sFun.setVar("wazzad_showtime", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            }
            else WazzWaitHdl.postDelayed(WazzWaitRun, 500);
        }
    };

    // Reopens the camera after onResume; onPause cancels it.
    private Handler resumeCameraHdl = new Handler();

    public final int REQUEST_CAMERA = 1;
    public final int REQUEST_WRITE = 2;
    public final int REQUEST_READ = 3;
    public final int REQUEST_RECORD = 4;
    public final int REQUEST_MAP = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features are requested before super.onCreate and setContentView, since features
        // must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before MainActivity.onCreate continues, so views and helpers exist when the
        // subclass wires its listeners.
        init();
    }

    private void init()
    {

        LOG_TAG = getClass().getSimpleName();
        setSizes();
        // The instance must be set before its init is called through getInstance.
        MainActivity.instance = (MainActivity)this;
        MainActivity.getInstance().init();

        adV = new GAdv(this);



        shareAll = new Share(this);
        sFun = new SFun(this);

        wazzAdvertising = new WazzAdvertising(this); // init with context
        // sFun is created first because loadAd takes its checkWazzAdShow result; the poll is
        // posted only after wazzAdvertising exists.
        wazzAdvertising.loadAd(sFun.checkWazzAdShow());
        WazzWaitHdl.post(WazzWaitRun);
        camera = findViewById(R.id.camera);

    }

    private void setSizes()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Pixel size of the default display, read once at init.
        displaySize = new Point(displaymetrics.widthPixels, displaymetrics.heightPixels);
    }


    public Point getDisplaySize() {
        return displaySize;
    }

    @Override
    protected void onStop () {
        super.onStop();
        // Stops the ad poll once the activity is no longer visible.
        WazzWaitHdl.removeCallbacks(WazzWaitRun);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent result)
    {

        // Passes the result on to AppCompat only when the VK share handler returns 1.
        if ( 1 == shareAll.activityResultVK(requestCode, resultCode, result) )
            super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( null!= camera) {camera.onResume();}

        // The camera gets onResume at once and resumeCamera 500 ms later; onPause removes this
        // pending runnable.
        resumeCameraHdl.postDelayed(new Runnable() { @Override public void run() { if ( null!= camera) camera.resumeCamera(); } }, 500 );
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A null token removes every pending callback and message on this handler.
        resumeCameraHdl.removeCallbacksAndMessages(null);
        if ( camera != null ) camera.onPause();
    }

    /**
     * Returns a fixed name for Wazz tracking, whatever the runtime class.
     */
    @Override
    public String getActivityName() {return "MainActivity";}


    // Request permission
    public boolean requestPermission(String[] permission, int requestCode) {

        // Only the first permission is checked. Returns true when granted; otherwise starts the
        // system request and returns false, and the action then runs from
        // onRequestPermissionsResult.
        boolean result = false;

        if ( ActivityCompat.checkSelfPermission(this, permission[0]) ==
                PackageManager.PERMISSION_GRANTED ) result = true;
        else  ActivityCompat.requestPermissions(this,permission,requestCode);
        return result;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {

        switch (requestCode) {
            case REQUEST_CAMERA:
            case REQUEST_WRITE:
            case REQUEST_READ:
            case REQUEST_RECORD:
            case REQUEST_MAP:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Runs the action through the static instance set in init.
                    MainActivity.getInstance().resultRequest(requestCode);
                    Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.permission_notgranted, Toast.LENGTH_SHORT).show();
                }
                return;
            default:
                // Codes this class did not issue go to the default handler.
                super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        }


    }



}
