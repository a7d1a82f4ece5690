// Stand-in for the GPUImage library's hue filter: rotates colours about the grey axis by degrees.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageHueFilter extends GPUImageFilter {
    private volatile float hue;

    public GPUImageHueFilter(float hue) {
        this.hue = hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    @Override
    void apply(ColorMatrix color, Matrix geometry, float cx, float cy) {
        // The real library turns hue in YIQ space, so colours differ slightly from this stub.
        double r = Math.toRadians(hue);
        double c = Math.cos(r);
        double s = Math.sin(r) / Math.sqrt(3);
        float a = (float) (c + (1 - c) / 3);
        float b = (float) ((1 - c) / 3 - s);
        float d = (float) ((1 - c) / 3 + s);
        color.postConcat(new ColorMatrix(new float[] {
                a, b, d, 0, 0,
                d, a, b, 0, 0,
                b, d, a, 0, 0,
                0, 0, 0, 1, 0}));
    }
}
