/*
 * Drives the app's screens: a menu, a camera preview, a two-tab thumbnail catalog, an image editor
 * fragment and a final save-and-share panel. All of them live in one layout, and setGameState
 * switches between them by showing and hiding views. Images reach the editor three ways: a catalog
 * thumbnail click adds the matching full-size drawable, CameraView's OnShot adds a photo, and the
 * gallery picker returns a bitmap through onActivityResult. Camera, storage-write and storage-read
 * actions first go through requestPermission, then run in resultRequest, either at once or after
 * the permission dialog. Editor callbacks and the back button move between states, and showAd runs
 * on some transitions.
 */
package com.jallevan.perfectshoes;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.jallevan.editor.ImageEditor;
import com.jallevan.editor.ImageEditorFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends StartActivity implements
        ImageEditorFragment.ImageEditorCallback, CameraView.CameraViewCallback

{
    private String TAG = "perfectt";

    /**
     * Request code for the gallery chooser started in resultRequest; onActivityResult matches on
     * it.
     */
    private static final int SELECT_PICTURE = 1;


    /**
     * Set by StartActivity.init to the running activity so the permission callback there can reach
     * resultRequest.
     */
    public static MainActivity instance;

    public static MainActivity getInstance() {
        return instance;
    }


    private int gameState = 0; // 0 - menu, 1 - camera, 2 - catalog, 3 - catalog hidden, 4 - edit, 5 - final
    /**
     * Index of the picked item inside the current category's list; set to -1 when the editor image
     * comes from the gallery, where state 4 is entered without reset so no list lookup happens.
     */
    private int choosed = 0;

    private ViewPager viewPager = null;
    /**
     * Rendered editor result taken on entering state 5; the save and share buttons pass this field
     * on, so it holds whatever the last final state produced.
     */
    private Bitmap bitmap;

    /**
     * Full-size drawables per category; bgs_small holds thumbnails at the same category and item
     * indices, so the thumbnail at [i][j] opens bgs[i][j].
     */
    private ArrayList<ArrayList<Integer>> bgs = new ArrayList<ArrayList<Integer>>();
    private ArrayList<ArrayList<Integer>> bgs_small = new ArrayList<ArrayList<Integer>>();

    private int category = 0;
    private ImageEditorFragment bg = null;
    /**
     * Counts showAd calls; its parity decides whether an ad is shown.
     */
    private int countGames = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Category 0: nine full-size images, with its thumbnail list created alongside.
        bgs.add(new ArrayList<Integer>());
        bgs_small.add(new ArrayList<Integer>());
        bgs.get(bgs.size() - 1).add(R.drawable.i_1);
        bgs.get(bgs.size() - 1).add(R.drawable.i_2);
        bgs.get(bgs.size() - 1).add(R.drawable.i_3);
        bgs.get(bgs.size() - 1).add(R.drawable.i_4);
        bgs.get(bgs.size() - 1).add(R.drawable.i_5);
        bgs.get(bgs.size() - 1).add(R.drawable.i_6);
        bgs.get(bgs.size() - 1).add(R.drawable.i_7);
        bgs.get(bgs.size() - 1).add(R.drawable.i_8);
        bgs.get(bgs.size() - 1).add(R.drawable.i_9);


        bgs.add(new ArrayList<Integer>());
        bgs.get(bgs.size() - 1).add(R.drawable.g_1);
        bgs.get(bgs.size() - 1).add(R.drawable.g_2);
        bgs.get(bgs.size() - 1).add(R.drawable.g_3);
        bgs.get(bgs.size() - 1).add(R.drawable.g_4);
        bgs.get(bgs.size() - 1).add(R.drawable.g_5);
        bgs.get(bgs.size() - 1).add(R.drawable.g_6);
        bgs.get(bgs.size() - 1).add(R.drawable.g_7);
        bgs.get(bgs.size() - 1).add(R.drawable.g_8);
        bgs.get(bgs.size() - 1).add(R.drawable.g_9);



        // bgs_small still has only one list here, so these thumbnails belong to category 0 even
        // though they follow the second full-size list.
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_1);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_2);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_3);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_4);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_5);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_6);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_7);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_8);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.t_9);


        // Category 1 thumbnails, paired by index with the g_ images above.
        bgs_small.add(new ArrayList<Integer>());
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_1);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_2);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_3);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_4);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_5);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_6);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_7);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_8);
        bgs_small.get(bgs_small.size() - 1).add(R.drawable.w_9);

        // Flash overlay fade: opacity 1 to 0 over 200 ms, held at 0 after the end, then the
        // listener hides the view.
        flashAnim = new AlphaAnimation(1, 0);
        flashAnim.setDuration(200);
        flashAnim.setFillAfter(true);
        flashAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.flash).setVisibility(View.INVISIBLE);
            }
        });

        findViewById(R.id.shot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // CameraView takes the picture and hands it back through OnShot.
                camera.shot();

            }
        });

        findViewById(R.id.start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the pending Wazz ad poll posted in StartActivity.init before leaving the
                // menu.
                WazzWaitHdl.removeCallbacks(WazzWaitRun);
                setGameState(1);
                // With the permission already held the camera opens at once; otherwise
                // onRequestPermissionsResult calls resultRequest once the user grants it.
                if (requestPermission(new String[]{android.Manifest.permission.CAMERA}, REQUEST_CAMERA))
                    resultRequest(REQUEST_CAMERA);
            }
        });

        // Consuming every touch keeps taps on the menu overlay from reaching views beneath it.
        findViewById(R.id.menu).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        // Same for the loading overlay.
        findViewById(R.id.loading).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        findViewById(R.id.repeat).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setGameState(0);
                    }
                }
        );

        // The editor fragment comes from the layout; its callbacks into this activity drive the
        // state changes.
        bg = (ImageEditorFragment) getSupportFragmentManager()
                .findFragmentById(R.id.editor);
        bg.setCallback(this);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Saving uses the bitmap captured in state 5, and only after write permission is
                // granted.
                if (requestPermission(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE))
                    resultRequest(REQUEST_WRITE);
            }
        });

        findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each share target gets the rendered bitmap plus the description, hashtag and
                // link strings joined by spaces.
                shareAll.shareButtons(bitmap, Share.ShareType.INSTA,
                        getString(R.string.post_desc) + " " + getString(R.string.hash) + " " + getString(R.string.url));
            }
        });

        findViewById(R.id.vk).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                shareAll.shareButtons(bitmap, Share.ShareType.VK,
                        getString(R.string.post_desc) + " " + getString(R.string.hash) + " " + getString(R.string.url));
            }
        });

        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                shareAll.shareButtons(bitmap, Share.ShareType.SHARE,
                                getString(R.string.post_desc) + " " + getString(R.string.hash) + " " + getString(R.string.url)
                );
            }
        });

        findViewById(R.id.other).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                WazzWaitHdl.removeCallbacks(WazzWaitRun);
                // Opens the publisher search in the store app; if no activity handles the market
                // scheme, the same search opens as a web page instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:JalleVan+Apps")));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:JalleVan+Apps")));
                }
            }
        });

        findViewById(R.id.more_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Read permission leads to the gallery chooser in resultRequest.
                        if (requestPermission(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ))
                            resultRequest(REQUEST_READ);
                    }
                });
        findViewById(R.id.back2cat).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Returns from the catalog to the editor without adding another image.
                        setGameState(4, false);
                    }
                });

        ImageView useOtherCamera = findViewById(R.id.useOtherCamera);

        // With a single camera the switch button is hidden and gets no listener; setGameState(1)
        // repeats this check each time the camera screen opens.
        if ( Camera.getNumberOfCameras() == 1 )
        {
            Log.d("", "Just one camera :((");
            useOtherCamera.setVisibility(View.INVISIBLE);
        }
        else useOtherCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        camera.toggleCamera();
                    }
                });
        // Keeps the screen on while the catalog view is shown.
        findViewById(R.id.catlist).setKeepScreenOn(true);
        // Starts at the menu, which also resets the editor.
        setGameState(0);
        // Registers for OnShot; camera was found in StartActivity.init, which has already run.
        camera.setCallback(this);
    }

    /**
     * Guards CreateChooser so the catalog is built only on the first focus change.
     */
    private boolean catalogCreated = false;

    /**
     * Called from StartActivity.init; replaces the default tag with the runtime class name.
     */
    public void init() {
        TAG = getClass().getSimpleName();
    }




    /**
     * 0 - menu, 1 - camera, 2 - catalog, 3 - catalog hidden, 4 - edit, 5 - final
     */
    private void setGameState(int state) {
        setGameState(state, true);
    }

    /**
     * Shows and hides the screen overlays for the given state and stores it in gameState. reset
     * only matters for state 4: true adds the chosen catalog image to the editor, false re-enters
     * editing with the editor's current content. Values other than 1 to 5 fall to the default
     * branch and are stored as 0.
     */
    private void setGameState(int state, boolean reset) {

        switch (state) {
            case 1: // camera
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
                findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
                findViewById(R.id.bbg).setVisibility(View.VISIBLE);
                // The switch button appears only when the device has more than one camera.
                if ( camera.getCameraNums() > 1 ) findViewById(R.id.useOtherCamera).setVisibility(View.VISIBLE);
                else findViewById(R.id.useOtherCamera).setVisibility(View.INVISIBLE);
                showAd();
                break;
            case 2: // catalog
                findViewById(R.id.catlist).setVisibility(View.VISIBLE);
                showAd();
                break;
            case 3:
                findViewById(R.id.catlist).setVisibility(View.INVISIBLE);

                break;

            case 4: // edit

                // Looks the image up by category and choosed, so a reset entry needs both set by a
                // catalog click first.
                if (reset) {
                    if ( category == 5 )
                        bg.addImageResource(bgs.get(category).get(choosed), false);
                    else  bg.addImageResource(bgs.get(category).get(choosed));
                }
                findViewById(R.id.editor_layout).setVisibility(View.VISIBLE);
                findViewById(R.id.bbg).setVisibility(View.INVISIBLE);
                findViewById(R.id.catlist).setVisibility(View.INVISIBLE);
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
                bg.setEditorMode(ImageEditor.Mode.EDIT);
                break;

            case 5: // final
                findViewById(R.id.bbg).setVisibility(View.INVISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.VISIBLE);
                bg.setEditorMode(ImageEditor.Mode.FINAL);
                // Snapshot of the edited image, taken after switching the editor to final mode.
                bitmap = bg.getResult();
                break;
            // Menu: editor hidden and reset, catalog made visible along with the menu, state
            // normalised to 0.
            default:
                findViewById(R.id.editor_layout).setVisibility(View.INVISIBLE);
                findViewById(R.id.catlist).setVisibility(View.VISIBLE);
                findViewById(R.id.menu).setVisibility(View.VISIBLE);
                bg.reset();
                state = 0;
                break;
        }
        gameState = state;
    }

    // Shows an ad on every second call
    private void showAd() {
        // The else pairs with the inner if: on an even count the Wazz ad shows when ready,
        // otherwise adV's ad. Example: counts 0 and 2 show an ad, counts 1 and 3 show none.
        if (0 == countGames % 2)
            if (wazzAdvertising.isAdReady()) wazzAdvertising.showAd();
            else adV.showAd();
        countGames++;
    }

    @Override
    public void ImageEditorAdd() {
        setGameState(2);
    }

    @Override
    public void ImageEditorDone() {
        setGameState(5);
    }

    @Override
    public void ImageEditorUnDone() {
        setGameState(4, false);
    }

    @Override
    public void ImageEditorBack() {
        new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("").setMessage(R.string.really_quit)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setGameState(0);
                        showAd();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Catalog grid: nine thumbnails per page in rows of three.
     */
    private int ON_PAGE = 9, IN_ROW = 3;
    private int currentpage = -1;

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        if (!catalogCreated) {
            catalogCreated = true;
            CreateChooser(bgs, bgs_small, findViewById(R.id.tlist));
        }
    }

    /**
     * Builds one scrollable page per category, each a 3x3 grid of thumbnails placed by absolute
     * margins. It puts the pages in a ViewPager inside v and adds a tab indicator for them to
     * thumbs_cat. Cell size is v's width divided by IN_ROW.
     */
    private void CreateChooser(ArrayList<ArrayList<Integer>> items, ArrayList<ArrayList<Integer>> sitems,
                               RelativeLayout v) {
        v.removeAllViews();
        List<View> pages = new ArrayList<View>();

        int width = v.getWidth();

        for (int i = 0; i < items.size(); i++) {
            RelativeLayout boxesRLayout = new RelativeLayout(this);
            ScrollView boxesLayout = new ScrollView(this);
            int offset = 0;

            for (int j = 0; j < ON_PAGE; j++) {
                try {
                    ImageView boxView = new ImageView(this);

                    RelativeLayout.LayoutParams lp;
                    // Square cells: with width 900, each is 300 by 300.
                    lp = new RelativeLayout.LayoutParams(width / IN_ROW, width / IN_ROW);

                    // Column comes from j % IN_ROW and row from j / IN_ROW; for j = 4 and width
                    // 900 this gives left 300 and top 300. j / IN_ROW is already integer division,
                    // so the floor changes nothing, and offset stays 0.
                    int left = (int) ((j % IN_ROW) * ((float) width / IN_ROW));
                    int top = (int) (Math.floor(j / IN_ROW) * ((float) width / IN_ROW)) + offset;
                    lp.topMargin = top;
                    lp.leftMargin = left;
                    boxView.setPadding(12, 12, 12, 12);
                    boxView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    boxView.setLayoutParams(lp);
                    // Thumbnail at [i][j]; if a category list has fewer than ON_PAGE entries, the
                    // lookup throws and the empty catch skips that cell.
                    boxView.setImageResource(sitems.get(i).get(j));
                    // Final copies so each click listener keeps its own cell's indices.
                    final int index = j;
                    final int cindex = i;
                    boxView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            choosed = index;
                            category = cindex;
                            // reset is true, so the full-size bgs image for this cell is added to
                            // the editor.
                            setGameState(4);
                        }
                    });
                    boxesRLayout.addView(boxView);
                } catch (Exception e) {
                }
            }
            boxesLayout.addView(boxesRLayout);
            pages.add(boxesLayout);
        }
        MainPagerAdapter pagerAdapter = new MainPagerAdapter(this, pages);

        viewPager = new ViewPager(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        TabPageIndicator tabPageIndicator = new TabPageIndicator(this);
        tabPageIndicator.setViewPager(viewPager);
        // Page changes are only logged.
        tabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("position", String.valueOf(position));
            }
        });

        // The indicator spans the full width and takes its own height.
        RelativeLayout.LayoutParams cplp = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        cplp.topMargin = 0;
        cplp.leftMargin = 0;
        cplp.rightMargin = 0;
        tabPageIndicator.setLayoutParams(cplp);

        ((RelativeLayout) findViewById(R.id.thumbs_cat)).addView(tabPageIndicator);

        // v was emptied at the start, so it holds only this pager.
        v.addView(viewPager);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImage = data.getData();
                // SFun resolves a file path and a rotation in degrees for the picked image; the
                // matrix below applies that rotation.
                String picturePath = SFun.getPath(this, selectedImage);

                int rotateImage = SFun.getCameraPhotoOrientation(this, selectedImage, picturePath);

                Matrix matrix = new Matrix();
                matrix.postRotate(rotateImage);
                // Decoded with the display size as target, then copied through the rotation matrix
                // into a new bitmap.
                Bitmap uploadedImage = SFun.decodeSampledBitmapFromUri(picturePath, getDisplaySize().x, getDisplaySize().y);
                uploadedImage = Bitmap.createBitmap(uploadedImage, 0, 0, uploadedImage.getWidth(), uploadedImage.getHeight(),
                            matrix, false);
                bg.addImageBitmap(uploadedImage, false);
                findViewById(R.id.menu).setVisibility(View.INVISIBLE);
                findViewById(R.id.catlist).setVisibility(View.VISIBLE);
                // No catalog item is selected, and state 4 is entered with reset false, so bgs is
                // never indexed with -1.
                choosed = -1;
                setGameState(4, false);
            }
        } else {
            camera.open();
        }
    }

    @Override
    public void onBackPressed() {
        if (gameState > 0) {
            if (gameState == 2)
                setGameState(4, false);
            else if (gameState == 4) ImageEditorBack();
            else {
                setGameState(0);
                showAd();
            }
        } else
            super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private AlphaAnimation flashAnim;

    @Override
    public void OnShot(Bitmap image) {

        bg.addImageBitmap(image, false);
        setGameState(4, false);
        ImageView flash = findViewById(R.id.flash);
        flash.setVisibility(View.VISIBLE);
        flash.clearAnimation();
        flash.startAnimation(flashAnim);
    }

    /**
     * Runs the action behind a granted permission: open the camera, save the result bitmap, or
     * open the gallery chooser whose result arrives in onActivityResult as SELECT_PICTURE. Called
     * directly when the permission was already held, or from
     * StartActivity.onRequestPermissionsResult after a grant.
     */
    public void resultRequest(int requestCode) {

        switch (requestCode) {
            case REQUEST_CAMERA:
                camera.open();
                break;

            case REQUEST_WRITE:
                shareAll.shareButtons(bitmap, Share.ShareType.SAVE, "");
                break;

            case REQUEST_READ:

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
        }

    }
}
