package com.zallelin.telescope;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.zallelin.telescope.utils.CameraLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part shared by the tests and the start: the device's cameras (a back one with a
 * flash, zoom ratios and white-balance modes, and a front one), its accelerometer, the user's
 * permissions, and Pictures inside external storage as on a device.
 */
public class Host {

    public static Application setUp(int cameras, String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        for (int id = 0; id < cameras; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            params(id).setPreviewSize(4, 2);
        }
        Camera.Parameters back = params(0);
        back.set("zoom-supported", "true");
        back.set("zoom-ratios", "100,150,200,400");
        back.set("whitebalance-values", "auto,daylight,cloudy-daylight,manual");
        back.set("whitebalance", "auto");
        SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the storage root it first saw, while each test has its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return app;
    }

    /** The app's folder under Pictures, made where missing. */
    public static File folder() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.folder_name));
        dir.mkdirs();
        return dir;
    }

    /** Writes a w x h JPEG of one colour into the app's folder. */
    public static File jpeg(String name, int w, int h) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 100, 50));
        File file = new File(folder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** The parameters the camera with this id keeps across openings. */
    public static Camera.Parameters params(int id) {
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static Camera camera(MainActivity activity) {
        return ((CameraLoader) ReflectionHelpers.getField(activity, "cameraLoader")).getCamera();
    }

    /** Sends the open camera a 4x2 NV21 frame: a grey top row and bottom row of these lumas. */
    public static void frame(MainActivity activity, int top, int bottom) {
        byte[] nv21 = new byte[12];
        for (int i = 0; i < 8; i++) {
            nv21[i] = (byte) (i < 4 ? top : bottom);
        }
        for (int i = 8; i < 12; i++) {
            nv21[i] = (byte) 128;
        }
        shadowOf(camera(activity)).invokePreviewCallback(nv21);
    }

    /** The accelerometer reads gravity along x, y and z. */
    public static void tilt(float x, float y, float z) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Application.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{x, y, z}).build());
    }
}
