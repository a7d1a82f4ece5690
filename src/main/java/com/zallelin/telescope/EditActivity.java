/*
 * Lets the user adjust one image's brightness, contrast, saturation and hue, crop it, and save the
 * filtered result as a new JPEG. The image comes from FileManager by the "pos" extra, or from a
 * cropped file, and is shown in a GPUImageView that renders one group of four filters. A single
 * seek bar drives whichever filter's tab is selected, and each filter's last progress is kept in a
 * field so switching tabs and recreating the activity restore it. Saving renders the filtered
 * bitmap on a background task, registers the file in MediaStore, returns RESULT_OK and closes the
 * activity.
 */
package com.zallelin.telescope;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zallelin.telescope.utils.FileManager;
import com.zallelin.telescope.utils.GPUImageFilterTools.FilterAdjuster;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class EditActivity extends AppCompatActivity {

    /**
     * Last seek bar progress per filter, written by the seek bar listener and saved across
     * recreation; the defaults equal the reset values set in the tab click handlers (50, 25, 50,
     * 0).
     */
    private int brightnessProgress = 50;
    private int contrastProgress = 25;
    private int saturationProgress = 50;
    private int hueProgress = 0;
    /**
     * Index into FileManager's list, taken from the "pos" extra; 0 when the intent carries no
     * extras.
     */
    private int position;
    /**
     * 0 brightness, 1 contrast, 2 saturation, 3 hue; onCreate uses it to click the same tab again
     * after recreation.
     */
    private int selectedButtonTag = 0;

    /**
     * Display size in pixels, read once in onCreate and used by setBitmap to size and centre the
     * image view.
     */
    private int screenWidth;
    private int screenHeight;

    private TextView btnBrightness;
    private TextView btnContrast;
    private TextView btnSaturation;
    private TextView btnHue;
    private TextView btnCrop;
    private SeekBar seekBar;
    private View layProgress;
    private RelativeLayout layRoot;

    /**
     * Replaced by a new view each time setBitmap succeeds; null while no bitmap has been decoded.
     */
    private GPUImageView img;

    /**
     * Value the refresh button moves the seek bar to; each tab handler sets it for its filter.
     */
    private int resetValue;
    private Bitmap originalBitmap;
    /**
     * Starts as a FileProvider URI for the FileManager file and becomes the crop output after a
     * crop; saving it lets a recreated activity reload the cropped picture instead of the
     * original.
     */
    private Uri sourceUri;

    /**
     * One group holds all four filters and is attached to every new image view, so adjustments
     * carry over when the bitmap is replaced.
     */
    private GPUImageFilterGroup mFilter;

    /**
     * Each adjuster wraps one filter that is also inside mFilter, so adjust changes the group's
     * output once the view re-renders.
     */
    private FilterAdjuster brightnessFilterAdjuster;
    private FilterAdjuster contrastFilterAdjuster;
    private FilterAdjuster saturationFilterAdjuster;
    private FilterAdjuster hueFilterAdjuster;

    /**
     * Must run before setBitmap, which initListeners calls, or the view would be sized from zero
     * width and height.
     */
    public void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("brightnessProgress", brightnessProgress);
        outState.putInt("contrastProgress", contrastProgress);
        outState.putInt("saturationProgress", saturationProgress);
        outState.putInt("hueProgress", hueProgress);
        outState.putInt("selectedButtonTag", selectedButtonTag);
        // When absent, onCreate restores null and initListeners rebuilds the URI from position.
        if (sourceUri != null)
            outState.putParcelable("sourceUri", sourceUri);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_edit);

        position = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            position = getIntent().getIntExtra("pos", 0);
        }

        // Restored before initListeners because that method decides from sourceUri which image to
        // decode.
        if (savedInstanceState != null) {
            brightnessProgress = savedInstanceState.getInt("brightnessProgress", brightnessProgress);
            contrastProgress = savedInstanceState.getInt("contrastProgress", contrastProgress);
            saturationProgress = savedInstanceState.getInt("saturationProgress", saturationProgress);
            hueProgress = savedInstanceState.getInt("hueProgress", hueProgress);
            selectedButtonTag = savedInstanceState.getInt("selectedButtonTag", selectedButtonTag);
            sourceUri = savedInstanceState.getParcelable("sourceUri");
        }

        initScreenSize();
        // Views must be found before initListeners attaches listeners and before setBitmap adds
        // the image view to layRoot.
        connectViews();

        GPUImageBrightnessFilter brightnessFilter = new GPUImageBrightnessFilter();
        GPUImageContrastFilter contrastFilter = new GPUImageContrastFilter(1.0f);
        GPUImageSaturationFilter saturationFilter = new GPUImageSaturationFilter();
        GPUImageHueFilter hueFilter = new GPUImageHueFilter(0f);

        brightnessFilterAdjuster = new FilterAdjuster(brightnessFilter);
        contrastFilterAdjuster = new FilterAdjuster(contrastFilter);
        saturationFilterAdjuster = new FilterAdjuster(saturationFilter);
        hueFilterAdjuster = new FilterAdjuster(hueFilter);

        List<GPUImageFilter> filters = new LinkedList<>();
        filters.add(brightnessFilter);
        filters.add(contrastFilter);
        filters.add(saturationFilter);
        filters.add(hueFilter);

        // GPUImageFilterGroup applies its filters in list order: brightness, then contrast,
        // saturation and hue. It is built before initListeners because setBitmap attaches it to
        // the view.
        mFilter = new GPUImageFilterGroup(filters);

        // initListeners decodes and shows the bitmap; img stays null when it can't be decoded.
        initListeners();

        // performClick runs the tab handler, which moves the seek bar to that filter's stored
        // progress; the seek bar listener isn't attached yet, so that move adjusts no filter,
        // which is why all four are adjusted explicitly below.
        if (savedInstanceState != null) {
            switch (selectedButtonTag) {
                case 0:
                    btnBrightness.performClick();
                    break;
                case 1:
                    btnContrast.performClick();
                    break;
                case 2:
                    btnSaturation.performClick();
                    break;
                case 3:
                    btnHue.performClick();
                    break;
            }

            // The filters were just created in this onCreate, so every stored progress has to be
            // applied again, not only the selected one.
            brightnessFilterAdjuster.adjust(brightnessProgress);
            contrastFilterAdjuster.adjust(contrastProgress);
            saturationFilterAdjuster.adjust(saturationProgress);
            hueFilterAdjuster.adjust(hueProgress);
            if (img != null)
                img.requestRender();
        } else {
            btnBrightness.performClick();
        }

        // Registered after the first tab click so that click's setProgress doesn't reach the
        // filters; from then on every tab click and refresh also passes through here.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // fromUser is not checked, so programmatic changes from tab clicks and the refresh
                // button take the same path as dragging.
                if (btnBrightness.isSelected()) {
                    brightnessFilterAdjuster.adjust(progress);
                    brightnessProgress = progress;
                } else if (btnContrast.isSelected()) {
                    contrastFilterAdjuster.adjust(progress);
                    contrastProgress = progress;
                } else if (btnSaturation.isSelected()) {
                    saturationFilterAdjuster.adjust(progress);
                    saturationProgress = progress;
                } else if (btnHue.isSelected()) {
                    hueFilterAdjuster.adjust(progress);
                    hueProgress = progress;
                }
                // A missing view means no bitmap could be decoded, so the first seek bar change
                // closes the activity.
                if (img == null) {
                    finish();
                } else {
                    img.requestRender();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The same broadcast is sent again on leaving through onBackPressed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                NVApplication.SHOW_AD));
    }

    @Override
    public void onBackPressed() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                NVApplication.SHOW_AD));
        super.onBackPressed();
    }

    private void connectViews() {
        btnBrightness = findViewById(R.id.btnBrightness);
        btnContrast = findViewById(R.id.btnContrast);
        btnSaturation = findViewById(R.id.btnSaturation);
        btnHue = findViewById(R.id.btnHue);
        btnCrop = findViewById(R.id.btnCrop);
        seekBar = findViewById(R.id.seekBar);
        layRoot = findViewById(R.id.layRoot);
        layProgress = findViewById(R.id.layProgress);
    }

    private void initListeners() {
        // Routed through onBackPressed so leaving with this button also sends the ad broadcast.
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names have one-second resolution, and FileOutputStream replaces an existing file
                // of the same name.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
                String imageFileName = timeStamp + ".jpg";

                // Rotation 0 makes SaveTask skip the rotate step and write the filtered bitmap as
                // rendered.
                saveToPictures(getString(R.string.folder_name), imageFileName, 0,
                        new GPUImageView.OnPictureSavedListener() {
                            @Override
                            public void onPictureSaved(File file) {
                                // Runs on the main thread, posted through SaveTask's handler, and
                                // only after the JPEG is written.
                                FileManager.getInstance().addPhoto(file);
                                try {
                                    // A failed MediaStore insert is only logged; the activity
                                    // still returns RESULT_OK and closes.
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.TITLE,
                                            getString(R.string.app_name));
                                    values.put(MediaStore.Images.ImageColumns.DESCRIPTION,
                                            getString(R.string.app_name));
                                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
                                            System.currentTimeMillis());
                                    // The bucket id is the hash of the lowercased folder path, so
                                    // all photos of the folder form one album.
                                    values.put(MediaStore.Images.ImageColumns.BUCKET_ID,
                                            file.getParent().toLowerCase(Locale.US).hashCode());
                                    // The album name shown is the folder's own name, the last part
                                    // of the parent path.
                                    values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                            file.getParentFile().getName());
                                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

                                    EditActivity.this
                                            .getContentResolver()
                                            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The result is set before onBackPressed finishes the activity so
                                // the caller receives RESULT_OK.
                                EditActivity.this.setResult(RESULT_OK);
                                onBackPressed();
                            }
                        });
            }
        });

        findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setProgress calls onProgressChanged, which applies the reset to the selected
                // filter and stores it; when the bar already holds that value no callback happens
                // and nothing changes.
                seekBar.setProgress(resetValue);
            }
        });

        if (sourceUri == null) {
            // FileProvider.getUriForFile needs this authority to match a provider declared for the
            // app and the file to lie under one of its configured paths, or it throws.
            sourceUri = FileProvider.getUriForFile(this, "com.zallelin.telescope.provider",
                    new File(FileManager.getInstance().getPath(position)));
        }
        // A FileNotFoundException is only logged; img then stays null and the first seek bar move
        // finishes the activity.
        try {
            originalBitmap = decodeUri(sourceUri);
            setBitmap(originalBitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        btnBrightness.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Selection is set before setProgress so onProgressChanged routes the value to
                // this filter, not to the previously selected one.
                btnBrightness.setSelected(true);
                btnContrast.setSelected(false);
                btnSaturation.setSelected(false);
                btnHue.setSelected(false);

                // Equals brightnessProgress's default, so refresh returns the filter to its
                // starting position.
                resetValue = 50;
                seekBar.setProgress(brightnessProgress);

                selectedButtonTag = 0;
            }
        });

        btnContrast.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                btnBrightness.setSelected(false);
                btnContrast.setSelected(true);
                btnSaturation.setSelected(false);
                btnHue.setSelected(false);

                resetValue = 25;
                seekBar.setProgress(contrastProgress);

                selectedButtonTag = 1;
            }
        });

        btnSaturation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                btnBrightness.setSelected(false);
                btnContrast.setSelected(false);
                btnSaturation.setSelected(true);
                btnHue.setSelected(false);

                resetValue = 50;
                seekBar.setProgress(saturationProgress);

                selectedButtonTag = 2;
            }
        });

        btnHue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                btnBrightness.setSelected(false);
                btnContrast.setSelected(false);
                btnSaturation.setSelected(false);
                btnHue.setSelected(true);

                resetValue = 0;
                seekBar.setProgress(hueProgress);

                selectedButtonTag = 3;
            }
        });

        btnCrop.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A fixed file in the external storage root; every crop writes here, and because
                // sourceUri then points at it, a second crop reads and rewrites the same file.
                Uri destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                        "tmp00_avatar.jpg"));

                UCrop.Options options = new UCrop.Options();
                options.setActiveWidgetColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
                options.setToolbarColor(ContextCompat.getColor(getApplicationContext(), R.color.orange));
                options.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.dark_orange));

                // UCrop launches its own activity with UCrop.REQUEST_CROP; the cropped file comes
                // back in onActivityResult.
                UCrop.of(sourceUri, destinationUri)
                        .withOptions(options)
                        .start(EditActivity.this);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed crops leave the current image and sourceUri unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                final Uri resultUri = UCrop.getOutput(data);
                try {
                    // A FileNotFoundException skips the sourceUri update; an undecodable file
                    // returns null without throwing, so setBitmap keeps the old view but sourceUri
                    // still moves to the crop output.
                    originalBitmap = decodeUri(resultUri);
                    setBitmap(originalBitmap);

                    sourceUri = resultUri;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * openInputStream throws FileNotFoundException when the URI can't be opened; BitmapFactory
     * returns null for data it can't decode. The stream is closed either way and close errors are
     * ignored.
     */
    private Bitmap decodeUri(Uri uri) throws FileNotFoundException {
        InputStream in = getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);
        try {
            in.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    /**
     * Fits the bitmap to the screen keeping its aspect ratio: in landscape the view fills the
     * screen height, otherwise the width, and is centred along the other axis. A null bitmap
     * leaves the current view in place.
     */
    private void setBitmap(Bitmap bitmap) {
        if (bitmap == null) return;

        // Integer division happens before the float conversion, so odd sizes lose a half pixel,
        // e.g. width 1001 gives 500; only the ratio of the two halves matters below.
        float halfWidth = bitmap.getWidth() / 2;
        float halfHeight = bitmap.getHeight() / 2;

        // keep Image's aspect ratio
        float xMargin = 0.f;
        float yMargin = 0.f;
        float viewWidth = screenWidth;
        float viewHeight = screenHeight;

        // Portrait example: screen 1080x1920, bitmap 4000x3000 gives halves 2000 and 1500,
        // viewHeight = 1080 / 2000 * 1500 = 810 and yMargin = (1920 - 810) / 2 = 555. A 1000x3000
        // bitmap gives viewHeight 3240, the margin -660 clamps to 0 and the view runs past the
        // bottom.
        if (screenWidth > screenHeight) {
            viewWidth = (screenHeight / halfHeight) * halfWidth;
            xMargin = (screenWidth - viewWidth) / 2;
            if (xMargin < 0) xMargin = 0;
        } else {
            viewHeight = (screenWidth / halfWidth) * halfHeight;
            yMargin = (screenHeight - viewHeight) / 2;
            if (yMargin < 0) yMargin = 0;
        }

        // The old view is removed so only one GPUImageView sits in layRoot.
        if (img != null)
            layRoot.removeView(img);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) viewWidth, (int) viewHeight);

        img = new GPUImageView(this);
        // Index 0 makes it the first child, drawn beneath the buttons and seek bar.
        layRoot.addView(img, 0, layoutParams);

        img.setX(xMargin);
        img.setY(yMargin);

        img.setImage(bitmap);
        // Reusing mFilter keeps the current adjustments on the new image.
        img.setFilter(mFilter);
    }

    /**
     * The progress overlay shown here is hidden in onPostExecute once the task ends, whether or
     * not the file was written.
     */
    public void saveToPictures(String folderName, String fileName, int rotation,
                               GPUImageView.OnPictureSavedListener listener) {
        layProgress.setVisibility(View.VISIBLE);
        new SaveTask(folderName, fileName, rotation, listener).execute();
    }

    /**
     * Renders the filtered image off the main thread, optionally rotates it, writes it as JPEG and
     * posts the listener back to the thread that created the task.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {

        private final String mFolderName;
        private final String mFileName;
        private final int mWidth;
        private final int mHeight;
        private final int mRotation;
        private final GPUImageView.OnPictureSavedListener mListener;
        private final Handler mHandler;

        public SaveTask(String folderName, String fileName, int rotation,
                        GPUImageView.OnPictureSavedListener listener) {
            // Width and height of 0 are passed to the full constructor.
            this(folderName, fileName, 0, 0, rotation, listener);
        }

        public SaveTask(final String folderName, final String fileName, final int width, final int height,
                        final int rotation, final GPUImageView.OnPictureSavedListener listener) {

            mFolderName = folderName;
            mFileName = fileName;
            mWidth = width;
            mHeight = height;
            mRotation = rotation;
            mListener = listener;
            // A no-argument Handler binds to the creating thread's looper; the task is created
            // from a click handler, so the listener runs on the main thread.
            mHandler = new Handler();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception here, including a null img, is only logged: nothing is saved and
                // the listener is never called.
                Bitmap result = img.getGPUImage().getBitmapWithFilterApplied();

                if (mRotation != 0) {
                    Matrix matrix = new Matrix();
                    // Rotates by mRotation degrees; createBitmap with filtering true returns a new
                    // bitmap sized to the rotated bounds.
                    matrix.postRotate(mRotation);
                    result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
                }

                saveImage(mFolderName, mFileName, result);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private void saveImage(String folderName, String fileName, Bitmap image) {
            // The file goes to the shared Pictures directory under folderName, e.g.
            // Pictures/<folderName>/<fileName>.
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            final File file = new File(path, folderName + "/" + fileName);
            try {
                // The mkdirs result is not checked; if the folder can't be made, FileOutputStream
                // throws and the IOException below is logged.
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                // Quality 100 is the highest JPEG quality, giving the largest files.
                image.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                // The listener is only reached after the file is written and closed, so it never
                // sees a file that couldn't be created or is incomplete.
                if (mListener != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mListener.onPictureSaved(file);
                        }
                    });
                }
            } catch (IOException e) {
                // On a write failure the listener is not posted, so the activity stays open and no
                // MediaStore entry is made.
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground returns, including when saving failed.
            layProgress.setVisibility(View.GONE);
        }
    }
}
