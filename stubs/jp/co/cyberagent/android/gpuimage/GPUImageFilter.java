// Stand-in for the GPUImage library's filter base class; filters render on the CPU.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageFilter {

    // Adds this filter's colour change to color and its geometry (centre cx, cy) to geometry.
    void apply(ColorMatrix color, Matrix geometry, float cx, float cy) {
    }

    // The per-channel map c * scale + offset (offset in 0..255).
    static ColorMatrix linear(float scale, float offset) {
        ColorMatrix m = new ColorMatrix();
        m.setScale(scale, scale, scale, 1f);
        float[] a = m.getArray();
        a[4] = a[9] = a[14] = offset;
        return m;
    }
}
