/*
 * Covers the scenario editor opened from the Scenarios grid against the stub server behind
 * AppHarness: a scenario download and its reuse from the cache, a failed download, a library photo
 * with EXIF rotation, brightness and flip, filling three holes from the camera, saving a creation
 * with captions, share and save, and the favourite star. The static helpers at the top are used by
 * other tests in this package too: launchGrid waits for grid cells, open taps a cell and waits
 * until the editor's imageSet is loaded, pickFromLibrary answers the library request with a file,
 * and assertColor compares colours within a tolerance. Most pixel checks read the editor's
 * baseBitmap at points found from the stored hole rects, through holePixel.
 */
package com.belberex.fih.common.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.belberex.fih.common.AppHarness;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.model.Creation;
import com.belberex.fih.common.model.Scenario;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scenario editor opened from the Scenarios grid: open, fill, finish, favourite. */
@RunWith(RobolectricTestRunner.class)
public class EditorFragmentTest {
    /**
     * The channels differ widely, so assertColor's tolerance cannot mistake one colour for
     * another; with brightness +50, RED (200, 40, 40) becomes (250, 90, 90).
     */
    static final int RED = Color.rgb(200, 40, 40), BLUE = Color.rgb(40, 40, 200), GREEN = Color.rgb(40, 180, 40);

    // ---------------------------------------------------------------- steps shared with other tests

    public static MainActivity launchGrid() {
        MainActivity a = AppHarness.launch().get();
        // More than two children means the cells at the positions open taps have been laid out.
        AppHarness.waitFor("the grid", () -> ((RecyclerView) AppHarness.view(a, "recyclerView")).getChildCount() > 2);
        return a;
    }

    /** Taps the grid cell at pos (101 one hole, 102 three holes, 103 two holes) and waits for hole 1. */
    public static EditorFragment open(MainActivity a, int pos) {
        ((RecyclerView) AppHarness.view(a, "recyclerView")).getChildAt(pos).performClick();
        // The short idle lets the editor be pushed before top reads it.
        AppHarness.idle(300);
        EditorFragment ed = top(a);
        AppHarness.waitFor("the scenario", () -> ed.imageSet != null);
        // imageSet being set does not end setup, so the extra second lets the hole cutting and
        // layout settle.
        AppHarness.idle(1000);
        return ed;
    }

    static EditorFragment top(MainActivity a) {
        // The top of the stack is the last element; the cast fails if it is not an editor.
        return (EditorFragment) a.fragmentStack.get(a.fragmentStack.size() - 1);
    }

    /** A JPEG whose top half has one colour and bottom half another. */
    static void writeJpeg(File f, int w, int h, int topColor, int bottomColor) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The whole bitmap gets the bottom colour first, then the top half is painted over; for
        // 1200 by 800, rows 0 to 399 get topColor.
        b.eraseColor(bottomColor);
        Paint p = new Paint();
        p.setColor(topColor);
        new Canvas(b).drawRect(0, 0, w, h / 2f, p);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // JPEG is lossy, so decoded colours come back only close, which is why assertColor has
            // a tolerance.
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    static void waitForPhoto(EditorFragment ed, int hole) {
        // Holes are numbered from 1 while holeImages is indexed from 0.
        AppHarness.waitFor("the photo in hole " + hole, () -> ed.holeImages.get(hole - 1).getDrawable() != null);
        AppHarness.idle(1000);
    }

    /** Picks f in the library (activity result 2 with its Uri). */
    public static void pickFromLibrary(MainActivity a, EditorFragment ed, File f) {
        ed.libButton.performClick();
        // The library intent the click started is answered with RESULT_OK and the file's Uri as
        // data.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The photo goes into the current hole, so that is the hole waited for.
        waitForPhoto(ed, ed.currentHole);
    }

    /** The final image's pixel at a hole's centre, moved by dx of the hole width. */
    static int holePixel(EditorFragment ed, int hole, float dx) {
        Rect r = ed.imageSet.holesRects.get(hole);
        // dx is a fraction of the hole width from its centre; for a rect from x 100 to 300, dx
        // -0.25 reads x 150 at the centre row.
        return ed.baseBitmap.getPixel((int) (r.centerX() + dx * r.width()), r.centerY());
    }

    static void assertColor(int expected, int actual) {
        // Adds the absolute channel differences: RED against (210, 45, 35) gives 10 + 5 + 5 = 20,
        // under 30, so it passes.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        // Alpha must also be 255, so a transparent hole pixel never passes as a colour.
        assertTrue("expected " + Integer.toHexString(expected) + " got " + Integer.toHexString(actual), d < 30 && Color.alpha(actual) == 255);
    }

