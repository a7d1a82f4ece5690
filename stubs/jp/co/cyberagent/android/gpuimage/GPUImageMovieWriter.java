// Stand-in for the GPUImage library's movie writer: recording only keeps the file open.
package jp.co.cyberagent.android.gpuimage;

import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter extends GPUImageFilter {
    private FileOutputStream output;

    /**
     * Writes no frames, so the file stays empty; GPUImage's writer encodes video.
     */
    public synchronized void startRecording(String path, int width, int height, int degree) {
        stopRecording();
        try {
            output = new FileOutputStream(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void stopRecording() {
        if (output == null) return;
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
    }
}
