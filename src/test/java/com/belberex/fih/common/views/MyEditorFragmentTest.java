/*
 * Covers the own-scenario editor from photo to saved files, using a generated photo: a 600x800
 * image, red in its top-left quarter and green elsewhere. Helpers open the editor from the
 * creations area, feed a photo back through the library or camera result, and map image pixels to
 * screen points through the studio image's matrix. Touch drags along those points draw shapes and
 * brush strokes. Add hole turns the current shape or stroke into a mask bitmap and raises
 * holeCount. Done then writes the base image, one mask per hole, a thumbnail and the hole rects
 * under MyScenarios, and opens the upload screen. The tests check those outputs pixel by pixel
 * with a colour tolerance, because the photo passes through JPEG.
 */
package com.belberex.fih.common.views;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belberex.fih.common.AppHarness;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.model.Scenario;
import com.belberex.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyEditorFragmentTest {
    /**
     * These two colours are drawn into the photo and later looked for in the saved images.
     */
    static final int RED = Color.rgb(200, 40, 40), GREEN = Color.rgb(30, 160, 60);

    static Fragment top(MainActivity a) {
        return a.fragmentStack.get(a.fragmentStack.size() - 1);
    }

    static String alertMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog or it has no standard message view, so a wait can
        // poll this safely before any alert appears.
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    static void waitForAlert(MainActivity a, String message) {
        // The message is given as a string resource name and resolved to the app's text before
        // waiting.
        String text = a.getString(AppUtils.getIDString(message, a));
        AppHarness.waitFor(message, () -> text.equals(alertMessage()));
    }

    static void writePhoto(File file) throws Exception {
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(GREEN);
        Paint paint = new Paint();
        paint.setColor(RED);
        canvas.drawRect(0, 0, 300, 400, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 JPEG is lossy, which is why assertColor compares with a tolerance rather
            // than exactly.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** Create your own tab, "new", then a 600x800 photo (red top-left quarter, green elsewhere) from the library. */
    static MyEditorFragment openWithPhoto(MainActivity a) throws Exception {
        AppHarness.view(a, "areaCreations").performClick();
        AppHarness.idle(300);
        // "btNewScenario" starts the editor and a photo is then picked. The camera test starts
        // from "btNewEmpty" instead.
        a.createOwnFragment.getView().findViewById(AppUtils.getID("btNewScenario", a)).performClick();
        AppHarness.idle(700);
        MyEditorFragment ed = (MyEditorFragment) top(a);
        pickPhoto(a, ed);
        return ed;
    }

    static void pickPhoto(MainActivity a, MyEditorFragment ed) throws Exception {
        File photo = new File(a.getCacheDir(), "photo.jpg");
        writePhoto(photo);
        ed.libraryButton.performClick();
        // The library click starts an activity for a result. That same intent is answered with
        // RESULT_OK and the file's Uri.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The editor loads the photo asynchronously, so the wait ends only once a bitmap exists
        // and has not been recycled. The 700 ms idle afterwards lets the views lay out.
        AppHarness.waitFor("the photo", () -> ed.studioBitmap != null && !ed.studioBitmap.isRecycled());
        AppHarness.idle(700);
    }

    /** Where an image pixel shows in the editor's views. */
    static PointF onScreen(MyEditorFragment ed, float x, float y) {
        float[] p = {x, y};
        // The studio image's matrix maps image pixels to view coordinates. The test that draws a
        // square uses its inverse to go the other way.
        ed.studioImage.matrix.mapPoints(p);
        return new PointF(p[0], p[1]);
    }

    static void drag(View v, PointF from, PointF to) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from.x, from.y, 0));
        // Sends eight moves at equal steps between the points, 10 ms apart. For example, a drag
        // from x=0 to x=80 moves through x=10, 20, ... 80 before UP at the end point.
        for (int i = 1; i <= 8; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE,
                    from.x + (to.x - from.x) * i / 8, from.y + (to.y - from.y) * i / 8, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, to.x, to.y, 0));
        AppHarness.idle(100);
    }

    static PointF centre(MyEditorFragment ed) {
        // The middle of the editor views, where a new shape's handle starts.
        return new PointF(ed.viewSize.x / 2f, ed.viewSize.y / 2f);
    }

    /** Face shape over the red quarter, Add hole, square over green at (450,620), Done: the upload screen. */
    static UploadFragment cutTwoHoles(MainActivity a) throws Exception {
        MyEditorFragment ed = openWithPhoto(a);
        ed.circleButton.performClick();
        // Drags the face shape from the view centre onto pixel (150,200), the centre of the red
        // quarter.
        drag(ed.facePath, centre(ed), onScreen(ed, 150, 200));
        AppHarness.view(a, "btAddHole").performClick();
        // holeCount starts at 1 and counts the hole being drawn, so 2 means the first hole has
        // been added.
        AppHarness.waitFor("hole 1", () -> ed.holeCount == 2);
        ed.squareButton.performClick();
        drag(ed.squarePath, centre(ed), onScreen(ed, 450, 620));
        ed.doneButton.performClick();
        AppHarness.waitFor("the upload screen", () -> top(a) instanceof UploadFragment);
        AppHarness.idle(500);
        return (UploadFragment) top(a);
    }

    static Bitmap file(MainActivity a, String name) {
        // Saved files sit in filesDir/MyScenarios, each named by the MD5 of the scenario id plus
        // its suffix.
        return BitmapFactory.decodeFile(new File(new File(a.getFilesDir(), "MyScenarios"), AppUtils.md5(name)).getPath());
    }

    /** The hole's soft edge is shades of grey, with no colour in it. */
    static void assertGrey(Bitmap mask) {
        // Checks every second pixel in both directions and compares only blue with red, allowing a
        // difference below 8.
        for (int y = 0; y < mask.getHeight(); y += 2)
            for (int x = 0; x < mask.getWidth(); x += 2) {
                int c = mask.getPixel(x, y);
                assertTrue(Integer.toHexString(c) + " at " + x + "," + y, Math.abs(Color.blue(c) - Color.red(c)) < 8);
            }
    }

    static void assertColor(int expected, int actual) {
        // Sums the red, green and blue differences and ignores alpha. A total below 40 counts as
        // the same colour.
        int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), d < 40);
    }

    @Test
    public void twoHolesCutAndDoneWriteFilesAndRowsThenUpload() throws Exception {
        MainActivity a = AppHarness.launch().get();
        UploadFragment upload = cutTwoHoles(a);

        Scenario s = ScenariosManager.getMyScenarios().get(0);
        assertEquals(2, s.holes);
        // The editor stays at the bottom of the stack under the upload screen, so its mask bitmaps
        // can still be read.
        assertGrey(((MyEditorFragment) a.fragmentStack.get(0)).maskBitmaps.get(0));
        assertEquals(s.scenarioId, upload.scenario.scenarioId);
        Bitmap base = file(a, s.scenarioId);
        // The base image is saved at the photo's own width of 600.
        assertEquals(600, base.getWidth());
        assertColor(RED, base.getPixel(150, 200));
        assertColor(GREEN, base.getPixel(450, 620));
        // one mask per hole: black hole on white
        Bitmap face = file(a, s.scenarioId + "_1"), square = file(a, s.scenarioId + "_2");
        assertColor(Color.BLACK, face.getPixel(150, 200));
        assertColor(Color.WHITE, face.getPixel(450, 620));
        assertColor(Color.BLACK, square.getPixel(450, 620));
        assertColor(Color.WHITE, square.getPixel(150, 200));
        // the thumbnail is cropped around the last hole (shown white) on the green
        Bitmap thumb = file(a, s.scenarioId + "_thumb");
        // The thumbnail is 290x200. Its pixel (217,115) falls inside the square hole, drawn white,
        // and (40,185) falls on green.
        assertEquals(290, thumb.getWidth());
        assertEquals(200, thumb.getHeight());
        assertColor(Color.WHITE, thumb.getPixel(217, 115));
        assertColor(GREEN, thumb.getPixel(40, 185));
        // Hole numbers start at 1, matching the "_1" and "_2" mask files.
        Rect r1 = ScenariosManager.geMyScenarioHoleRect(s.scenarioId, 1);
        Rect r2 = ScenariosManager.geMyScenarioHoleRect(s.scenarioId, 2);
        assertTrue(r1.contains(150, 200) && !r1.contains(450, 620));
        assertTrue(r2.contains(450, 620) && !r2.contains(150, 200));
    }

    @Test
    public void cameraPhotoBrushAndShapeRules() throws Exception {
        MainActivity a = AppHarness.launch().get();
        AppHarness.view(a, "areaCreations").performClick();
        AppHarness.idle(300);
        a.createOwnFragment.getView().findViewById(AppUtils.getID("btNewEmpty", a)).performClick();
        AppHarness.idle(700);
        MyEditorFragment ed = (MyEditorFragment) top(a);

        // the camera asks for its permission first (258), then captures into cameraFile (1)
        ed.cameraButton.performClick();
        assertEquals(258, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Capture";
        // A handler for the capture intent is registered so that the editor's camera intent
        // resolves after permission is granted.
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        a.onRequestPermissionsResult(258, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is written into the editor's own cameraFile and the result carries no data. So
        // the editor must load from that file, not from the intent.
        writePhoto(ed.cameraFile.file);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        AppHarness.waitFor("the photo", () -> ed.studioBitmap != null);
        AppHarness.idle(700);

        // Done with no hole: the alert, nothing saved
        ed.doneButton.performClick();
        waitForAlert(a, "STR_CREATE_NOHOLE");
        ShadowDialog.getLatestDialog().dismiss();
        // The refused Done must save no scenario at all.
        assertEquals(0, ScenariosManager.getMyScenarios().size());

        // the mask rect of a square hole: the square on the image, its 7.5 px soft edge and 10 px more
        ed.squareButton.performClick();
        // a corner dragged and let go is drawn again, out of its highlight
        PointF corner = new PointF(ed.squarePath.corners[0].x, ed.squarePath.corners[0].y);
        ed.squarePath.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, corner.x, corner.y, 0));
        ed.squarePath.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, corner.x - 20, corner.y - 20, 0));
        // Invalidation is cleared just before UP, so the assertion proves that the release itself
        // triggers a redraw.
        shadowOf(ed.squarePath).clearWasInvalidated();
        ed.squarePath.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, corner.x - 20, corner.y - 20, 0));
        assertTrue(shadowOf(ed.squarePath).wasInvalidated());
        // Corners 0 and 2 are taken as the square's opposite corners, here top-left and
        // bottom-right. The inverse matrix maps them back into image pixels.
        float[] corners = {ed.squarePath.corners[0].x, ed.squarePath.corners[0].y, ed.squarePath.corners[2].x, ed.squarePath.corners[2].y};
        android.graphics.Matrix toImage = new android.graphics.Matrix();
        ed.studioImage.matrix.invert(toImage);
        toImage.mapPoints(corners);
        AppHarness.view(a, "btAddHole").performClick();
        AppHarness.waitFor("the square hole", () -> ed.holeCount == 2);
        Rect rect = ScenariosManager.getMaskRect(ed.maskBitmaps.get(0));
        assertGrey(ed.maskBitmaps.get(0));
        // Each side moves out by 17.5 px (7.5 + 10), within 5 px. For example, a left corner at
        // x=200 gives a rect left near 182.5.
        assertEquals(corners[0] - 17.5, rect.left, 5);
        assertEquals(corners[1] - 17.5, rect.top, 5);
        assertEquals(corners[2] + 17.5, rect.right, 5);
        assertEquals(corners[3] + 17.5, rect.bottom, 5);

        // the brush erases (see-through), restores, erases again; Add hole keeps the stroke as the mask
        ed.eraseButton.performClick();
        AppHarness.idle(300);
        assertTrue(ed.eraseButton.isSelected());
        PointF from = onScreen(ed, 100, 650), to = onScreen(ed, 200, 650);
        drag(ed.drawView, from, to);
        // Erasing clears alpha along the stroke at y=650, while a pixel 100 px above keeps its
        // full alpha.
        assertEquals(0, Color.alpha(ed.studioBitmap.getPixel(150, 650)));
        assertEquals(255, Color.alpha(ed.studioBitmap.getPixel(150, 550)));
        ed.restoreButton.performClick();
        drag(ed.drawView, from, to);
        assertEquals(255, Color.alpha(ed.studioBitmap.getPixel(150, 650)));
        ed.eraseButton.performClick();
        drag(ed.drawView, from, to);
        AppHarness.view(a, "btAddHole").performClick();
        AppHarness.waitFor("the brush hole", () -> ed.holeCount == 3);
        // The brush hole is the second mask: it is black along the stroke and white away from it.
        Bitmap brushMask = ed.maskBitmaps.get(1);
        assertColor(Color.BLACK, brushMask.getPixel(150, 650) | 0xFF000000);
        assertColor(Color.WHITE, brushMask.getPixel(150, 550));
        assertTrue(ScenariosManager.getMaskRect(brushMask).contains(150, 650));
        // the committed brush hole stays cut (see-through) in the image the next holes are cut from
        assertEquals(0, Color.alpha(ed.cutoutBitmap.getPixel(150, 650)));
        assertColor(GREEN, ed.cutoutBitmap.getPixel(150, 550));

        // Back drops the holes with their image: a new photo starts again from hole 1
        ed.backButton.performClick();
        AppHarness.idle(500);
        pickPhoto(a, ed);
        // After Back and a new photo, the hole count and masks start over.
        assertEquals(1, ed.holeCount);
        assertTrue(ed.maskBitmaps.isEmpty());
        ed.circleButton.performClick();
        // Choosing the circle and pressing Done without a drag still saves one hole, as the final
        // assertion shows for the newest scenario.
        ed.doneButton.performClick();
        AppHarness.waitFor("the upload screen", () -> top(a) instanceof UploadFragment);
        assertEquals(1, ScenariosManager.getMyScenarios().get(0).holes);
    }
}