    static String message(Dialog d) {
        // android.R.id.message is the dialog's message text view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    static String str(Activity a, String name) {
        // Looks up the string resource id by name, then its text.
        return a.getString(com.belberex.utils.AppUtils.getIDString(name, a));
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void openDownloadsCutsHolesAndReopensFromTheCache() {
        MainActivity a = launchGrid();
        // Counters are taken before opening so the checks below compare deltas.
        int views = AppHarness.server().viewCount("101"), images = imageRequests(), listeners = AppHarness.layoutListeners(a);
        EditorFragment ed = open(a, 0);
        // Opening adds one layout listener, and leaving must remove it again.
        assertEquals(listeners + 1, AppHarness.layoutListeners(a)); // the keyboard watch

        assertEquals(views + 1, AppHarness.server().viewCount("101"));
        // Scenario 101 has one hole, so a download is the base image plus one mask.
        assertEquals(images + 2, imageRequests()); // base image and one mask
        assertEquals(str(a, "STR_PROCESS_DOWNLOAD_SCENARIO"), ed.progressMessage.getText().toString());
        assertTrue(ed.progressBar.getProgress() > 90);
        assertEquals(View.GONE, ed.loadingLayout.getVisibility());
        // the hole is cut out of the scenario image; the rest shows it
        assertEquals(0, Color.alpha(holePixel(ed, 1, 0)));
        // Outside the hole the final bitmap matches the scenario image.
        assertEquals(ed.imageSet.image.getPixel(5, 5), ed.baseBitmap.getPixel(5, 5));
        assertEquals(View.VISIBLE, ed.spinnerHole.getVisibility());
        assertEquals(0f, ed.sourceBar.getY(), 0f);
        Rect hole = ed.imageSet.holesRects.get(1);

        // With no hole filled, back closes at once without the lose-changes prompt.
        a.onBackPressed(); // nothing filled: no prompt
        AppHarness.idle(500);
        assertEquals(0, a.fragmentStack.size());
        assertEquals(listeners, AppHarness.layoutListeners(a));

        EditorFragment again = open(a, 0);
        // No new image request and the prepare message show the reopened scenario came from the
        // cache, with the same hole rect.
        assertEquals(images + 2, imageRequests());
        assertEquals(str(a, "STR_PROCESS_PREPARE_SCENARIO"), again.progressMessage.getText().toString());
        assertEquals(hole, again.imageSet.holesRects.get(1));
        assertEquals(0, Color.alpha(holePixel(again, 1, 0)));
    }

    public static int imageRequests() {
        int n = 0;
        // Only requests to hosts ending with the image domain count as image downloads.
        for (wsstub.ScenarioServer.Received r : AppHarness.server().requests()) if (r.host.endsWith(".faceinhole.com")) n++;
        return n;
    }

    @Test
    public void failedDownloadShowsNothingAndTheAppStaysUsable() {
        MainActivity a = launchGrid();
        Scenario gone = new Scenario();
        gone.scenarioId = "990";
        gone.server = "s1";
        gone.folder = "2021/06/";
        gone.filename = "no_such_image";
        gone.holes = 1;
        // The scenario's file name is not served by the stub, so its download fails.
        ScenariosManager.createScenario(gone);
        a.goEditScenario(false, "990", null);
        AppHarness.idle(300);
        EditorFragment ed = top(a);
        // The loading layout hiding marks the end of the failed attempt.
        AppHarness.waitFor("the failed download", () -> ed.loadingLayout.getVisibility() == View.GONE);

        assertNull(ed.imageSet);
        assertEquals(View.GONE, ed.baseImage.getVisibility());
        a.onBackPressed();
        AppHarness.idle(500);
        assertEquals(0, a.fragmentStack.size());
        // A normal scenario still opens afterwards, so the failure left the app usable.
        assertNotNull(open(a, 0).imageSet);
    }

    @Test
    public void libraryPhotoIsRotatedAdjustedAndFlippedIntoTheHole() throws Exception {
        MainActivity a = launchGrid();
        EditorFragment ed = open(a, 0);
        // Done stays disabled until a photo is placed.
        assertFalse(ed.doneButton.isEnabled());

        // landscape JPEG, red above blue, that EXIF turns a quarter clockwise: blue left, red right
        File photo = new File(a.getCacheDir(), "library.jpg");
        // A 1200 by 800 landscape image, red on top and blue below; a quarter turn clockwise moves
        // the top to the right side.
        writeJpeg(photo, 1200, 800, RED, BLUE);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        pickFromLibrary(a, ed, photo);

        Bitmap placed = ((android.graphics.drawable.BitmapDrawable) ed.holeImages.get(0).getDrawable()).getBitmap();
        // The rotation swaps the sides, so the placed bitmap is 800 wide and 1200 tall.
        assertEquals(800, placed.getWidth());
        assertEquals(1200, placed.getHeight());
        assertTrue(ed.doneButton.isEnabled());
        assertEquals(0f, ed.toolsBar.getY(), 0f);

        AppHarness.view(a, "btBrightness").performClick();
        // Progress 100 gives +50 per channel: RED (200, 40, 40) should become (250, 90, 90).
        ed.toolSeek.setProgress(100); // +50 on every channel
        AppHarness.view(a, "btFlip").performClick(); // now red left, blue right
        ed.doneButton.performClick();

        // After the flip, a quarter width left of centre reads brightened red and a quarter right
        // reads brightened blue.
        assertColor(Color.rgb(250, 90, 90), holePixel(ed, 1, -0.25f));
        assertColor(Color.rgb(90, 90, 250), holePixel(ed, 1, 0.25f));

        // Once Done has drawn the result, back leaves with no prompt.
        a.onBackPressed(); // saved: leaves with no prompt
        AppHarness.idle(500);
        assertEquals(0, a.fragmentStack.size());
    }

    @Test
    public void cameraFillsEachHoleWithNextAndTapAndDoneDrawsThemAll() throws Exception {
        MainActivity a = launchGrid();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // Cell 1 is scenario 102 with three holes, so next is shown.
        EditorFragment ed = open(a, 1);
        assertEquals(3, ed.scenario.holes);
        assertEquals(View.VISIBLE, ed.nextButton.getVisibility());

        ed.cameraButton.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // The camera first asks for the CAMERA permission with request code 258; the callback is
        // then called by hand with a granted result.
        assertEquals(258, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(258, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        int[] colors = {RED, BLUE, GREEN};
        for (int hole = 1; hole <= 3; hole++) {
            // After the permission step the first capture has already started; later holes need a
            // new click.
            if (hole > 1) ed.cameraButton.performClick();
            Intent shot = null;
            // All started intents are drained, keeping only the capture one.
            for (ShadowActivity.IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; )
                if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) shot = r.intent;
            // The output Uri must be cameraFile's, since the test writes the shot straight into
            // that file.
            assertEquals(ed.cameraFile.fileUri, shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
            writeJpeg(ed.cameraFile.file, 800, 1200, colors[hole - 1], colors[hole - 1]);
            // The result carries no data; the editor has to read the photo from the output file.
            shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
            waitForPhoto(ed, hole);
            if (hole < 3) {
                // Done stays hidden and next stays available until the last hole.
                assertEquals(View.GONE, ed.doneButton.getVisibility());
                ed.nextButton.performClick();
                AppHarness.idle(1000);
                assertEquals(hole + 1, ed.currentHole);
            }
        }
        assertEquals(View.VISIBLE, ed.doneButton.getVisibility());
        assertEquals(View.GONE, ed.nextButton.getVisibility());
        // the current hole is left out of the final image while it is edited live
        assertColor(RED, holePixel(ed, 1, 0));
        assertColor(BLUE, holePixel(ed, 2, 0));
        // Hole 3 is the current one, so it is still transparent in the final image while the first
        // two show their photos.
        assertEquals(0, Color.alpha(holePixel(ed, 3, 0)));

        // tap hole 1 where it shows
        Rect r = ed.imageSet.holesRects.get(1);
        float zoom = ed.baseImage.getZoom();
        long t = SystemClock.uptimeMillis();
        // Hole 1's centre is scaled by the zoom, and the image rect's left offset is added to x.
        ed.touchLayer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                ed.baseImage.getImageRect().left + r.centerX() * zoom, r.centerY() * zoom, 0));
        // The tap makes hole 1 current: it is now left out, and hole 3's green is drawn.
        assertEquals(1, ed.currentHole);
        assertEquals(0, Color.alpha(holePixel(ed, 1, 0)));
        assertColor(GREEN, holePixel(ed, 3, 0));

        // With filled holes, back shows the lose-changes prompt; dismissing it keeps the editor
        // open.
        a.onBackPressed(); // filled holes: asks first
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(str(a, "STR_LOSE_CHANGES"), message(ask));
        ask.dismiss();
        assertEquals(1, a.fragmentStack.size());

        ed.doneButton.performClick();
        // Done draws every hole, including the current one, into the final image.
        for (int hole = 1; hole <= 3; hole++) assertColor(colors[hole - 1], holePixel(ed, hole, 0));
    }

    @Test
    public void doneSavesACreationThenCaptionsShareSaveAndTheNextScenarios() throws Exception {
        // as on a device, the public Pictures folder lies in the external storage root
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        MainActivity a = launchGrid();
        EditorFragment ed = open(a, 0);
        File photo = new File(a.getCacheDir(), "library.jpg");
        writeJpeg(photo, 800, 1200, GREEN, GREEN);
        pickFromLibrary(a, ed, photo);
        ed.doneButton.performClick();
        // The creation is saved asynchronously; its count reaching one marks the file as written.
        AppHarness.waitFor("the creation", () -> ScenariosManager.getMyCreations().size() == 1);

        Creation c = ScenariosManager.getMyCreations().get(0);
        Bitmap saved = BitmapFactory.decodeFile(c.path);
        Rect hole = ed.imageSet.holesRects.get(1);
        assertColor(GREEN, saved.getPixel(hole.centerX(), hole.centerY()));
        assertEquals(View.VISIBLE, ed.shareButton.getVisibility());
        // After saving, share replaces the favourite star.
        assertEquals(View.GONE, ed.favButton.getVisibility());

        // the other scenarios: those after 101 in the grid
        ArrayList<Object> grid = ((ScenariosFragment) a.scenariosFragment).scenarios;
        // Scenario 101 is first in the grid, so the bar holds all the others, starting with 102.
        assertEquals(grid.size() - 1, ed.listBarContainer.getChildCount());
        assertEquals("102", ed.scenarios.get(0).scenarioId);

        // captions go into the text layer, top then bottom
        ed.addTextButton.performClick();
        assertEquals(View.VISIBLE, ed.textPanelScreen.getVisibility());
        // Nothing is drawn in the top 60 rows until top text is set; the bottom text is checked
        // the same way.
        assertFalse(drawn(ed.textBitmap, 0, 60));
        ed.topText.setText("hello");
        assertTrue(drawn(ed.textBitmap, 0, 60));
        assertFalse(drawn(ed.textBitmap, ed.textBitmap.getHeight() - 60, ed.textBitmap.getHeight()));
        ed.bottomText.setText("world");
        assertTrue(drawn(ed.textBitmap, ed.textBitmap.getHeight() - 60, ed.textBitmap.getHeight()));

        // Share: the chooser with the JPEG
        ed.shareButton.performClick();
        // Item 1 is Share.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent[] send = new Intent[1];
        AppHarness.waitFor("the chooser", () -> {
            // All started activities are drained until the chooser with a send intent turns up.
            for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) send[0] = i.getParcelableExtra(Intent.EXTRA_INTENT);
            return send[0] != null && Intent.ACTION_SEND.equals(send[0].getAction());
        });
        assertEquals("image/jpeg", send[0].getType());
        try (InputStream in = a.getContentResolver().openInputStream(send[0].getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The shared JPEG has the saved creation's width.
            assertEquals(saved.getWidth(), BitmapFactory.decodeStream(in).getWidth());
        }

        // Save: asks for the storage permission, then writes the JPEG into Pictures
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        ed.shareButton.performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(259, asked.requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(259, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The done message marks the end of the write, so only then is Pictures listed.
        AppHarness.waitFor("the saved JPEG", () -> str(a, "STR_DONE").equals(message(ShadowDialog.getLatestDialog())));
        File[] jpegs = pictures.listFiles();
        assertEquals(1, jpegs.length);
        assertColor(GREEN, BitmapFactory.decodeFile(jpegs[0].getPath()).getPixel(hole.centerX(), hole.centerY()));

        // a thumbnail opens that scenario, with the ones after it
        ed.listBarContainer.getChildAt(0).performClick();
        AppHarness.idle(300);
        EditorFragment next = top(a);
        AppHarness.waitFor("the next scenario", () -> next.imageSet != null);
        assertEquals("102", next.scenario.scenarioId);
        assertEquals("103", next.scenarios.get(0).scenarioId);
        assertEquals(1, a.fragmentStack.size());
    }

    static boolean drawn(Bitmap b, int fromY, int toY) {
        // Rows run from fromY inclusive to toY exclusive, stopping at the first pixel that is not
        // fully transparent.
        for (int y = fromY; y < toY; y++)
            for (int x = 0; x < b.getWidth(); x++) if (Color.alpha(b.getPixel(x, y)) != 0) return true;
        return false;
    }

    @Test
    public void favouriteStarTogglesTheRow() {
        MainActivity a = launchGrid();
        EditorFragment ed = open(a, 0);
        assertFalse(ed.favButton.isSelected());

        ed.favButton.performClick();
        // Adding confirms with a toast and stores 101 as a favourite.
        assertEquals(str(a, "STR_FAVORITES_ADDED"), ShadowToast.getTextOfLatestToast());
        assertTrue(ScenariosManager.isFavourite("101"));
        assertEquals("101", ((Scenario) ScenariosManager.getMyFavourites().get(0)).scenarioId);

        a.onBackPressed();
        AppHarness.idle(500);
        EditorFragment again = open(a, 0);
        // The star state is reread on reopening; a second click removes it and the favourites list
        // is empty again.
        assertTrue(again.favButton.isSelected());
        again.favButton.performClick();
        assertEquals(str(a, "STR_FAVORITES_REMOVED"), ShadowToast.getTextOfLatestToast());
        assertFalse(ScenariosManager.isFavourite("101"));
        assertTrue(ScenariosManager.getMyFavourites().isEmpty());
    }
}
