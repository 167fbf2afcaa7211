/*
 * Tests the creations gallery under Robolectric: creations are written through SaveImageToLib the
 * way the editor does it, then the gallery is opened from btGallery. The tests check newest-first
 * order, selection marks, how the share and delete buttons follow the selection, share and save
 * actions, delete confirmation, the empty panel, and closing by a tap outside or by a fling. The
 * @Before method points the shadowed external storage at a folder under the app's data directory,
 * so the Save action's copy lands in a Pictures folder the test can list. Small static helpers
 * wrap the repeated steps: saving a coloured creation, opening the gallery, finding a view in a
 * grid cell, tapping with a short idle, and picking an item from the share button's dialog.
 */
package com.belberex.fih.common.views;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.belberex.fih.common.AppHarness;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.helpers.SaveImageToLib;
import com.belberex.fih.common.model.Creation;
import com.belberex.utils.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import static com.belberex.fih.common.views.MyEditorFragmentTest.assertColor;
import static com.belberex.fih.common.views.MyEditorFragmentTest.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreationsFragmentTest {
    /**
     * Set up in sharedStorage and read after Save to find the copied file.
     */
    File pictures;

    /** Shared storage laid out as on a phone: Pictures inside the external storage root. */
    @Before
    public void sharedStorage() {
        // The fake sdcard root sits next to the app's files directory, inside its data folder.
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "sdcard");
        pictures = new File(root, "Pictures");
        pictures.mkdirs();
        // Both the storage root and the public-directory base point at the root, so the Pictures
        // lookup is expected to resolve to the folder made above.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
    }

    /** Saves a creation of one colour the way the editor does. */
    static void saveCreation(MainActivity a, int color) {
        // A 90 by 160 bitmap, so the pixel (45, 80) checked later is its centre.
        Bitmap b = Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        SaveImageToLib task = new SaveImageToLib(a);
        task.execute(b);
        // The task has to finish before its result is used; the extra idle lets work posted after
        // it settle.
        AppHarness.waitFor("the creation", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        AppHarness.idle(1000);
    }

    static CreationsFragment openGallery(MainActivity a) {
        AppHarness.view(a, "btGallery").performClick();
        AppHarness.idle(1000);
        // Relies on the gallery being the only fragment on the stack after the click.
        return (CreationsFragment) a.fragmentStack.get(0);
    }

    static View cell(CreationsFragment f, int i, String name) {
        RecyclerView grid = f.getView().findViewById(AppUtils.getID("recyclerView", f.getContext()));
        // getChildAt counts the visible children, which match adapter positions only while the
        // grid is not scrolled.
        return grid.getChildAt(i).findViewById(AppUtils.getID(name, f.getContext()));
    }

    static void tap(View v) {
        v.performClick();
        // A short idle lets the cell redraw its check mark after the click.
        AppHarness.idle(100);
    }

    static void chooseAction(CreationsFragment f, int item) {
        f.shareButton.performClick();
        // The item index picks the action in the share button's dialog; these tests use 0 for Save
        // and 1 for Share.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void galleryListsNewestFirstSharesSavesDeletesAndClosesOnTapOutside() throws Exception {
        MainActivity a = AppHarness.launch().get();
        saveCreation(a, Color.RED);
        saveCreation(a, Color.BLUE);
        List<Creation> saved = ScenariosManager.getMyCreations();
        CreationsFragment f = openGallery(a);
        // An x of 0 means the panel has fully slid in; 0.5 allows for rounding.
        assertEquals(0f, f.contentLayout.getX(), 0.5f);

        // newest (blue) first
        ImageView first = (ImageView) cell(f, 0, "preview");
        AppHarness.waitFor("the previews", () -> first.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
        assertColor(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // Selecting the first cell shows its check mark only, which the share and delete actions
        // then act on.
        tap(first);
        assertEquals(View.VISIBLE, cell(f, 0, "check").getVisibility());
        assertEquals(View.GONE, cell(f, 1, "check").getVisibility());

        // Share: a copy of the selected creation goes to the chooser
        chooseAction(f, 1);
        // The chooser starts asynchronously, so the test waits until an activity has been
        // recorded.
        AppHarness.waitFor("the chooser", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared Uri is opened through the content resolver; the copy's centre pixel must
        // still be blue.
        try (InputStream copy = a.getContentResolver().openInputStream(stream)) {
            assertColor(Color.BLUE, BitmapFactory.decodeStream(copy).getPixel(45, 80));
        }

        // Save: asks for storage (259), then copies it to Pictures and says done
        chooseAction(f, 0);
        // Save first requests storage permission with request code 259.
        assertEquals(259, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The callback is called by hand with a granted result, after granting in the shadow, so
        // the fragment goes on with the copy.
        a.onRequestPermissionsResult(259, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForAlert(a, "STR_DONE");
        File[] copies = pictures.listFiles();
        // Exactly one file in Pictures shows one copy was written.
        assertEquals(1, copies.length);
        assertColor(Color.BLUE, BitmapFactory.decodeFile(copies[0].getPath()).getPixel(45, 80));

        // Delete, confirmed: the file and the row go, the red one stays
        f.deleteButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        AppHarness.idle(300);
        // The list was read before the delete in newest-first order, so index 0 is the selected
        // blue creation and index 1 the red one that stays.
        assertFalse(new File(saved.get(0).path).exists());
        assertEquals(1, ScenariosManager.getMyCreations().size());
        assertEquals(saved.get(1).id, ScenariosManager.getMyCreations().get(0).id);
        assertEquals(1, f.adapter.getItemCount());

        // a tap outside the panel slides it out and closes it
        f.getView().performClick();
        AppHarness.idle(1000);
        assertEquals(0, a.fragmentStack.size());
    }

    @Test
    public void buttonsFollowTheSelectionEmptyPanelAndFlingCloses() {
        MainActivity a = AppHarness.launch().get();
        CreationsFragment f = openGallery(a);
        View empty = f.getView().findViewById(AppUtils.getID("panelEmpty", a));
        // With no creations saved yet, the empty panel shows.
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The new button on the empty panel also closes the gallery.
        f.getView().findViewById(AppUtils.getID("btNewEmpty", a)).performClick();
        AppHarness.idle(1000);
        assertEquals(0, a.fragmentStack.size());

        saveCreation(a, Color.RED);
        saveCreation(a, Color.GREEN);
        // The gallery is reopened so its grid is built with the two new creations.
        f = openGallery(a);
        assertEquals(View.GONE, f.getView().findViewById(AppUtils.getID("panelEmpty", a)).getVisibility());
        // With nothing selected both buttons are disabled and share is dimmed to half alpha.
        assertFalse(f.deleteButton.isEnabled() || f.shareButton.isEnabled());
        assertEquals(0.5f, f.shareButton.getAlpha(), 0f);
        tap(cell(f, 0, "preview"));
        assertTrue(f.deleteButton.isEnabled() && f.shareButton.isEnabled());
        // With two cells selected, delete stays enabled but share turns off, so share needs
        // exactly one selection.
        tap(cell(f, 1, "preview"));
        assertTrue(f.deleteButton.isEnabled());
        assertFalse(f.shareButton.isEnabled());
        assertEquals(View.VISIBLE, cell(f, 1, "check").getVisibility());
        // Tapping a selected cell deselects it, leaving one selection and share enabled again.
        tap(cell(f, 0, "preview"));
        assertTrue(f.shareButton.isEnabled());
        assertEquals(View.GONE, cell(f, 0, "check").getVisibility());

        // "No" keeps everything
        f.deleteButton.performClick();
        // button2 is the negative button, so no creation is deleted.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertEquals(2, ScenariosManager.getMyCreations().size());

        // a fling on the grid closes the panel
        RecyclerView grid = f.getView().findViewById(AppUtils.getID("recyclerView", a));
        // The swipe runs 10 pixels above the grid's bottom edge, inside the grid.
        float y = grid.getHeight() - 10;
        // Down at x 600, move to 400 and up at 100 within 20 ms: a fast leftward swipe of 500
        // pixels, read as a fling.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 600, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 400, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, y, 0));
        AppHarness.idle(1000);
        assertEquals(0, a.fragmentStack.size());
    }
}
