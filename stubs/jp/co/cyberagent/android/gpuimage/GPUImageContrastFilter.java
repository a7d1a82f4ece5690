// Stand-in for the GPUImage library's contrast filter: (c - 0.5) * contrast + 0.5 per channel.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageContrastFilter extends GPUImageFilter {
    private volatile float contrast;

    public GPUImageContrastFilter(float contrast) {
        this.contrast = contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    @Override
    void apply(ColorMatrix color, Matrix geometry, float cx, float cy) {
        color.postConcat(linear(contrast, 127.5f * (1f - contrast)));
    }
}
