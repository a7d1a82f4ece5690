// Stand-in for the GPUImage library's renderer: draws on the CPU with Canvas and ColorMatrix.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.view.View;

public class GPUImage {
    private final View view;
    private volatile Bitmap image;
    private volatile GPUImageFilter filter;

    GPUImage(View view) {
        this.view = view;
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    // Each NV21 preview frame, turned by degrees and mirrored as asked, becomes the image.
    public void setUpCamera(final Camera camera, final int degrees, final boolean flipHorizontal,
                            final boolean flipVertical) {
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera unused) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                int w = size.width;
                int h = size.height;
                if (data == null || data.length < w * h * 3 / 2) return;
                int[] argb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        float lum = data[y * w + x] & 0xff;
                        int uv = w * h + (y >> 1) * w + (x & ~1);
                        float v = (data[uv] & 0xff) - 128;
                        float u = (data[uv + 1] & 0xff) - 128;
                        argb[y * w + x] = Color.rgb(clamp(lum + 1.402f * v),
                                clamp(lum - 0.344f * u - 0.714f * v), clamp(lum + 1.772f * u));
                    }
                }
                Matrix m = new Matrix();
                m.postRotate(degrees);
                m.postScale(flipHorizontal ? -1 : 1, flipVertical ? -1 : 1);
                Bitmap frame = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
                // Here each camera frame replaces the image that getBitmapWithFilterApplied reads,
                // so it returns the latest preview frame; the real library renders camera frames
                // through OpenGL and filters only the image given to setImage.
                image = Bitmap.createBitmap(frame, 0, 0, w, h, m, false);
                view.postInvalidate();
            }
        });
        camera.startPreview();
    }

    private static int clamp(float c) {
        return Math.max(0, Math.min(255, Math.round(c)));
    }

    // Returns the image drawn through the filter into a new bitmap, or null before any image.
    public Bitmap getBitmapWithFilterApplied() {
        Bitmap src = image;
        if (src == null) return null;
        int w = src.getWidth();
        int h = src.getHeight();
        ColorMatrix color = new ColorMatrix();
        Matrix geometry = new Matrix();
        GPUImageFilter f = filter;
        if (f != null) f.apply(color, geometry, w / 2f, h / 2f);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(color));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, geometry, paint);
        return out;
    }
}
