// Stand-in for the GPUImage library's view: draws the filtered image scaled to the view's size.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageView extends View {
    private final GPUImage gpuImage = new GPUImage(this);

    public interface OnPictureSavedListener {
        void onPictureSaved(File file);
    }

    public GPUImageView(Context context) {
        super(context);
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
        requestRender();
    }

    public void setImage(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
        requestRender();
    }

    public void requestRender() {
        postInvalidate();
    }

    // Nothing to pause: there is no GL thread.
    public void onPause() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap frame = gpuImage.getBitmapWithFilterApplied();
        // Filters the frame on every draw on the UI thread, unlike the library, which renders
        // through a GL surface.
        if (frame != null) canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
    }

    // Saves the filtered frame turned by rotation as a JPEG; without a frame nothing happens.
    public void saveToPictures(String folderName, String fileName, int rotation,
                               final OnPictureSavedListener listener) {
        // Writes the file on the calling thread, unlike the library, which saves in a background
        // task; only the listener is posted to the main thread.
        Bitmap frame = gpuImage.getBitmapWithFilterApplied();
        if (frame == null) return;
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            frame = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), m, true);
        }
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        final File file = new File(pictures, folderName + "/" + fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPictureSaved(file);
            }
        });
    }
}
