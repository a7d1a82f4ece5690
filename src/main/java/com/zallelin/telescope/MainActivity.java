/*
 * Runs the main camera screen. onResume opens the camera through CameraLoader and shows the
 * preview in a new GPUImageView, whose filter group scales the image, adjusts exposure and feeds a
 * movie writer; onPause releases it all again. Zoom is split between the camera's own zoom ratios
 * and extra digital scaling in the transform filter, while exposure lives only in the filter. An
 * orientation listener rotates and moves the overlay controls instead of the activity, and
 * accelerometer movement plus a half-second polling timer drive focusing, with taps on the preview
 * setting a focus area. Photos and videos go to a public pictures folder, are registered with the
 * media store and shown as a gallery thumbnail, and a local broadcast triggers a rate-limited
 * interstitial ad.
 */
package com.zallelin.telescope;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zallelin.telescope.utils.CameraLoader;
import com.zallelin.telescope.utils.FileManager;
import com.zallelin.telescope.utils.UserDefaults;
import com.zallelin.telescope.whiteballance.EffectItem;
import com.zallelin.telescope.whiteballance.EffectsContainer;
import com.zallelin.telescope.whiteballance.EffectsDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageMovieWriter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTransformFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class MainActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener, SensorEventListener {
    /**
     * Minimum gap in milliseconds between two interstitials. showInterstitial compares it with
     * lastAdShown, so 60000 allows at most one ad per minute.
     */
    private static final long AdInterval = 60000L;

    private CameraLoader cameraLoader;
    private GPUImageView mGPUImageView;
    private View topBar;
    private View layInfo;
    private View layLight;
    private View layZoom;
    private View layZoomDisplay;
    private View layExp;
    private RelativeLayout layRoot;
    private ImageView imgFocus, gridView;
    private ImageView btnSwitchCamera, btnFlash, btnCapture, btnRecord;
    private ImageView imgGallery, imgAnim;
    private TextView txtInfo, txtZoom, txtExpPercent, txtAutoFocus, txtDuration, txtLightMode;
    private RelativeLayout dialogContainer;
    private View viewAnim;

    /**
     * Display size in pixels, read once in onCreate. The width sizes the white balance dialog
     * container, and both values are passed as the video frame size when recording starts.
     */
    private int screenWidth, screenHeight;
    /**
     * The orientation listener assigns 0, 90, 180 or 270.
     */
    private int screenDegree = 0; //default at portrait
    /**
     * Last raw degree handled by rotateViews. -1 means no orientation has been applied yet. The
     * first layout sets it to -2, a value no reading can match, so the next rotateViews call is
     * never skipped as a repeat.
     */
    private int lastScreenDegree = -1;
    private boolean hasFlash;
    private boolean isFlashOn;
    /**
     * Set when the movie writer starts and cleared before it stops, so start and stop each happen
     * once per recording. It also blocks interstitials while a video is being made.
     */
    private boolean isRecording;
    /**
     * Autofocus polling timer. It is null while stopped, which is how startTimer knows it must
     * build a new one; a cancelled java.util.Timer cannot be scheduled again.
     */
    private Timer timer;
    /**
     * The current recording's one-second tick. It runs on timerVideo, which lives from onCreate to
     * onDestroy, while a new task is made for each recording.
     */
    private TimerTask videoTimerTask;
    private Timer timerVideo;
    /**
     * Seconds in the current recording. The timer thread increments it and the UI thread reads it;
     * stopVideoTimer resets it to 0.
     */
    private long duration = 0;
    private OrientationEventListener myOrientationEventListener;
    /**
     * Both filters are built again each time setFilter runs and stay null until then; exposureTo
     * and updateZoom finish the activity if theirs is still missing.
     */
    private GPUImageExposureFilter exposureFilter;
    private GPUImageTransformFilter scaleFilter;
    /**
     * Set by movement or a tap. The polling task calls autoFocus only when this is true and
     * lastNeedFocus is more than a second old, so focusing waits until the device has been still
     * for a moment.
     */
    private boolean needFocus;
    private boolean autoFocusEnabled;
    private long lastNeedFocus;

    /**
     * Previous accelerometer reading per axis, compared with the next event to detect movement.
     */
    private float mLastX = 0, mLastY = 0, mLastZ = 0;

    /**
     * Zoom asked for by the user, kept in 1..TOTAL_ZOOM and shown in txtZoom.
     */
    private float currentZoom = 1.0f;
    /**
     * Digital scale the transform filter applies on top of the camera's hardware zoom; 1.0 means
     * no extra scaling.
     */
    private float currentScale = 1.0f;
    /**
     * Exposure passed to the exposure filter, kept in -2..TOTAL_EXP.
     */
    private float currentExp = 0.0f;

    private static final float TOTAL_ZOOM = 40;
    private static final float TOTAL_EXP = 5;

    /**
     * Last filter in the group, so recorded video includes the zoom scaling and the exposure
     * change.
     */
    private GPUImageMovieWriter mMovieWriter;
    private File recordFile;

    /**
     * Hides the focus marker one second after a focus result. touchFocus removes a pending hide
     * first, so a new tap's marker is not hidden early by an older result.
     */
    private Handler focusHandler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            imgFocus.setVisibility(View.GONE);
        }
    };
    private InterstitialAd mInterstitialAd;
    /**
     * Starts at creation time, so the first ad must also wait a full AdInterval.
     */
    private long lastAdShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        lastAdShown = System.currentTimeMillis();

        // Screen size must be known before the layout listener sizes dialogContainer.
        initScreenSize();

        topBar = findViewById(R.id.topBar);
        layInfo = findViewById(R.id.layInfo);
        txtInfo = findViewById(R.id.txtInfo);
        txtZoom = findViewById(R.id.txtZoom);
        txtExpPercent = findViewById(R.id.txtExpPercent);
        txtAutoFocus = findViewById(R.id.txtAutoFocus);
        txtLightMode = findViewById(R.id.txtLightMode);
        txtDuration = findViewById(R.id.txtDuration);
        dialogContainer = findViewById(R.id.dialogContainer);
        viewAnim = findViewById(R.id.viewAnim);
        layRoot = findViewById(R.id.layRoot);
        imgFocus = findViewById(R.id.imgFocus);
        gridView = findViewById(R.id.gridView);
        btnFlash = findViewById(R.id.btnFlash);
        btnCapture = findViewById(R.id.btnCapture);
        btnRecord = findViewById(R.id.btnRecord);
        imgGallery = findViewById(R.id.imgGallery);
        imgAnim = findViewById(R.id.imgAnim);
        layZoom = findViewById(R.id.layZoom);
        layExp = findViewById(R.id.layExp);
        layZoomDisplay = findViewById(R.id.layZoomDisplay);
        layLight = findViewById(R.id.layLight);

        txtLightMode.setOnClickListener(this);
        txtAutoFocus.setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        btnCapture.setOnClickListener(this);
        btnRecord.setOnClickListener(this);
        imgGallery.setOnClickListener(this);

        findViewById(R.id.btnGrid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state of the grid button mirrors the grid overlay's visibility.
                v.setSelected(!v.isSelected());
                gridView.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
            }
        });

        findViewById(R.id.btnRefreshZoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomTo(1.0f);
            }
        });

        findViewById(R.id.btnRefreshAmp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exposureTo(0.0f);
            }
        });

        // The plus and minus buttons use touchListener instead of click listeners, so holding one
        // repeats and speeds up the change (see touchedView).
        findViewById(R.id.btnZoomPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnZoomMinus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpPlus).setOnTouchListener(touchListener);
        findViewById(R.id.btnAmpMinus).setOnTouchListener(touchListener);

        cameraLoader = new CameraLoader(this);

        btnSwitchCamera = findViewById(R.id.btnSwitchCamera);
        btnSwitchCamera.setOnClickListener(this);

        // With fewer than two cameras the switch button is hidden; INVISIBLE keeps its space in
        // the layout.
        if (cameraLoader.NumberOfCameras < 2) {
            btnSwitchCamera.setVisibility(View.INVISIBLE);
        }

        myOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                // Reported for example when the device lies flat.
                if (orientation == ORIENTATION_UNKNOWN)
                    return;

                // Only 40-degree bands around each right angle change screenDegree. A reading
                // between bands, such as 45 or 135, keeps the previous value, so holding the phone
                // near a diagonal does not flip the controls back and forth. For example 350 gives
                // 0 and 95 gives 90. rotateViews is called on every reading but returns at once
                // when the degree is unchanged.
                if (orientation >= 340 || orientation < 20) {
                    screenDegree = 0; //portrait
                } else if (orientation >= 70 && orientation < 110) {
                    screenDegree = 90; // Left hand landscape
                } else if (orientation >= 160 && orientation < 200) {
                    screenDegree = 180; // upside down
                } else if (orientation >= 250 && orientation < 290) {
                    screenDegree = 270; // right hand landscape
                }
                rotateViews(screenDegree);
            }
        };

        //noinspection deprecation
        topBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    topBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    topBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // dialogContainer is always shown rotated by 90 or -90 degrees, so its height runs
                // along the screen width. Example: width 1080, top bar 150 px and 12 dp at 480 dpi
                // (36 px) give 1080 - 300 - 36 = 744 px.
                dialogContainer.getLayoutParams().height = (int) (screenWidth - topBar.getHeight() * 2 - dpToPixel(12)) ;
                // Uses any degree the orientation listener recorded before layout, otherwise
                // portrait. Setting -2 first stops rotateViews from skipping that degree as a
                // repeat.
                int degree = lastScreenDegree == -1 ? 0 : lastScreenDegree;
                lastScreenDegree = -2;
                rotateViews(degree);
            }
        });

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        // Video recording is offered only on API 18 and above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            btnRecord.setVisibility(View.GONE);
        }

        timerVideo = new Timer();

        // Restored zoom and scale are not applied here; onResume's setFilter calls updateZoom once
        // the camera is open.
        currentZoom = UserDefaults.getFloat(this, "currentZoom", 1.0f);
        currentScale = UserDefaults.getFloat(this, "currentScale", 1.0f);
        autoFocusEnabled = UserDefaults.getBoolean(this, "autoFocusEnabled", true);
        cameraLoader.restoreState(this);

        txtAutoFocus.setSelected(autoFocusEnabled);

        initAdMob();

        // Lets other components ask this activity to show an interstitial; the receiver is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdReceiver,
                new IntentFilter(NVApplication.SHOW_AD));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the thread behind the recording timer. A Timer is not garbage-collected while its
        // thread runs.
        timerVideo.cancel();
        // loadAds() does nothing without the ad, so a pending retry after a failed load ends here.
        mInterstitialAd = null;

        // Unregistering is wrapped in try so a failure here cannot break the rest of the teardown.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves and rotates the overlay controls to suit the device orientation. Portrait and upside
     * down are both treated as 270, so only two layouts exist: 270 uses rotation 90 and 90 uses
     * rotation -90. For example degree 0 becomes 270 and gives rotation 90. lastScreenDegree
     * stores the raw degree before this mapping, so going from 0 to 180 still runs the animations,
     * though to the same positions.
     */
    private void rotateViews(int degree) {
        if (degree == lastScreenDegree) {
            return;
        }
        lastScreenDegree = degree;
        if (degree == 0 || degree == 180) {
            degree = 270;
        }
        int rotation = -degree;
        if (degree == 270) {
            rotation = 90;
        }
        //noinspection ResourceType,ResourceType
        layZoom.setScaleX(rotation == 90 ? 1 : -1);
        layExp.setScaleX(rotation == 90 ? 1 : -1);

        //noinspection ResourceType,ResourceType,ResourceType
        dialogContainer.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        //noinspection ResourceType,ResourceType,ResourceType
        layLight.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        //noinspection ResourceType,ResourceType,ResourceType
        layZoomDisplay.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        //noinspection ResourceType,ResourceType,ResourceType
        topBar.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        //noinspection ResourceType,ResourceType,ResourceType
        txtDuration.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        //noinspection ResourceType,ResourceType,ResourceType
        imgGallery.animate().rotation(rotation).setDuration(300).setInterpolator(new LinearInterpolator()).start();

        // In the 270 layout the zoom and exposure panels sit 8 dp from the right edge and the
        // gallery thumbnail 8 dp from the left. A view rotated 90 degrees about its centre covers
        // its height horizontally, so x = -width/2 + height/2 puts the rotated top bar flush with
        // the left edge. Example: a 1000 x 100 bar at x = -450 has its centre at 50 and, once
        // rotated, spans 0 to 100.
        if (degree == 270) {
            //noinspection ResourceType
            layZoom.animate().x(mGPUImageView.getWidth() - layZoom.getWidth() - dpToPixel(8)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType
            layExp.animate().x(mGPUImageView.getWidth() - layExp.getWidth() - dpToPixel(8)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType
            imgGallery.animate().x(dpToPixel(8)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,ResourceType
            topBar.animate().x(-topBar.getWidth() / 2 + topBar.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,IncompatibleType
            txtDuration.animate().x(mGPUImageView.getWidth() - txtDuration.getWidth() / 2 - txtDuration.getHeight() / 2 - dpToPixel(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,ResourceType,IncompatibleType
            layLight.animate().x(mGPUImageView.getWidth() - layLight.getWidth() / 2 - layLight.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType
            layLight.animate().y(layExp.getY() - layLight.getWidth() / 2 - layLight.getHeight() / 2 - dpToPixel(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,ResourceType,IncompatibleType
            layZoomDisplay.animate().x(mGPUImageView.getWidth() - layZoomDisplay.getWidth() / 2 - layZoomDisplay.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,ResourceType,ResourceType,IncompatibleType
            layZoomDisplay.animate().y(layZoom.getY() + layZoom.getHeight() + layZoomDisplay.getWidth() / 2 - layZoomDisplay.getHeight() / 2 + dpToPixel(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        } else {
            //noinspection ResourceType,IncompatibleType
            imgGallery.animate().x(mGPUImageView.getWidth() - imgGallery.getWidth() - dpToPixel(8)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType
            layZoom.animate().x(dpToPixel(8)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType
            layExp.animate().x(dpToPixel(8)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,IncompatibleType
            topBar.animate().x(mGPUImageView.getWidth() - topBar.getWidth() / 2 - topBar.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType
            txtDuration.animate().x(-txtDuration.getWidth() / 2 + txtDuration.getHeight() / 2 + dpToPixel(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,IncompatibleType
            layLight.animate().x(-layLight.getWidth() / 2 + layLight.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType
            layLight.animate().y(layExp.getY() - layLight.getWidth() / 2 - layLight.getHeight() / 2 - dpToPixel(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,IncompatibleType
            layZoomDisplay.animate().x(-layZoomDisplay.getWidth() / 2 + layZoomDisplay.getHeight() / 2).setDuration(300).setInterpolator(new LinearInterpolator()).start();
            //noinspection ResourceType,ResourceType,IncompatibleType
            layZoomDisplay.animate().y(layZoom.getY() + layZoom.getHeight() + layZoomDisplay.getWidth() / 2 - layZoomDisplay.getHeight() / 2 + dpToPixel(4)).setDuration(300).setInterpolator(new LinearInterpolator()).start();
        }
    }

    /**
     * Shared by all four hold-to-repeat buttons. isPressed ends the repeat loop in touchedView,
     * and step is the amount added per tick, which grows while a button is held.
     */
    boolean isPressed = false;
    float step = 0.1f;

    /**
     * Down starts the repeat loop and up ends it. Returning true is what makes the up event arrive
     * at all. After release the button keeps its pressed look for another 100 ms.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN:
                    isPressed = true;
                    v.setPressed(true);
                    touchedView(v);
                    break;
                case MotionEvent.ACTION_UP:
                    isPressed = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setPressed(false);
                        }
                    }, 100);
                    break;
            }
            return true;
        }
    };

    /**
     * Runs every 100 ms while a button is held, adding step and then raising it by 0.1, so the
     * change speeds up. Holding zoom plus from 1.0 gives 1.1, 1.3, 1.6, 2.0 and so on. The first
     * tick after release finds isPressed false, resets step to 0.1 and stops the loop.
     */
    private void touchedView(final View v) {
        if (!isPressed) {
            step = 0.1f;
            return;
        }

        switch (v.getId()) {
            case R.id.btnZoomMinus:
                zoomTo(currentZoom - step);
                break;
            case R.id.btnZoomPlus:
                zoomTo(currentZoom + step);
                break;
            case R.id.btnAmpMinus:
                exposureTo(currentExp - step);
                break;
            case R.id.btnAmpPlus:
                exposureTo(currentExp + step);
                break;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                step += 0.1;
                touchedView(v);
            }
        }, 100);
    }


    /**
     * Clamps the value to -2..TOTAL_EXP, applies it to the exposure filter and shows it as a
     * percentage of that range.
     */
    public void exposureTo(float exp){
        currentExp = exp;

        if (currentExp > TOTAL_EXP) {
            currentExp = TOTAL_EXP;
        }else if (currentExp < -2.0f) {
            currentExp = -2.0f;
        }

        // Called before setFilter has built the filter chain, this closes the activity.
        if (exposureFilter == null) {
            finish();
            return;
        }

        exposureFilter.setExposure(currentExp);

        // exposure range -2..5 shown as a percentage
        int percent = (int) ((currentExp + 2.0f) * 10);
        float actual = percent * 100.0f / 70.0f;
        // The maximum is shown without a decimal place.
        if (actual == 100) {
            txtExpPercent.setText("100%");
        } else {
            txtExpPercent.setText(String.format(Locale.US, "%.1f%%", actual));
        }
    }

    /**
     * Clamps the requested zoom to 1..TOTAL_ZOOM. Setting currentScale to the full zoom first
     * means that if the camera has no zoom support, or reading it throws in updateZoom, all of the
     * zoom is done by digital scaling.
     */
    public void zoomTo(float z) {
        currentZoom = z;

        if (currentZoom > TOTAL_ZOOM) {
            currentZoom = TOTAL_ZOOM;
        } else if (currentZoom < 1) {
            currentZoom = 1;
        }
        currentScale = currentZoom;

        updateZoom();
    }

    /**
     * Uses the largest hardware zoom ratio not above the request, and scales digitally only once
     * the hardware maximum is reached. Ratios are in hundredths, so 400 means 4x.
     */
    private void updateZoom() {
        try {
            Camera.Parameters parameters = cameraLoader.getCamera().getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> zooms = parameters.getZoomRatios();
                // A missing or empty ratio list is treated as a single 1x ratio.
                if (zooms == null || zooms.size() == 0) {
                    zooms = new ArrayList<>();
                    zooms.add(100);
                }

                int index = getCurrentZoomIndex(zooms);
                // setParameters is called only when the hardware zoom index actually changes.
                if (parameters.getZoom() != index) {
                    parameters.setZoom(index);
                    cameraLoader.getCamera().setParameters(parameters);
                }

                // Below the last ratio no digital scaling is added, so the preview shows the
                // hardware ratio while txtZoom shows the request. Example: ratios 100, 120, 150
                // and a request of 1.3 use index 1, i.e. 1.2x.
                if (index < zooms.size() - 1) {
                    currentScale = 1.0f;
                } else {
                    // At the hardware maximum the rest comes from the filter. Example: a 4x
                    // maximum and a request of 10 give a scale of 10 / 4 = 2.5.
                    float zoomMax = zooms.get(index) / 100.0f;

                    currentScale = currentZoom / zoomMax;
                }
            }
        } catch (Exception e) {
            // On failure currentScale keeps whatever value it already had.
            e.printStackTrace();
        }

        // A uniform scale matrix for the transform filter, which enlarges the preview about its
        // centre.
        float[] mTransformMatrix = new float[16];
        Matrix.setIdentityM(mTransformMatrix, 0);
        Matrix.scaleM(mTransformMatrix, 0, currentScale, currentScale, currentScale);

        if (scaleFilter == null) {
            finish();
            return;
        }
        scaleFilter.setTransform3D(mTransformMatrix);

        txtZoom.setText(String.format(Locale.US, "%.1fX", currentZoom));
    }

    /**
     * Returns the first index whose pair of neighbouring ratios encloses currentZoom, so the lower
     * ratio of the pair is used. A request above the last ratio gets the last index, and a
     * one-entry list always gives 0 because the loop never runs.
     */
    private int getCurrentZoomIndex(List<Integer> zooms) {
        for (int i = 0; i < zooms.size() - 1; i++) {
            double z1 = zooms.get(i) / 100.0;
            double z2 = zooms.get(i + 1) / 100.0;
            if (z1 <= currentZoom && currentZoom <= z2) {
                return i;
            }
        }

        return zooms.size() - 1;
    }

    /**
     * Called from onPause. Exposure is not stored, so a new instance of the activity starts at 0.
     */
    private void saveUserDefaults(){
        UserDefaults.putFloat(this, "currentZoom", currentZoom);
        UserDefaults.putFloat(this, "currentScale", currentScale);
        UserDefaults.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        cameraLoader.saveState(this);
    }


    /**
     * The light mode button is shown only when CameraLoader reports white balance support. onClick
     * calls this again after switching cameras.
     */
    private void updateEffectButtons(){
        if (cameraLoader.supportWhiteBalance()) {
            txtLightMode.setVisibility(View.VISIBLE);
        } else {
            txtLightMode.setVisibility(View.GONE);
        }
    }

    /**
     * onPause removes the old preview view, so each resume makes a new one. Index 0 places it
     * behind every control in layRoot.
     */
    void initGpuImageView(){
        mGPUImageView = new GPUImageView(this);
        layRoot.addView(mGPUImageView,0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraLoader.setGpuImageView(mGPUImageView);

        mGPUImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tap to focus works only with automatic focus turned off. The touch area is given
                // in view coordinates for the camera, and the raw screen point is used to place
                // the marker.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!autoFocusEnabled) {
                        float rawX = event.getRawX();
                        float rawY = event.getRawY();

                        float x = event.getX();
                        float y = event.getY();

                        float touchMajor = event.getTouchMajor();
                        float touchMinor = event.getTouchMinor();

                        // A rectangle centred on the touch, as wide as the contact's major axis
                        // and as tall as its minor axis.
                        Rect touchRect = new Rect(
                                (int) (x - touchMajor / 2),
                                (int) (y - touchMinor / 2),
                                (int) (x + touchMajor / 2),
                                (int) (y + touchMinor / 2));

                        Point pointFocus = new Point((int) rawX, (int) rawY);

                        touchFocus(touchRect, pointFocus);
                    }
                }

                // Returning false leaves the event unconsumed, so only the down event reaches this
                // listener.
                return false;
            }
        });
    }

    /**
     * The filters are scale, then exposure, then the movie writer, so recordings show the same
     * zoom and exposure as the preview. The filter objects are new each time, so updateZoom and
     * exposureTo apply the current values to them.
     */
    private void setFilter(){
        List<GPUImageFilter> filters = new LinkedList<>();

        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(exposureFilter = new GPUImageExposureFilter(0.0f));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);

        updateZoom();
        exposureTo(currentExp);
    }


    /**
     * The same chain with a saturation of 0 in place of the exposure filter, which gives a
     * grayscale picture. The exposureFilter field is not replaced here.
     */
    private void setBWFilter() {
        List<GPUImageFilter> filters = new LinkedList<>();

        filters.add(scaleFilter = new GPUImageTransformFilter());
        filters.add(new GPUImageSaturationFilter(0.0f));
        filters.add(mMovieWriter = new GPUImageMovieWriter());
        GPUImageFilterGroup filterGroup = new GPUImageFilterGroup(filters);
        mGPUImageView.setFilter(filterGroup);

        updateZoom();
        exposureTo(currentExp);
    }


    /**
     * The order matters. The torch is switched off and recording stopped (which returns
     * CameraLoader to photo mode) while the camera is still open. Only then is the camera released
     * and the preview view paused and removed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        turnOffFlash();
        stopTimer();
        stopRecording();
        cameraLoader.releaseCamera();

        if (mGPUImageView != null) {
            mGPUImageView.onPause();
            layRoot.removeView(mGPUImageView);
        }

        // Orientation and accelerometer updates stop while the activity is hidden; onResume
        // registers them again.
        myOrientationEventListener.disable();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);

        saveUserDefaults();
    }

    @Override
    protected void onResume() {
        super.onResume();
        imgFocus.setVisibility(View.GONE);

        // Without camera permission the activity hands over to PermissionsActivity and closes.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {
            Intent intent = new Intent(this, PermissionsActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        // If opening fails, the method returns before the filters, sensors and focus timer are set
        // up.
        try {
            initGpuImageView();
            cameraLoader.openCamera();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            return;
        }

        updateEffectButtons();
        // Filters are set only after the camera is open, because updateZoom reads the camera's
        // zoom ratios.
        setFilter();
        exposureTo(currentExp);

        // The orientation listener is enabled only on devices that can report orientation;
        // elsewhere the controls stay in the layout chosen at the first layout pass.
        if (myOrientationEventListener.canDetectOrientation()) {
            myOrientationEventListener.enable();
        }
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        startTimer();

        // Shows the newest saved file as the gallery thumbnail without the flash effect.
        displayImage(false);
        FileManager.getInstance().initPhotosPaths();
    }

    /**
     * Puts the newest photo path from FileManager in the thumbnail when there is one. With animate
     * set, viewAnim fades to full opacity over 200 ms and then snaps back to transparent, which
     * gives a flash on capture.
     */
    private void displayImage(boolean animate) {
        String path = FileManager.getInstance().getNewPhotoUri();
        if (path != null) {
            ImageLoader.getInstance().displayImage(path, imgGallery);
        }

        if (animate) {
            viewAnim.animate()
                    .alpha(1.0f)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            viewAnim.setAlpha(0.0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start();

        }
    }

    /**
     * Pick the file extension in getOutputMediaFile.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFlash:
                // Without a flash unit only a message is shown; otherwise the torch state is
                // toggled.
                if (!hasFlash) {
                    Toast.makeText(NVApplication.getContext(),
                            "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                } else {
                    if (isFlashOn) {
                        turnOffFlash();
                    } else {
                        turnOnFlash();
                    }
                }
                break;
            case R.id.btnSwitchCamera:
                Camera currentCamera = getCamera();

                // Before switching cameras the torch is turned off; the new camera then gets the
                // current zoom and exposure again, and the light mode button is checked against
                // its white balance support.
                if (currentCamera == null) return;
                else {
                    if (isFlashOn) {
                        turnOffFlash();
                    }

                    cameraLoader.switchCamera();
                    zoomTo(currentZoom);
                    updateEffectButtons();
                    exposureTo(currentExp);
                }
                break;
            case R.id.btnCapture:
                capture();
                break;
            case R.id.btnRecord:
                toggleRecording();
                break;
            case R.id.imgGallery:
                // Opens the gallery and, when saved files exist, opens the newest item on top of
                // it at position 0.
                Intent galleryIntent = new Intent(this, GalleryActivity.class);
                startActivity(galleryIntent);
                if (FileManager.getInstance().getFilesCount() > 0) {
                    Intent intent = new Intent(this, PhotoViewActivity.class);
                    intent.putExtra("pos", 0);
                    startActivity(intent);
                }
                break;
            case R.id.txtAutoFocus:
                // Only the flag changes here; onSensorChanged and the preview touch listener read
                // it, and onPause saves it.
                autoFocusEnabled = !autoFocusEnabled;
                txtAutoFocus.setSelected(autoFocusEnabled);
                break;
            case R.id.txtLightMode:
                showWBDialog();
                break;
        }
    }

    /**
     * Works as a toggle: if a dialog is already in dialogContainer it is removed, otherwise one is
     * built from the camera's supported white balance modes.
     */
    private void showWBDialog() {
        if (dialogContainer.getChildCount() > 0) {
            dialogContainer.removeAllViews();
        } else {
            final Camera currentCamera = getCamera();
            if (currentCamera != null) {
                final Camera.Parameters parameters;
                try {
                    parameters = getCamera().getParameters();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                List<String> wbs = parameters.getSupportedWhiteBalance();
                String currentWb = parameters.getWhiteBalance();
                if (wbs != null && wbs.size() > 0) {
                    List<EffectItem> items = new ArrayList<>();
                    for (String mode : wbs) {
                        // Labels come from a string resource named after the mode with '-'
                        // replaced by '_', so "cloudy-daylight" looks up cloudy_daylight. When no
                        // such resource exists (id 0) the raw mode name is shown.
                        int id = getResources().getIdentifier(mode.replace('-', '_'), "string", getPackageName());
                        EffectItem item;
                        if (id == 0) {
                            item = new EffectItem(mode, mode);
                        } else {
                            item = new EffectItem(mode, getResources().getString(id));
                        }
                        items.add(item);
                    }

                    // The current mode's position marks the selected item; it is -1 when the
                    // current mode is not in the list.
                    EffectsContainer container = new EffectsContainer(items, wbs.indexOf(currentWb));
                    EffectsDialog dialog = new EffectsDialog();
                    dialog.setParentView(dialogContainer, container);

                    dialog.setOnDismissListener(new EffectsDialog.OnDismissListener() {
                        @Override
                        public void onDismiss(EffectItem currentEffect) {
                            // The parameters are read again here, so a zoom or torch change made
                            // while the dialog was open is kept; only the white balance changes.
                            try {
                                Camera.Parameters current = getCamera().getParameters();
                                current.setWhiteBalance(currentEffect.getName());
                                // CameraLoader also receives the chosen mode, apart from the
                                // camera parameters.
                                cameraLoader.setCurrentWhiteBalance(currentEffect.getName());
                                getCamera().setParameters(current);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sets torch mode. isFlashOn and the button state change only after setParameters succeeds, so
     * a failure leaves both showing the torch as off.
     */
    private void turnOnFlash() {
        if (!isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                getCamera().setParameters(parameters);
                isFlashOn = true;

                // changing button image
                toggleButtonImage();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The same as turnOnFlash with the flash mode set to off.
     */
    private void turnOffFlash() {
        if (isFlashOn) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();

                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                getCamera().setParameters(parameters);
                isFlashOn = false;

                // changing button image
                toggleButtonImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void toggleButtonImage() {
        btnFlash.setSelected(isFlashOn);
    }

    /**
     * Ticks once a second after a one-second delay. duration grows on the timer thread, and the
     * text is built on the UI thread. Example: 3725 seconds give hour 1, minute 2, second 5, shown
     * as "01:02:05".
     */
    void startVideoTimer() {
        if (videoTimerTask != null) {
            videoTimerTask.cancel();
        }

        videoTimerTask = new TimerTask() {
            @Override
            public void run() {
                duration++;
                // update timertext
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long hour = duration / 3600;
                        long minute = (duration - 3600 * hour) / 60;
                        long second = duration - 3600 * hour - 60 * minute;

                        String m, s;
                        if (minute < 10)
                            m = String.format(Locale.US, "0%d", minute);
                        else
                            m = String.valueOf(minute);
                        if (second < 10)
                            s = String.format(Locale.US, "0%d", second);
                        else
                            s = String.valueOf(second);

                        if (hour == 0) {
                            txtDuration.setText("00:" + m + ":" + s);
                        } else {
                            txtDuration.setText("0" + hour + ":" + m + ":" + s);
                        }

                        // Toggling on every tick makes the recording indicator blink, one second
                        // on and one second off.
                        if (imgAnim.getVisibility() != View.VISIBLE) {
                            imgAnim.setVisibility(View.VISIBLE);
                        } else {
                            imgAnim.setVisibility(View.GONE);
                        }
                    }
                });
            }

        };
        timerVideo.schedule(videoTimerTask, 1000, 1000);
    }

    /**
     * Without a running task there is nothing to reset. Otherwise the counter, text and indicator
     * go back to their idle state before the task is cancelled.
     */
    void stopVideoTimer() {
        if (videoTimerTask == null) return;

        duration = 0;
        txtDuration.setText("00:00:00");
        imgAnim.setVisibility(View.GONE);
        videoTimerTask.cancel();
        videoTimerTask = null;
    }

    /**
     * When storage permission is missing, a request is made and the capture is retried from
     * onRequestPermissionsResult.
     */
    private void capture() {
        if (!checkPermissionsForCapture()) return;
        final Camera currentCamera = getCamera();

        if (currentCamera == null) return;
        else {
            takePicture();
        }
    }

    /**
     * Checks come first: permissions, not already recording, and a camera to record from.
     * CameraLoader is then switched to video mode before the output file is created.
     */
    private void startRecording() {
        if (!checkPermissionsForRecord()) return;
        if (isRecording)
            return;

        final Camera currentCamera = getCamera();

        if (currentCamera == null) return;

        cameraLoader.changeToVideo();

        // Get Output File
        recordFile = getOutputMediaFile(MEDIA_TYPE_VIDEO);
        if (recordFile == null) {
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }
        // The flag is set before the writer starts, so onPause, toggleRecording and
        // showInterstitial all treat the session as a recording from here on.
        isRecording = true;

        // The video frame is the screen size, and screenDegree is passed along with it.
        mMovieWriter.startRecording(recordFile.getAbsolutePath(), screenWidth, screenHeight, screenDegree);

        // The gallery and the camera switch are disabled for as long as the recording lasts.
        imgGallery.setEnabled(false);
        btnSwitchCamera.setEnabled(false);

        startVideoTimer();
    }

    /**
     * The flag is cleared first, then the writer stops and CameraLoader goes back to photo mode.
     * The thumbnail is refreshed at once with the flash and again one second later.
     */
    private void stopRecording() {
        if (!isRecording) return;

        isRecording = false;
        mMovieWriter.stopRecording();
        cameraLoader.changeToPhoto();
        FileManager.getInstance().addVideo(recordFile);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                displayImage(false);
            }
        }, 1000);
        displayImage(true);

        stopVideoTimer();

        imgGallery.setEnabled(true);
        btnSwitchCamera.setEnabled(true);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.TITLE, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DESCRIPTION, getString(R.string.app_name));
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        // BUCKET_ID is the String.hashCode of the lowercased folder path.
        values.put(MediaStore.Video.Media.BUCKET_ID, recordFile.getParent().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, recordFile.getParentFile().getName());
        // The "_data" column holds the file's absolute path.
        values.put("_data", recordFile.getAbsolutePath());

        addToGallery(recordFile, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void toggleRecording() {
        if (isRecording) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    private void takePicture() {
        // The file name is the local time to the second in yyyyMMdd_HHmmss form with a .jpg
        // extension.
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = date + ".jpg";

        // GPUImageView saves the filtered frame, so the photo includes the zoom and exposure;
        // screenDegree is passed along with the save.
        mGPUImageView.saveToPictures(getString(R.string.folder_name), imageFileName, screenDegree, new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(File file) {
                // The callback records the file, flashes and refreshes the thumbnail, then
                // registers the photo in the media store.
                FileManager.getInstance().addPhoto(file);
                displayImage(true);

                try {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DESCRIPTION, getString(R.string.app_name));
                    values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                    values.put(MediaStore.Images.Media.BUCKET_ID, file.getParent().toLowerCase(Locale.US).hashCode());
                    values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
                    values.put("_data", file.getAbsolutePath());
                    addToGallery(file, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inserts a media store row. Only an exception counts as failure; in that case the media
     * scanner is asked to index the file instead, with a callback that does nothing.
     */
    private void addToGallery(final File file, final Uri contentUri, final ContentValues values) {
        boolean notify = false;
        try {
            getContentResolver().insert(contentUri, values);
            notify = true;
        } catch (Exception ignored) {
        }

        // fall back to the media scanner when the direct insert failed
        if (!notify) {
            try {
                MediaScannerConnection.scanFile(MainActivity.this, new String[]{file.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a timestamped path in the app's folder under the public Pictures directory and
     * creates the folder when needed. It returns null when the folder cannot be made or the type
     * is neither constant. Only the path is built here; no file is created.
     */
    private File getOutputMediaFile(int type) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.folder_name));
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;

        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    private Camera getCamera() {
        return cameraLoader.getCamera();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The three axes are acceleration in m/s².
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // The first reading only seeds the previous values, so it never counts as movement.
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        // A change of more than 0.5 on any axis asks for focus. Example: x going from 0.1 to 0.7
        // is a change of 0.6 and triggers it. This happens only while automatic focus is on.
        if (autoFocusEnabled && (deltaX > 0.5 || deltaY > 0.5 || deltaZ > 0.5)) {
            needFocus();
        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Never reset, so the first reading after a resume is compared with the last one before the
     * pause.
     */
    private boolean mInitialized;

    /**
     * Polls on the UI thread every 500 ms. A focus request waits until it is more than a second
     * old. Example: movement at t = 0 is not handled at the 1000 ms poll (not more than 1000) but
     * at the 1500 ms poll. Each new movement moves lastNeedFocus forward, so focusing waits while
     * shaking continues.
     */
    private void startTimer() {
        if (timer == null) {
            timer = new Timer();

            TimerTask autoFocusTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long now = (new Date()).getTime();
                            if (needFocus && now - lastNeedFocus > 1000) {
                                autoFocus();
                            }
                        }
                    });
                }
            };

            timer.schedule(autoFocusTask, 0, 500);
        }
    }

    /**
     * Nulling the field lets startTimer create a new timer on the next resume.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void needFocus() {
        needFocus = true;
        lastNeedFocus = (new Date()).getTime();
    }

    /**
     * Focuses only in auto or macro mode. In any other mode needFocus stays true and the poll
     * keeps trying. The marker is made visible only by touchFocus, so here the callback changes
     * its image and schedules the hide.
     */
    private void autoFocus() {
        if (getCamera() != null) {
            try {
                Camera.Parameters parameters = getCamera().getParameters();
                String focusMode = parameters.getFocusMode();
                if (focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean state, Camera camera) {
                            imgFocus.setImageResource(state ? R.drawable.focus_succeed : R.drawable.focus_failed);
                            focusHandler.postDelayed(focusRunnable, 1000);
                        }
                    });

                    // Cleared as soon as the focus call is made, before its asynchronous result
                    // arrives.
                    needFocus = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets a weighted focus area around the touch and switches to auto focus mode, but does not
     * focus itself. needFocus at the end lets the polling task call autoFocus about a second
     * later. Devices with no focus areas (a maximum of 0) skip the area and marker.
     */
    private void touchFocus(final Rect touchRect, final Point pt) {
        if (getCamera() != null) {
            try {
                focusHandler.removeCallbacks(focusRunnable);
                imgFocus.setImageResource(R.drawable.focus);
                Camera.Parameters params = getCamera().getParameters();
                if (params.getMaxNumFocusAreas() != 0) {

                    // map view coordinates to the camera's -1000..1000 focus area space
                    Rect focusRect = new Rect();

                    // Maps view pixels to the camera's focus space with integer math, where x' = x
                    // * 2000 / width - 1000. On a 1080-wide view, x = 0 gives -1000, x = 540 gives
                    // 0 and x = 1080 gives 1000. Height is mapped the same way. A touch near an
                    // edge reaches past it, so the rectangle is clipped to -1000..1000.
                    focusRect.set(touchRect.left * 2000 / mGPUImageView.getWidth() - 1000, touchRect.top * 2000 / mGPUImageView.getHeight() - 1000,
                            touchRect.right * 2000 / mGPUImageView.getWidth() - 1000, touchRect.bottom * 2000 / mGPUImageView.getHeight() - 1000);
                    // intersect trims the rectangle to the overlap with the camera's coordinate
                    // range.
                    focusRect.intersect(-1000, -1000, 1000, 1000);

                    List<Camera.Area> focusList = new ArrayList<>();
                    // 1000 is the largest weight a camera focus area accepts.
                    Camera.Area focusArea = new Camera.Area(focusRect, 1000);
                    focusList.add(focusArea);

                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    params.setFocusAreas(focusList);

                    getCamera().setParameters(params);

                    RelativeLayout.LayoutParams focusLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // The marker is centred on the raw touch point by giving it left and top
                    // margins in layRoot.
                    focusLayoutParams.setMargins(pt.x - imgFocus.getWidth() / 2, pt.y - imgFocus.getHeight() / 2, 0, 0);
                    imgFocus.setVisibility(View.VISIBLE);
                    imgFocus.setLayoutParams(focusLayoutParams);
                }
            } catch (Exception e) {
                e.printStackTrace();

                // If setting the parameters throws, the failed image is shown and hidden after a
                // second.
                imgFocus.setImageResource(R.drawable.focus_failed);
                focusHandler.postDelayed(focusRunnable, 1000);
            }
            needFocus();
        }
    }

    /**
     * After an ad is closed the next one is loaded. A failed load is retried after 10 seconds.
     */
    private void initAdMob() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAds();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAds();
                    }
                }, 10000);
            }
        });

        loadAds();
    }

    /**
     * No ad during recording. An ad is shown only when an activity is visible, an ad is loaded and
     * AdInterval has passed since the last one.
     */
    private void showInterstitial() {
        if (isRecording) return;

        if (NVApplication.isAnyActivityVisible() && mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            if (System.currentTimeMillis() - lastAdShown > AdInterval) {
                lastAdShown = System.currentTimeMillis();
                mInterstitialAd.show();
            }
        }
    }

    /**
     * Returns without a request once the ad is gone after onDestroy, or while one is already
     * loading or loaded, so repeated calls never start two requests.
     */
    private void loadAds() {
        if (mInterstitialAd == null) return;
        if (mInterstitialAd.isLoading() || mInterstitialAd.isLoaded()) return;

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }


    @SuppressWarnings("deprecation")
    public void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }



    /**
     * Request code 100 matches the capture case in onRequestPermissionsResult. Returning false
     * makes capture stop here; the retry comes from the result handler.
     */
    private boolean checkPermissionsForCapture() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    100);
            return false;
        }
        return true;
    }

    /**
     * Recording needs both storage and audio permission; request code 200 leads back to
     * toggleRecording.
     */
    private boolean checkPermissionsForRecord() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO},
                    200);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request counts as granted only if every result is granted. An empty result array
        // leaves granted true, and the retried call then checks permissions again.
        boolean granted = true;
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        switch (requestCode){
            case 100:
                if (granted) {
                    // The retry runs after one second and only if a preview view exists.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                } else {
                    // On refusal the info panel explains which permission is missing.
                    txtInfo.setText(getString(R.string.capture_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
            case 200:
                if (granted) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mGPUImageView != null) {
                                toggleRecording();
                            }
                        }
                    }, 1000);
                } else {
                    txtInfo.setText(getString(R.string.record_permission));
                    layInfo.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Hides the info panel and opens this app's page in the system settings, where the permission
     * can be granted.
     */
    public void btnTurnOn_Click(View view) {
        layInfo.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }


    /**
     * Converts dp to pixels using densityDpi / 160. Example: 8 dp at 480 dpi gives 24 px.
     */
    @SuppressWarnings("deprecation")
    public float dpToPixel(final float dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        return dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    public void onBackPressed(){
        // Back closes the permission info panel first, and only leaves the activity when the panel
        // is hidden.
        if (layInfo.getVisibility() == View.VISIBLE) {
            layInfo.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Registered in onCreate for NVApplication.SHOW_AD; showInterstitial decides whether an ad
     * actually appears.
     */
    BroadcastReceiver showAdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showInterstitial();
        }
    };

}
