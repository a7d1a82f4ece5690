// Stand-in for the GPUImage library's saturation filter (1 keeps the colours, 0 is grey).
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageSaturationFilter extends GPUImageFilter {
    private volatile float saturation;

    public GPUImageSaturationFilter() {
        this(1f);
    }

    public GPUImageSaturationFilter(float saturation) {
        this.saturation = saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    void apply(ColorMatrix color, Matrix geometry, float cx, float cy) {
        ColorMatrix m = new ColorMatrix();
        // Uses Android's ColorMatrix on the CPU, unlike the library's GL shader.
        m.setSaturation(saturation);
        color.postConcat(m);
    }
}
