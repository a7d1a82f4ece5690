/*
 * Drives a single GPUImage filter from a 0..100 seek-bar value by mapping that value linearly onto
 * the filter's own range. The filter's type decides which setter is called and which range
 * applies.
 */
package com.zallelin.telescope.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;

public class GPUImageFilterTools {

    /**
     * Maps a seek bar's 0..100 onto the filter's own range. EditActivity's reset values give
     * each filter's neutral value: brightness 50 -> 0, contrast 25 -> 1.0, saturation 50 -> 1.0,
     * hue 0 -> 0.
     */
    public static class FilterAdjuster {
        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        public void adjust(int percentage) {
            // A filter of any other type is left unchanged.
            if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(percentage, -1.0f, 1.0f));
            } else if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(percentage, 0.0f, 4.0f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(percentage, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageHueFilter) {
                ((GPUImageHueFilter) filter).setHue(range(percentage, 0.0f, 360.0f));
            }
        }

        private static float range(int percentage, float start, float end) {
            // A linear map; for example, brightness 80 gives 2 × 0.8 − 1 = 0.6, and hue 50 gives
            // 180.
            return (end - start) * percentage / 100.0f + start;
        }
    }
}
