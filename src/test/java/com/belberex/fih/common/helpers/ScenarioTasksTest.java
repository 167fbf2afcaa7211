/*
 * Runs ScenariosManager.fetchScenarioImages against the local scenario server. Result records each
 * progress value, the last progress message, and the final success flag and image set. A scenario
 * declared with more holes than it has fails. A one-hole retry is then served from what was
 * already downloaded, and the hole's rectangle is measured from the mask. Rectangles stored with
 * addScenarioRects then take precedence over measuring.
 */
package com.belberex.fih.common.helpers;

import android.graphics.Rect;

import com.belberex.fih.common.AppHarness;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.model.Scenario;
import com.belberex.fih.common.model.ScenarioImageSet;
import com.belberex.fih.common.views.EditorFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How ScenariosManager.fetchScenarioImages joins the fetcher and the loader. */
@RunWith(RobolectricTestRunner.class)
public class ScenarioTasksTest {

    static class Result implements ScenariosManager.ScenariosManagerInterface {
        /**
         * This is a boxed Boolean, so null means no answer has come yet; fetch waits for it to be
         * set.
         */
        Boolean ok;
        ScenarioImageSet set;
        String message;
        ArrayList<Integer> progress = new ArrayList<>();

        public void scenarioProgress(int progress, String message) {
            // Only the latest message is kept, while every progress value is appended in arrival
            // order.
            this.message = message;
            this.progress.add(progress);
        }

        public void scenarioLoaded(boolean success, ScenarioImageSet image) {
            ok = success;
            set = image;
        }
    }

    static Result fetch(MainActivity a, Scenario s) {
        Result r = new Result();
        ScenariosManager.sharedInstance(a).fetchScenarioImages(s, r);
        // The wait returns after the first scenarioLoaded call and fails after the harness timeout
        // if none comes.
        AppHarness.waitFor("the scenario images", () -> r.ok != null);
        return r;
    }

    @Test
    public void fetcherFailsOnAMissingMaskAndTheLoaderPrefersStoredRects() {
        MainActivity a = AppHarness.launch().get();
        Scenario s = new Scenario(); // the astronaut's images, with one hole more than it has
        s.scenarioId = "801";
        s.server = "s1";
        s.folder = "2021/06/";
        s.filename = "astro_moon";
        s.holes = 2;

        Result failed = fetch(a, s);
        assertFalse(failed.ok);
        // a third of the bar a file: the base image up to 33, then the mask on from there to 66
        for (int i = 1; i < failed.progress.size(); i++) assertTrue(failed.progress.toString(), failed.progress.get(i) >= failed.progress.get(i - 1));
        // Two holes make three files, each worth a third of the bar. Ending at 66 means the third
        // file, the second mask, never added progress.
        assertEquals(66, (int) failed.progress.get(failed.progress.size() - 1));
        assertTrue(failed.set.image == null);
        // A failed fetch leaves no rectangle recorded for the hole.
        assertNull(ScenariosManager.getHoleRect("801", 1));

        // what did download is cached: with one hole the loader rebuilds it, measuring the mask
        s.holes = 1;
        int images = EditorFragmentTest.imageRequests();
        Result measured = fetch(a, s);
        assertTrue(measured.ok);
        // The image request count is unchanged, which shows the base image and mask came from what
        // was already downloaded.
        assertEquals(images, EditorFragmentTest.imageRequests());
        assertEquals(a.getString(com.belberex.utils.AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO", a)), measured.message);
        // This is the mask's sampled hole box padded by 10, as getMaskRect computes it.
        assertEquals(new Rect(130, 80, 270, 265), measured.set.holesRects.get(1));

        Rect stored = new Rect(100, 60, 300, 290);
        // Entry 0 is an empty Rect, so the stored rectangle is the second entry, the one read back
        // as holesRects.get(1).
        ScenariosManager.addScenarioRects("801", new ArrayList<>(Arrays.asList(new Rect(), stored)));
        // The same one-hole scenario fetched again now returns the stored rectangle instead of the
        // measured (130, 80, 270, 265).
        assertEquals(stored, fetch(a, s).set.holesRects.get(1));
    }
}
