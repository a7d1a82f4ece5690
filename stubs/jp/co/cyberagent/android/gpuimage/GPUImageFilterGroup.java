// Stand-in for the GPUImage library's filter group: applies its filters in list order.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.ColorMatrix;
import android.graphics.Matrix;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    @Override
    void apply(ColorMatrix color, Matrix geometry, float cx, float cy) {
        for (GPUImageFilter filter : filters) {
            filter.apply(color, geometry, cx, cy);
        }
    }
}
