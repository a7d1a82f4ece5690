/*
 * Robolectric tests for EditActivity, which opens the file at extra "pos" in FileManager's list.
 * Each test writes solid-colour JPEGs into a fresh app folder and adds them to the front of the
 * list. The helpers treat the first child of layRoot as the image view. ratio reads that view's
 * width-to-height ratio from its layout parameters. px samples the centre pixel of the filtered
 * bitmap, and move selects a filter tab before moving the seek bar. The tests cover filter moves
 * and reset, state kept across recreation, cropping through UCrop, saving, and a file that cannot
 * be decoded.
 */
package com.zallelin.telescope;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.zallelin.telescope.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import static android.graphics.Color.blue;
import static android.graphics.Color.red;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    @Before
    public void setUp() {
        // One camera and no granted permissions, with external storage set up for this test.
        Host.setUp(1);
        // The singleton outlives single tests, so its list is reloaded from this test's folder.
        FileManager.getInstance().initPhotosPaths();
    }

    private static File jpeg(String name, int w, int h) throws Exception {
        File f = Host.jpeg(name, w, h);
        // addPhoto puts the file at position 0, so each later file pushes the earlier ones down.
        FileManager.getInstance().addPhoto(f);
        return f;
    }

    private static ActivityController<EditActivity> open(int pos) {
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(EditActivity.class, new Intent().putExtra("pos", pos)).setup();
    }

    private static View img(Activity a) {
        return ((ViewGroup) a.findViewById(R.id.layRoot)).getChildAt(0);
    }

    private static float ratio(Activity a) {
        ViewGroup.LayoutParams lp = img(a).getLayoutParams();
        // For example, a 40 x 20 photo gives 2.0.
        return (float) lp.width / lp.height;
    }

    private static int px(Activity a) {
        Bitmap b = ((GPUImageView) img(a)).getGPUImage().getBitmapWithFilterApplied();
        // The source is one colour, rgb(200, 100, 50), so the centre pixel stands for the whole
        // image.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static SeekBar bar(Activity a) {
        return (SeekBar) a.findViewById(R.id.seekBar);
    }

    private static int move(Activity a, int tab, int progress) {
        // The tab chooses which filter the seek bar drives, so it is clicked before the progress
        // is set.
        a.findViewById(tab).performClick();
        bar(a).setProgress(progress);
        return px(a);
    }

    private static int reset(Activity a) {
        a.findViewById(R.id.btnRefresh).performClick();
        return px(a);
    }

    @Test
    public void opensThePhotoAtPosAtItsAspectRatio() throws Exception {
        jpeg("a.jpg", 40, 20);
        jpeg("b.jpg", 10, 10);
        // b.jpg was added last and sits at 0, so position 1 is the 40 x 20 a.jpg and the ratio is
        // 2.
        assertEquals(2f, ratio(open(1).get()), 0.01f);
    }

    @Test
    public void eachTabMovesItsFilterResetsAndSurvivesRecreation() throws Exception {
        jpeg("a.jpg", 40, 20);
        ActivityController<EditActivity> c = open(0);
        Activity a = c.get();
        int orig = px(a);
        int p = move(a, R.id.btnBrightness, 80);
        // Progress 80 maps to a brightness of +0.6, which raises every channel.
        assertTrue(red(p) > red(orig) && blue(p) > blue(orig));
        assertEquals(orig, reset(a));
        p = move(a, R.id.btnContrast, 75);
        // Progress 75 maps to a contrast of 3.0, which pushes channels away from the middle: red
        // 200 rises and blue 50 falls.
        assertTrue(red(p) > red(orig) && blue(p) < blue(orig));
        assertEquals(orig, reset(a));
        p = move(a, R.id.btnSaturation, 0);
        // Saturation 0 leaves grey, with all three channels equal.
        assertTrue(red(p) == Color.green(p) && red(p) == blue(p));
        assertEquals(orig, reset(a));
        p = move(a, R.id.btnHue, 50);
        // Progress 50 maps to a hue of 180 degrees, which turns the orange towards a colour with
        // more blue than red.
        assertTrue(blue(p) > red(p));
        assertEquals(orig, reset(a));
        move(a, R.id.btnBrightness, 60);
        move(a, R.id.btnHue, 30);
        move(a, R.id.btnSaturation, 70);
        p = move(a, R.id.btnContrast, 40);
        // After recreation the filters give the same pixel, and the bar shows the progress of the
        // last tab used.
        a = c.recreate().get();
        assertEquals(p, px(a));
        assertEquals(40, bar(a).getProgress());
    }

    @Test
    public void cropReplacesTheImageAndIsTheNextCropSource() throws Exception {
        File photo = jpeg("a.jpg", 40, 20);
        Activity a = open(0).get();
        ViewGroup root = (ViewGroup) a.findViewById(R.id.layRoot);
        int children = root.getChildCount();
        a.findViewById(R.id.btnCrop).performClick();
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The crop input must be the photo's content URI from the app's FileProvider authority.
        assertEquals(FileProvider.getUriForFile(a, "com.zallelin.telescope.provider", photo),
                crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // A cancelled crop leaves the 2:1 image in place.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2f, ratio(a), 0.01f);
        Uri out = Uri.fromFile(jpeg("c.jpg", 10, 10));
        // A successful crop loads the 10 x 10 output, giving a 1:1 ratio, and replaces the view
        // rather than adding one, so the child count stays the same.
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        assertEquals(1f, ratio(a), 0.01f);
        assertEquals(children, root.getChildCount());
        // The next crop starts from the previous crop's output, not from the original photo.
        a.findViewById(R.id.btnCrop).performClick();
        assertEquals(out, shadowOf(a).getNextStartedActivityForResult().intent
                .getParcelableExtra(UCrop.EXTRA_INPUT_URI));
    }

    @Test
    public void saveWritesTheFilteredPhotoListsItFirstAndFinishes() throws Exception {
        File photo = jpeg("a.jpg", 40, 20);
        Activity a = open(0).get();
        move(a, R.id.btnBrightness, 80);
        a.findViewById(R.id.btnSave).performClick();
        // AsyncTask runs on a real executor and posts back to the paused main looper.
        for (int i = 0; i < 500 && !a.isFinishing(); i++) {
            // 500 rounds of 10 ms cap the wait at about 5 seconds.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The saved file is first in the list, sits in the app folder, and is a new file rather
        // than the original.
        File saved = new File(FileManager.getInstance().getPath(0));
        assertEquals(Host.folder(), saved.getParentFile());
        assertNotEquals(photo, saved);
        // (20, 10) is the centre of the 40 x 20 image. Brightness +0.6 lifts blue from 50 to about
        // (50/255 + 0.6) × 255 ≈ 203.
        assertTrue(blue(BitmapFactory.decodeFile(saved.getPath()).getPixel(20, 10)) > 150);
    }

    @Test
    public void undecodablePhotoShowsNoImageAndDoesNotCrash() throws Exception {
        File bad = new File(Host.folder(), "bad.jpg");
        // Four bytes that do not form a JPEG.
        new FileOutputStream(bad).write(new byte[]{1, 2, 3, 4});
        FileManager.getInstance().addPhoto(bad);
        // Recreation checks that the failure path also holds when the activity is rebuilt.
        Activity a = open(0).recreate().get();
        // No GPUImageView is put in the layout when decoding fails.
        assertFalse(img(a) instanceof GPUImageView);
        bar(a).setProgress(80);
        // Moving the bar after the failure ends with the activity finishing rather than crashing.
        assertTrue(a.isFinishing());
    }
}
