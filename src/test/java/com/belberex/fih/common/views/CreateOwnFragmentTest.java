/*
 * Runs one Robolectric pass through a scenario the user made: after two holes are cut and saved,
 * the scenario must appear in the create-own list with a thumbnail and reopen in the editor with
 * the hole rects ScenariosManager stored. A blue library photo then fills both holes and is saved
 * as a creation, and the trash button finally deletes the scenario. Every stage reuses the same
 * activity, saved scenario and list view, so each depends on the state the one before it left, and
 * their order cannot change. onScreen and screenPixel let the photo check read what the editor
 * draws rather than its bitmaps.
 */
package com.belberex.fih.common.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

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

import static com.belberex.fih.common.views.MyEditorFragmentTest.assertColor;
import static com.belberex.fih.common.views.MyEditorFragmentTest.top;
import static com.belberex.fih.common.views.MyEditorFragmentTest.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CreateOwnFragmentTest {

    @Test
    public void ownScenarioIsListedReopenedWithItsHolesAndDeleted() throws Exception {
        MainActivity a = AppHarness.launch().get();
        UploadFragment upload = MyEditorFragmentTest.cutTwoHoles(a);
        upload.getView().findViewById(AppUtils.getID("btDone", a)).performClick();
        // Gives the save time to finish before the own-scenario list is read.
        AppHarness.idle(700);
        // The later item counts of two and then one (create-new cell plus this scenario) hold only
        // if this is the only own scenario.
        Scenario saved = ScenariosManager.getMyScenarios().get(0);

        // listed after the "create new" cell, with its thumbnail
        CreateOwnFragment own = (CreateOwnFragment) a.createOwnFragment;
        assertTrue(own.isVisible());
        assertEquals(View.VISIBLE, own.boughtPanel.getVisibility());
        assertEquals(View.GONE, own.emptyPanel.getVisibility());
        RecyclerView list = own.getView().findViewById(AppUtils.getID("recyclerView", a));
        // The create-new cell comes first, so the saved scenario is child 1.
        assertEquals(2, list.getAdapter().getItemCount());
        ImageView preview = list.getChildAt(1).findViewById(AppUtils.getID("preview", a));
        // The thumbnail loads asynchronously, so the test waits for a bitmap before tapping it.
        AppHarness.waitFor("the thumbnail", () -> preview.getDrawable() instanceof BitmapDrawable);

        // opened in the scenario editor from the local files, with the stored hole rects
        preview.performClick();
        // imageSet is only non-null once the scenario is loaded, so the hole checks never read a
        // half-opened editor.
        AppHarness.waitFor("the scenario", () -> top(a) instanceof EditorFragment && ((EditorFragment) top(a)).imageSet != null);
        EditorFragment editor = (EditorFragment) top(a);
        assertEquals(1, editor.scenario.isMine);
        assertEquals(View.VISIBLE, editor.trashButton.getVisibility());
        // Holes are numbered from 1 on both sides: the editor's rects for holes 1 and 2 must equal
        // the rects stored under those numbers.
        assertEquals(ScenariosManager.geMyScenarioHoleRect(saved.scenarioId, 1), editor.imageSet.holesRects.get(1));
        assertEquals(ScenariosManager.geMyScenarioHoleRect(saved.scenarioId, 2), editor.imageSet.holesRects.get(2));
        Bitmap image = editor.imageSet.image;
        // Alpha 0 at these two points shows the holes were cut from the image, while the red and
        // green points outside keep the scenario colours.
        assertEquals(0, Color.alpha(image.getPixel(150, 200)));
        assertEquals(0, Color.alpha(image.getPixel(450, 620)));
        assertColor(MyEditorFragmentTest.RED, image.getPixel(290, 10));
        assertColor(MyEditorFragmentTest.GREEN, image.getPixel(580, 780));

        // a library photo goes into each hole: seen through the hole, under the scenario
        File photo = new File(a.getCacheDir(), "library.jpg");
        // Both halves are blue, so whatever part of the photo lands in a hole reads blue.
        EditorFragmentTest.writeJpeg(photo, 800, 1200, EditorFragmentTest.BLUE, EditorFragmentTest.BLUE);
        EditorFragmentTest.pickFromLibrary(a, editor, photo);
        // The screen is sampled rather than the image, because the photo is only visible through
        // the transparent hole pixels.
        Bitmap screen = onScreen(editor);
        assertColor(EditorFragmentTest.BLUE, screenPixel(editor, screen, 150, 200));
        assertColor(MyEditorFragmentTest.GREEN, screenPixel(editor, screen, 400, 300));
        // Moves to hole 2 before the second pick, so the same photo fills both holes.
        editor.nextButton.performClick();
        EditorFragmentTest.pickFromLibrary(a, editor, photo);
        // Done: the creation has the photo in both holes and the scenario around them
        editor.doneButton.performClick();
        // Saving is asynchronous; the creation count reaching one marks the file as written.
        AppHarness.waitFor("the creation", () -> ScenariosManager.getMyCreations().size() == 1);
        Bitmap result = BitmapFactory.decodeFile(ScenariosManager.getMyCreations().get(0).path);
        assertColor(EditorFragmentTest.BLUE, result.getPixel(150, 200));
        assertColor(EditorFragmentTest.BLUE, result.getPixel(450, 620));
        assertColor(MyEditorFragmentTest.GREEN, result.getPixel(400, 300));
        // Leaves the editor so the list is on top again for the second tap on the same preview
        // view.
        a.onBackPressed();
        AppHarness.idle(500);

        // reopened, the trash asks, deletes the row and its rects, and the list shows the empty panel
        preview.performClick();
        AppHarness.waitFor("the scenario", () -> top(a) instanceof EditorFragment && ((EditorFragment) top(a)).imageSet != null);
        ((EditorFragment) top(a)).trashButton.performClick();
        // The trash button must first ask for confirmation with this message before anything is
        // deleted.
        waitForAlert(a, "STR_MYOWN_DELETE");
        // button1 is the dialog's positive button, confirming the delete.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppHarness.idle(700);
        // An empty fragment stack shows the editor closed itself after deleting.
        assertEquals(0, a.fragmentStack.size());
        assertNull(ScenariosManager.getMyScenario(saved.scenarioId));
        // Deleting the scenario also removes its stored hole rects, not just its row.
        assertNull(ScenariosManager.geMyScenarioHoleRect(saved.scenarioId, 1));
        assertNull(ScenariosManager.geMyScenarioHoleRect(saved.scenarioId, 2));
        // Only the create-new cell is left, and the panels swap to the empty state.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, own.emptyPanel.getVisibility());
        assertEquals(View.GONE, own.boughtPanel.getVisibility());
    }

    /** The editor's picture area as drawn on screen. */
    static Bitmap onScreen(EditorFragment ed) {
        // The parent is drawn instead of baseImage alone, so its other children, including
        // whatever shows through the holes, appear in the bitmap.
        View area = (View) ed.baseImage.getParent();
        Bitmap b = Bitmap.createBitmap(area.getWidth(), area.getHeight(), Bitmap.Config.ARGB_8888);
        area.draw(new Canvas(b));
        return b;
    }

    /** Where the scenario image's pixel (x, y) shows on that screen. */
    static int screenPixel(EditorFragment ed, Bitmap screen, int x, int y) {
        RectF r = ed.baseImage.getImageRect();
        // Scales the image coordinate by the zoom and offsets it by the drawn rect; with left 40,
        // top 0 and zoom 0.5, image pixel (150, 200) reads screen pixel (115, 100). The int cast
        // truncates.
        return screen.getPixel((int) (r.left + x * ed.baseImage.getZoom()), (int) (r.top + y * ed.baseImage.getZoom()));
    }
}
