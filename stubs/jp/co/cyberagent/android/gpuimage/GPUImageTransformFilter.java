// Stand-in for the GPUImage library's transform filter: scales the image about its centre.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

public class GPUImageTransformFilter extends GPUImageFilter {
    private volatile float scaleX = 1f;
    private volatile float scaleY = 1f;

    // transform is a column-major 4x4 matrix; only its x and y scale are used.
    public void setTransform3D(float[] transform) {
        scaleX = transform[0];
        scaleY = transform[5];
    }

    @Override
    void apply(ColorMatrix color, Matrix geometry, float cx, float cy) {
        geometry.postScale(scaleX, scaleY, cx, cy);
    }
}
