/*
 * Opens a camera by id, applies the focus and white-balance settings it supports, and hands it to
 * the GPUImageView at a rotation that matches the screen. setGpuImageView must come before
 * openCamera, which dereferences the view. restoreState should run before openCamera so that the
 * stored id and white balance are used. saveState stores them. switchCamera releases the current
 * camera and opens the next id. The recording-mode helpers change the camera that is already open
 * and print any failure instead of throwing it.
 */
package com.zallelin.telescope.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

/**
 * Opens, switches and releases the device camera behind MainActivity and hands its preview to
 * the GPUImageView. The camera id and the chosen white balance are kept through UserDefaults.
 */
public class CameraLoader {

    /**
     * Read once when the object is built; switchCamera uses it to wrap ids and restoreState uses
     * it to bound them.
     */
    public int NumberOfCameras;

    private final Activity activity;
    private GPUImageView gpuImageView;
    private Camera camera;
    private int cameraId = 0;
    /**
     * Stays null until it is set or restored; a null value skips the white-balance step in
     * openCamera.
     */
    private String whiteBalance;

    public CameraLoader(Activity activity) {
        this.activity = activity;
        NumberOfCameras = Camera.getNumberOfCameras();
    }

    public void setGpuImageView(GPUImageView gpuImageView) {
        this.gpuImageView = gpuImageView;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Throws a RuntimeException when the camera can't be opened.
     */
    public void openCamera() {
        camera = Camera.open(cameraId);

        Camera.Parameters parameters = camera.getParameters();
        // MainActivity's autofocus only fires in AUTO or MACRO mode.
        if (supports(parameters.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // Applied only when the camera lists the mode, and only at the next openCamera, so
        // setCurrentWhiteBalance does not affect a camera that is already open.
        if (supports(parameters.getSupportedWhiteBalance(), whiteBalance)) {
            parameters.setWhiteBalance(whiteBalance);
        }
        camera.setParameters(parameters);

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // getRotation returns 0 to 3 quarter turns, giving 0, 90, 180 or 270 degrees.
        int displayDegrees = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The front sensor is mirrored, so the display angle is added for it and subtracted for
        // the back sensor; +360 keeps the result non-negative. For example, a back sensor at 90
        // with the display at 90 gives 0, and a front sensor at 270 with the display at 90 gives
        // 0.
        int degrees = front ? (info.orientation + displayDegrees) % 360
                : (info.orientation - displayDegrees + 360) % 360;
        // The front camera's image is flipped horizontally to mirror it, and neither camera is
        // flipped vertically.
        gpuImageView.getGPUImage().setUpCamera(camera, degrees, front, false);
    }

    public void releaseCamera() {
        // After the first call camera is null, so later calls do nothing.
        if (camera != null) {
            // The preview callback is cleared before stopping, so no frame reaches a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Reopens the next camera on the same view.
     */
    public void switchCamera() {
        releaseCamera();
        // Wraps around; for example, with 2 cameras id 1 becomes 0.
        cameraId = (cameraId + 1) % NumberOfCameras;
        // If the open fails, camera stays null after the release above and cameraId still points
        // at the new id.
        try {
            openCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean supportWhiteBalance() {
        try {
            // The catch also covers a camera that is not open, which yields false.
            List<String> modes = camera.getParameters().getSupportedWhiteBalance();
            return modes != null && modes.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public void setCurrentWhiteBalance(String whiteBalance) {
        this.whiteBalance = whiteBalance;
    }

    public void changeToVideo() {
        setRecordingMode(true, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
    }

    public void changeToPhoto() {
        setRecordingMode(false, Camera.Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * The recording hint is always set; the focus mode is changed only when the camera supports
     * it.
     */
    private void setRecordingMode(boolean recording, String focusMode) {
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setRecordingHint(recording);
            if (supports(parameters.getSupportedFocusModes(), focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean supports(List<String> modes, String mode) {
        return modes != null && mode != null && modes.contains(mode);
    }

    public void saveState(Context context) {
        UserDefaults.putInt(context, "cameraId", cameraId);
        UserDefaults.putString(context, "whiteBalance", whiteBalance);
    }

    public void restoreState(Context context) {
        cameraId = UserDefaults.getInt(context, "cameraId", 0);
        // An id stored on a device with more cameras falls back to 0.
        if (cameraId >= NumberOfCameras) {
            cameraId = 0;
        }
        whiteBalance = UserDefaults.getString(context, "whiteBalance", null);
    }
}
