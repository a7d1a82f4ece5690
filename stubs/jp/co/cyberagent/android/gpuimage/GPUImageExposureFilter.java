// Stand-in for the GPUImage library's exposure filter: colour times 2^exposure.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageExposureFilter extends GPUImageFilter {
    private volatile float exposure;

    public GPUImageExposureFilter(float exposure) {
        this.exposure = exposure;
    }

    public void setExposure(float exposure) {
        this.exposure = exposure;
    }

    @Override
    void apply(ColorMatrix color, Matrix geometry, float cx, float cy) {
        color.postConcat(linear((float) Math.pow(2, exposure), 0f));
    }
}
