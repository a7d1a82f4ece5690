/*
 * Follows MainActivity out to the other screens: the permission request, the gallery grid, the
 * photo viewer and its editor, and the white balance list drawn inside the main screen. Each test
 * sets up the host and builds activities with Robolectric controllers. The intents that activities
 * start are popped with next or edit, which check the target class, and are then passed by hand to
 * Robolectric.buildActivity.
 */
package com.zallelin.telescope;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.view.View.FIND_VIEWS_WITH_TEXT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void startWithoutCameraAsksUntilGranted() {
        // No permission is granted, so MainActivity must finish and hand over to
        // PermissionsActivity.
        Application app = Host.setUp(2);
        // Android adds no window for an activity that finished in onResume, so no visible()
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertTrue(main.isFinishing());
        Intent ask = next(main, PermissionsActivity.class);
        PermissionsActivity perm = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest req = shadowOf(perm).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, req.requestedPermissions);
        perm.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PERMISSION_DENIED});
        // A denial shows the refused panel and keeps the screen open.
        assertEquals(View.VISIBLE, perm.findViewById(R.id.layRefused).getVisibility());
        assertFalse(perm.isFinishing());
        // The grant is made on the application before the granted result arrives, so the
        // permission state agrees with that result; the screen must then start MainActivity and
        // finish.
        shadowOf(app).grantPermissions(CAMERA);
        perm.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PERMISSION_GRANTED});
        next(perm, MainActivity.class);
        assertTrue(perm.isFinishing());
    }

    @Test
    public void galleryOpensNewestOrTappedPhotoAndNewestAfterEdit() throws Exception {
        Host.setUp(2, CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        main.findViewById(R.id.imgGallery).performClick();
        next(main, GalleryActivity.class);
        // With no photos, the thumbnail opens only the gallery.
        assertNull(shadowOf(main).getNextStartedActivity());
        Host.jpeg("a.jpg", 2, 2);
        Host.jpeg("b.jpg", 2, 2);
        // Pause and resume let the activity pick up the two new JPEGs; a click then starts the
        // viewer at position 0 and then the gallery, and next pops them in that order.
        c.pause().resume();
        main.findViewById(R.id.imgGallery).performClick();
        assertEquals(0, next(main, PhotoViewActivity.class).getIntExtra("pos", -1)); // newest first
        Intent gallery = next(main, GalleryActivity.class);
        GalleryActivity grid = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        ((GridView) grid.findViewById(R.id.grid)).performItemClick(null, 1, 1);
        Intent view = next(grid, PhotoViewActivity.class);
        assertEquals(1, view.getIntExtra("pos", -1));
        PhotoViewActivity photo = Robolectric.buildActivity(PhotoViewActivity.class, view).setup().get();
        assertEquals(1, edit(photo).getIntExtra("pos", -1));
        // receiveResult finds the request by the intent that was started, so a new edit is started
        // to get one; after RESULT_OK, the next edit must open position 0.
        shadowOf(photo).receiveResult(edit(photo), Activity.RESULT_OK, null);
        assertEquals(0, edit(photo).getIntExtra("pos", -1));
    }

    @Test
    public void whiteBalanceListsNamedModesAndKeepsTheChoice() {
        Host.setUp(2, CAMERA);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        View wb = main.findViewById(R.id.txtLightMode);
        ViewGroup box = (ViewGroup) main.findViewById(R.id.dialogContainer);
        assertEquals(View.VISIBLE, wb.getVisibility());
        wb.performClick();
        // Each mode's name, with the current one marked; a second click closes the list and leaves
        // no children.
        assertEquals("Auto*,Daylight,Cloudy,manual,", texts(box));
        wb.performClick();
        assertEquals(0, box.getChildCount());

        wb.performClick();
        ArrayList<View> rows = new ArrayList<>();
        // Picks the Daylight row; choosing it closes the list and sets the camera to daylight.
        box.findViewsWithText(rows, "Daylight", FIND_VIEWS_WITH_TEXT);
        rows.get(0).performClick();
        assertEquals(0, box.getChildCount());
        assertEquals("daylight", Host.camera(main).getParameters().getWhiteBalance());
        c.pause().stop().destroy();
        Host.params(0).setWhiteBalance("auto"); // a reopened camera starts from its default
        main = Host.start();
        // The restarted activity must put the saved choice back on the camera.
        assertEquals("daylight", Host.camera(main).getParameters().getWhiteBalance());

        main.findViewById(R.id.btnSwitchCamera).performClick();
        // The front camera hides the white balance control.
        assertEquals(View.GONE, main.findViewById(R.id.txtLightMode).getVisibility());
    }

    private static Intent next(Activity from, Class<?> to) {
        // Takes the oldest start not yet taken, so repeated calls walk the starts in order; if
        // none is left, the intent is null and getComponent throws instead of an assertion
        // failing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Intent edit(PhotoViewActivity photo) {
        photo.findViewById(R.id.btnEdit).performClick();
        // The next startActivityForResult intent, which must target EditActivity.
        Intent intent = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Texts under v in order, "*" marking the selected. */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + (v.isSelected() ? "*," : ",");
        String s = "";
        // The loop condition checks the type again, so a view that is neither a TextView nor a
        // ViewGroup adds nothing; a group of Auto (selected) and Daylight gives Auto*,Daylight,.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }
}
