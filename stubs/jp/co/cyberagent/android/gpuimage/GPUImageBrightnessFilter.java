// Stand-in for the GPUImage library's brightness filter: adds brightness (-1..1) to each channel.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageBrightnessFilter extends GPUImageFilter {
    private volatile float brightness;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    @Override
    void apply(ColorMatrix color, Matrix geometry, float cx, float cy) {
        color.postConcat(linear(1f, brightness * 255f));
    }
}
