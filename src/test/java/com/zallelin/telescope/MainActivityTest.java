/*
 * Drives MainActivity under Robolectric through its controls, sensors, permission panel, capture,
 * recording and ad timing. It checks on-screen texts, camera parameters, saved files and
 * media-store inserts. Each test first calls Host.setUp with a camera count and the permissions to
 * grant. It then starts the activity through Host.start, or through an ActivityController when it
 * must pause and resume it. The main looper moves only when idle advances it, so waits that depend
 * on real time use Thread.sleep and then idle(0) to run what has been posted.
 */
package com.zallelin.telescope;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zallelin.telescope.utils.FileManager;
import com.zallelin.telescope.utils.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Set by start or by tests that build their own controller; every view helper below reads it,
     * so it must be set before they are called.
     */
    private MainActivity activity;

    /**
     * Host.setUp runs first so the camera count and granted permissions are in place when the
     * activity is created.
     */
    private MainActivity start(int cameras, String... permissions) {
        Host.setUp(cameras, permissions);
        return activity = Host.start();
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    /**
     * The event has down time, event time and meta state all 0 and goes straight to the view, so
     * the view's own touch handling sees a press at (x, y) in its own coordinates.
     */
    private void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * The main looper is paused under Robolectric, so posted and delayed tasks run only when this
     * advances its clock; idle(0) runs just the tasks already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Expects the first child of layRoot to be the GPUImageView; the bitmap is its last image
     * drawn through the current filter.
     */
    private Bitmap preview() {
        RelativeLayout root = (RelativeLayout) view(R.id.layRoot);
        return ((GPUImageView) root.getChildAt(0)).getGPUImage().getBitmapWithFilterApplied();
    }

    private Camera.Parameters params() {
        return Host.camera(activity).getParameters();
    }

    /**
     * File.listFiles gives null when the folder does not exist, so callers that index the result
     * need a capture to have created it.
     */
    private File[] saved() {
        return Host.folder().listFiles();
    }

    @Test
    public void startShowsThePreview() {
        start(2, CAMERA);
        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());
        Host.frame(activity, 40, 200);
        // The corner of the filtered preview must keep a red of 40 within 2, so the starting
        // filters leave this frame almost unchanged.
        assertEquals(40, Color.red(preview().getPixel(0, 0)), 2);
        assertEquals("1.0X", text(R.id.txtZoom));
    }

    @Test
    public void zoomButtonsRepeatWithAGrowingStepThenTheRestIsDigital() {
        start(2, CAMERA);
        View plus = view(R.id.btnZoomPlus);
        // A press steps at once: 1.0X becomes 1.1X while the hardware zoom index stays 0.
        touch(plus, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("1.1X", text(R.id.txtZoom));
        assertEquals(0, params().getZoom());
        // Holding for 250 ms of looper time lets the repeat run; after release and a further 1000
        // ms the value must be 1.6X at hardware index 1.
        idle(250);
        touch(plus, MotionEvent.ACTION_UP, 1, 1);
        idle(1000);
        assertEquals("1.6X", text(R.id.txtZoom));
        assertEquals(1, params().getZoom());

        // 50X is capped at 40.0X with the hardware index at 3, and one press of minus then steps
        // 0.1 down to 39.9X.
        activity.zoomTo(50);
        assertEquals("40.0X", text(R.id.txtZoom));
        assertEquals(3, params().getZoom());
        touch(view(R.id.btnZoomMinus), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("39.9X", text(R.id.txtZoom));
        view(R.id.btnRefreshZoom).performClick();
        assertEquals("1.0X", text(R.id.txtZoom));
        // Values below 1 are raised to 1.0X and the hardware index goes back to 0.
        activity.zoomTo(0.5f);
        assertEquals("1.0X", text(R.id.txtZoom));
        assertEquals(0, params().getZoom());
    }

    @Test
    public void exposureIsClampedAndShownAsAPercentage() {
        start(2, CAMERA);
        Host.frame(activity, 40, 200);
        // One press of minus from the starting 28.6%, which is the value the refresh button
        // restores, gives 27.1%, a step of 1.5 points.
        touch(view(R.id.btnAmpMinus), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals("27.1%", text(R.id.txtExpPercent));
        // exposureTo(1) must double the corner red from 40 to about 80 (within 3), the factor 2 to
        // the power 1.
        activity.exposureTo(1);
        assertEquals(80, Color.red(preview().getPixel(0, 0)), 3);
        // Out-of-range values are clamped: 9 shows 100% and -3 shows 0.0%, so the top value is
        // written without a decimal.
        activity.exposureTo(9);
        assertEquals("100%", text(R.id.txtExpPercent));
        activity.exposureTo(-3);
        assertEquals("0.0%", text(R.id.txtExpPercent));
        view(R.id.btnRefreshAmp).performClick();
        assertEquals("28.6%", text(R.id.txtExpPercent));
    }

    @Test
    public void gridTogglesTheOverlay() {
        start(2, CAMERA);
        // Each click flips the overlay between VISIBLE and GONE.
        view(R.id.btnGrid).performClick();
        assertEquals(View.VISIBLE, view(R.id.gridView).getVisibility());
        view(R.id.btnGrid).performClick();
        assertEquals(View.GONE, view(R.id.gridView).getVisibility());
    }

    @Test
    public void flashTurnsTheTorchOnAndOff() {
        start(2, CAMERA);
        view(R.id.btnFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params().getFlashMode());
        // The button's selected state follows the torch.
        assertTrue(view(R.id.btnFlash).isSelected());
        view(R.id.btnFlash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params().getFlashMode());
    }

    @Test
    public void flashWithoutOneShowsAToast() {
        // The flash feature is removed before Host.start, so the activity sees no flash from its
        // creation on; the toast text only has to contain "flash".
        shadowOf(Host.setUp(2, CAMERA).getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        activity = Host.start();
        view(R.id.btnFlash).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("flash"));
        assertFalse(view(R.id.btnFlash).isSelected());
    }

    @Test
    public void switchOpensTheOtherCamera() {
        start(2, CAMERA);
        activity.zoomTo(2.5f);
        view(R.id.btnSwitchCamera).performClick();
        // Camera 1 must be open and previewing, with white balance hidden for it, and the 2.5X
        // zoom must carry over.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());
        assertEquals(View.GONE, view(R.id.txtLightMode).getVisibility());
        // The front camera has no zoom, so all 2.5X is digital: the top row no longer fills the corner.
        Host.frame(activity, 40, 200);
        assertTrue(Color.red(preview().getPixel(0, 0)) > 60);
        assertEquals("2.5X", text(R.id.txtZoom));
    }

    @Test
    public void switchIsHiddenWithOneCamera() {
        start(1, CAMERA);
        // INVISIBLE, not GONE, so the button still keeps its space in the layout.
        assertEquals(View.INVISIBLE, view(R.id.btnSwitchCamera).getVisibility());
    }

    @Test
    public void captureSavesTheFrameAsAJpeg() throws Exception {
        start(2, CAMERA, WRITE_EXTERNAL_STORAGE);
        Host.frame(activity, 40, 200);
        view(R.id.btnCapture).performClick();
        // Gives the capture's posted work a second of looper time before the folder is listed;
        // exactly one file must be there.
        idle(1000);
        File[] files = saved();
        assertEquals(1, files.length);
        // Eight digits, an underscore and six digits, such as 12345678_123456.jpg.
        assertTrue(files[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        // The new photo must be first in the file manager, at index 0.
        assertEquals(files[0].getAbsolutePath(), FileManager.getInstance().getPath(0));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        // One insert; where the media store refuses it, the scanner is asked instead.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
        ImageView thumbnail = (ImageView) view(R.id.imgGallery);
        // The thumbnail appears only after real time passes, so the loop sleeps 10 ms and runs due
        // looper tasks, up to 300 rounds or about 3 seconds.
        for (int i = 0; i < 300 && thumbnail.getDrawable() == null; i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void refusedStorageShowsThePanelWhichLeadsToSettingsAndBackCloses() {
        start(2, CAMERA);
        view(R.id.btnCapture).performClick();
        // Capturing without storage permission asks for it with request code 100; recording
        // further down asks for audio with 200.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(100, new String[]{WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.VISIBLE, view(R.id.layInfo).getVisibility());
        assertEquals(activity.getString(R.string.capture_permission), text(R.id.txtInfo));
        // While the panel is open, back only closes it and leaves the activity running.
        activity.onBackPressed();
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        assertFalse(activity.isFinishing());

        view(R.id.btnRecord).performClick();
        assertEquals(200, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(200, new String[]{RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.record_permission), text(R.id.txtInfo));
        // The handler is called with a null view, so it must work without its argument; it closes
        // the panel and opens this app's details in system settings.
        activity.btnTurnOn_Click(null);
        assertEquals(View.GONE, view(R.id.layInfo).getVisibility());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        activity.onBackPressed();
        // Once settings have been opened, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recordingCountsAndStopAddsTheVideo() throws Exception {
        start(2, CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        view(R.id.btnRecord).performClick();
        // While recording, the gallery thumbnail and the camera switch are disabled.
        assertFalse(view(R.id.imgGallery).isEnabled());
        assertFalse(view(R.id.btnSwitchCamera).isEnabled());
        // The test sleeps 1.3 s of real time before running the looper, and the counter must then
        // read one whole second.
        Thread.sleep(1300);
        idle(0);
        assertEquals("00:00:01", text(R.id.txtDuration));
        view(R.id.btnRecord).performClick();
        // Stopping must put the .mp4 at index 0, create the file, insert it into the video store,
        // reset the counter and re-enable the thumbnail.
        assertTrue(FileManager.getInstance().getPath(0).endsWith(".mp4"));
        assertTrue(new File(FileManager.getInstance().getPath(0)).exists());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("00:00:00", text(R.id.txtDuration));
        assertTrue(view(R.id.imgGallery).isEnabled());
    }

    @Test
    public void pausingWhileRecordingStopsTheRecording() {
        Host.setUp(2, CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        // A controller is used instead of Host.start so the same activity can be paused and
        // resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view(R.id.btnRecord).performClick();
        // Pausing while recording must end the recording: one saved file, and the controls back to
        // normal after resume.
        controller.pause().resume();
        assertEquals(1, FileManager.getInstance().getFilesCount());
        assertEquals("00:00:00", text(R.id.txtDuration));
        assertTrue(view(R.id.imgGallery).isEnabled());
        assertTrue(view(R.id.btnSwitchCamera).isEnabled());
    }

    @Test
    public void movementThenStillnessFocusesAndATouchFocusesWithAutofocusOff() throws Exception {
        start(2, CAMERA);
        // Two readings that differ on the first axis count as movement, and no autofocus is
        // requested right away.
        Host.tilt(0, 9.8f, 0);
        Host.tilt(2, 9.8f, 0);
        idle(0);
        assertFalse(shadowOf(Host.camera(activity)).hasRequestedAutoFocus());
        // After 1.6 s of real time with no new readings, autofocus must have been requested; the
        // callback is then answered with success.
        Thread.sleep(1600);
        idle(0);
        assertTrue(shadowOf(Host.camera(activity)).hasRequestedAutoFocus());
        shadowOf(Host.camera(activity)).invokeAutoFocusCallback(true, Host.camera(activity));

        view(R.id.txtAutoFocus).performClick();
        assertFalse(view(R.id.txtAutoFocus).isSelected());
        RelativeLayout root = (RelativeLayout) view(R.id.layRoot);
        View preview = root.getChildAt(0);
        // With autofocus off, a touch at the preview's centre must show the focus marker and set
        // FOCUS_MODE_AUTO with exactly one focus area.
        touch(preview, MotionEvent.ACTION_DOWN, preview.getWidth() / 2f, preview.getHeight() / 2f);
        assertEquals(View.VISIBLE, view(R.id.imgFocus).getVisibility());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params().getFocusMode());
        assertEquals(1, params().getFocusAreas().size());
    }

    @Test
    public void settingsAreKeptAcrossARestart() {
        Host.setUp(2, CAMERA);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.zoomTo(10);
        view(R.id.txtAutoFocus).performClick();
        controller.pause();
        // Zoom 10X must be saved on pause as 2.5 under currentScale, yet the restart below must
        // still show 10.0X.
        assertEquals(2.5f, UserDefaults.getFloat(activity, "currentScale", 0), 0.001f);
        controller.resume();
        view(R.id.btnSwitchCamera).performClick();
        controller.pause().stop().destroy();

        // The zoom, the autofocus toggle and the switch to camera 1 must all be restored after
        // destroy.
        activity = Host.start();
        assertEquals("10.0X", text(R.id.txtZoom));
        assertFalse(view(R.id.txtAutoFocus).isSelected());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void upsideDownTurnsThePhotoAndKeepsThePortraitControls() {
        start(2, CAMERA, WRITE_EXTERNAL_STORAGE);
        // Gravity along negative x mirrors layZoom with scaleX -1; gravity along negative y,
        // upside down, sets scaleX back to 1, so the controls stay in portrait.
        Host.tilt(-9.8f, 0, 0);
        assertEquals(-1, view(R.id.layZoom).getScaleX(), 0);
        Host.tilt(0, -9.8f, 0);
        assertEquals(1, view(R.id.layZoom).getScaleX(), 0);
        Host.frame(activity, 40, 200);
        view(R.id.btnCapture).performClick();
        idle(1000);
        Bitmap photo = BitmapFactory.decodeFile(saved()[0].getAbsolutePath());
        // Compares the first two pixels in column 0 of the saved photo; the top one must have more
        // red, which shows which way up the frame was written.
        assertTrue(Color.red(photo.getPixel(0, 0)) > Color.red(photo.getPixel(0, 1)));
    }

    @Test
    @Config(instrumentedPackages = "com.zallelin.telescope")
    public void adsShowAtMostOnceAMinuteOnlyWhileVisibleAndNotRecording() {
        Host.setUp(2, CAMERA, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A request right after start shows nothing; after 61 s one request shows an ad, and an
        // immediate second request is refused.
        showAd();
        assertEquals(0, adsShown());
        idle(61000);
        showAd();
        showAd();
        assertEquals(1, adsShown());

        idle(61000);
        // After another minute, requests made while recording and while paused are dropped; only
        // the one after resume shows.
        view(R.id.btnRecord).performClick();
        showAd();
        view(R.id.btnRecord).performClick();
        controller.pause();
        showAd();
        assertEquals(1, adsShown());
        controller.resume();
        showAd();
        assertEquals(2, adsShown());
    }

    private void showAd() {
        // Sends the app's show-ad broadcast locally, then runs the looper so the receiver acts
        // before anything is counted.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(NVApplication.SHOW_AD));
        idle(0);
    }

    private static int adsShown() {
        // The interstitial stub logs under this tag each time a loaded ad is shown, so the entry
        // count is the number of ads shown in this test.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }
}
