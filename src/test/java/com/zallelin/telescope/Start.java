package com.zallelin.telescope;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the host grants the camera, registers a back and a front camera, starts the
 * launcher activity as Android does and sends the camera one preview frame. Prints what the
 * screen shows and writes its picture to target/start.png. Run with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.setUp(2, Manifest.permission.CAMERA);
        MainActivity activity = Host.start();
        Host.frame(activity, 60, 190);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("zoom " + ((TextView) activity.findViewById(R.id.txtZoom)).getText()
                + ", exposure " + ((TextView) activity.findViewById(R.id.txtExpPercent)).getText()
                + ", white balance " + ((TextView) activity.findViewById(R.id.txtLightMode)).getText()
                + ", recording " + ((TextView) activity.findViewById(R.id.txtDuration)).getText()
                + "; screen " + screen.getWidth() + "x" + screen.getHeight() + " written to target/start.png");
    }
}
