package com.zallelin.telescope;

import android.Manifest;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThePreview() {
        Host.setUp(2, Manifest.permission.CAMERA);
        MainActivity activity = Host.start();
        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.layRoot);
        GPUImageView preview = (GPUImageView) root.getChildAt(0);
        assertTrue(shadowOf(Host.camera(activity)).isPreviewing());
        Host.frame(activity, 40, 200);
        assertNotNull(preview.getGPUImage().getBitmapWithFilterApplied());
        assertEquals("1.0X", ((TextView) activity.findViewById(R.id.txtZoom)).getText().toString());
    }
}
