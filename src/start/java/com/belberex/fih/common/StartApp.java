/*
 * Runs one start of the app under Robolectric. AppHarness launches MainActivity, then the main
 * looper is stepped until the scenarios grid has laid out more than one child. The visible texts,
 * each tab's tag and selection, and the grid's child count are then printed. Last, the whole
 * window is drawn into a bitmap and saved as a PNG.
 */
package com.belberex.fih.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches MainActivity as the system does (create, start, resume) against the
 * scenario service stand-in, runs the main looper until the first page of scenarios shows,
 * prints what the screen shows and writes target/screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        AppHarness.waitFor("the first page of scenarios", () -> {
            RecyclerView grid = AppHarness.view(activity, "recyclerView");
            // The grid is looked up again on every poll, because it can be missing before the
            // fragment is laid out; a null grid keeps the wait going.
            return grid != null && grid.getChildCount() > 1;
        });
        // This is looked up once more because the lambda's local is not visible here.
        RecyclerView grid = AppHarness.view(activity, "recyclerView");

        System.out.println("== Screen ==");
        print(activity.getWindow().getDecorView(), "");
        for (ImageButton tab : new ImageButton[]{activity.allScenariosButton, activity.myCreationsButton, activity.moreButton}) {
            System.out.println("tab " + tab.getTag() + (tab.isSelected() ? " selected" : ""));
        }
        System.out.println("scenarios on screen: " + grid.getChildCount());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw, so this depends on the waits above having run layout.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect. The try-with-resources block
            // closes the file even if compress throws.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * This is a depth-first walk. A view that is not VISIBLE is skipped with its whole subtree, so
     * INVISIBLE and GONE panels print nothing. Each level of depth adds one space of indent.
     */
    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + " ");
            }
        }
    }
}
