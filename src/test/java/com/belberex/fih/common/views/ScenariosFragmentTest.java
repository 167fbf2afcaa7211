/*
 * Robolectric tests that drive the scenarios fragment against the stub scenario server from
 * AppHarness.server(), covering paged browsing with a LOADING cell, search with its chip and
 * no-match panel, the random set, and how failed or empty replies are handled. start launches the
 * activity and waits for a settled first page. ids turns any list into scenario ids, which makes
 * fragment lists, server answers and saved snapshots comparable. Many checks count the server's
 * request log before and after an action, to prove that something was or was not sent.
 */
package com.belberex.fih.common.views;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belberex.fih.common.AppHarness;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.helpers.LoadingViewHolder;
import com.belberex.fih.common.helpers.ScenarioViewHolder;
import com.belberex.fih.common.model.Scenario;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import wsstub.ScenarioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScenariosFragmentTest {
    /**
     * Path used to count browse requests in the server's log, separate from other /v1/ calls.
     */
    static final String BROWSE = "/v1/scenarios/browse";

    /** Launches the app and waits for the first browse page. */
    static ScenariosFragment start() {
        return start(AppHarness.launch().get());
    }

    static ScenariosFragment start(MainActivity activity) {
        ScenariosFragment f = (ScenariosFragment) activity.scenariosFragment;
        // Both conditions are needed: items have arrived and the request's progress bar is hidden
        // again, so every test starts from a finished first page.
        AppHarness.waitFor("page 1", () -> f.scenarios.size() > 0 && f.progressBar.getVisibility() == View.GONE);
        return f;
    }

    /** The scenario ids of a list, skipping the chip row and the LOADING cell. */
    /** Taps the only chip left: the browse list shows again as it was, with no request. */
    static void tapLastChipBackToBrowse(ScenarioServer server, ScenariosFragment f, List<String> browse) {
        // Counts every /v1/ request, not just browse requests, so the final check proves that
        // returning to browse sends no request of any kind.
        int requests = server.requests("/v1/").size();
        // firstButton is the only chip left, so tapping it clears the filter.
        f.filterHolder.firstButton.performClick();
        AppHarness.idle(500);
        assertFalse(f.filtering);
        assertEquals(View.VISIBLE, f.scenariosRecycler.getVisibility());
        assertEquals(View.GONE, f.filteredRecycler.getVisibility());
        // The browse list must match the snapshot taken before filtering, in the same order.
        assertEquals(browse, ids(f.scenarios));
        assertEquals(requests, server.requests("/v1/").size());
    }

    /**
     * Keeps only Scenario and JsonObject items and preserves their order, so the "LOADING" marker
     * string is skipped; for example [Scenario 121, "LOADING"] gives ["121"].
     */
    static List<String> ids(List<?> items) {
        List<String> out = new ArrayList<>();
        for (Object o : items) {
            if (o instanceof Scenario) out.add(((Scenario) o).scenarioId);
            else if (o instanceof JsonObject) out.add(((JsonObject) o).get("ScenarioID").getAsString());
        }
        return out;
    }

    /** What the service answers to the last browse request the app sent. */
    static List<String> served() {
        // Passes the last browse body back to the stub's browse method and takes the ids it
        // answers, which gives the expected list for that request.
        return ids(AppHarness.server().browse(AppHarness.server().lastBrowse()).scenarios);
    }

    /** Runs what the last tap posted (it shows the progress bar), then waits for the reply. */
    static void settle(ScenariosFragment f) {
        // Running the posted tasks first makes the progress bar visible; without this, the wait
        // below could find the bar still GONE from before and return before the reply arrives.
        shadowOf(Looper.getMainLooper()).idle();
        AppHarness.waitFor("the reply", () -> f.progressBar.getVisibility() == View.GONE);
        // Gives the reply's UI updates time to finish after the bar hides.
        AppHarness.idle(500);
    }

    /**
     * The first request asks for page 1 with 30 rows; later scrolls fetch pages until hasMore is
     * false, and then no further request is made.
     */
    @Test
    public void browseShowsThumbnailsAndLoadsPagesUntilHasMoreIsZero() {
        ScenarioServer server = AppHarness.server();
        ScenariosFragment f = start();
        RecyclerView grid = f.scenariosRecycler;
        JsonObject first = server.lastBrowse();
        assertEquals(1, first.get("page").getAsInt());
        assertEquals(30, first.get("rows").getAsInt());
        assertEquals(30, f.scenarios.size());
        assertTrue(f.hasMore);
        // Thumbnails load asynchronously, so wait until the first cell holds a drawable.
        AppHarness.waitFor("thumbnails", () -> {
            RecyclerView.ViewHolder h = grid.findViewHolderForAdapterPosition(0);
            return h instanceof ScenarioViewHolder && ((ScenarioViewHolder) h).image.getDrawable() != null;
        });

        // Scrolling to the bottom shows the full-width LOADING cell, then page 2 replaces it
        grid.scrollBy(0, 100000);
        // One task at a time, so the reply cannot replace the cell before it is seen
        for (int i = 0; i < 100 && !f.scenarios.contains("LOADING"); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // The loop stops after 100 tasks at most; at that point the marker must be the last item.
        assertEquals("LOADING", f.scenarios.get(f.scenarios.size() - 1));
        // Measures and lays out the grid at its current size so the new LOADING cell gets a view
        // holder, and the following scroll brings it into view.
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        grid.scrollBy(0, 100000);
        RecyclerView.ViewHolder loading = grid.findViewHolderForAdapterPosition(f.scenarios.size() - 1);
        assertTrue(loading instanceof LoadingViewHolder);
        // The LOADING cell spans the whole row instead of taking one grid column.
        assertEquals(grid.getWidth(), loading.itemView.getWidth());

        // isLoading turns false once the page 2 reply has been handled.
        AppHarness.waitFor("page 2", () -> !f.scenariosAdapter.isLoading());
        assertEquals(2, server.lastBrowse().get("page").getAsInt());
        assertFalse(f.scenarios.contains("LOADING"));
        // Further pages until has_more is 0, then the bottom asks for nothing more
        while (f.hasMore) {
            grid.scrollBy(0, 100000);
            AppHarness.waitFor("next page", () -> !f.scenariosAdapter.isLoading() && !f.scenarios.contains("LOADING"));
        }
        // After the last page, the fragment's list equals the server's whole catalogue, in order.
        assertEquals(ids(server.scenarios()), ids(f.scenarios));
        int requests = server.requests(BROWSE).size();
        // Scrolling away and back to the bottom would trigger another fetch if hasMore were still
        // true.
        grid.scrollBy(0, -500);
        grid.scrollBy(0, 100000);
        AppHarness.idle(500);
        assertEquals(requests, server.requests(BROWSE).size());
    }

    /**
     * Search sends the term as "query", switches to the filtered list and shows the term as a
     * chip; a term with no matches shows the no-match panel.
     */
    @Test
    public void searchShowsMatchesWithAChipAndNoMatchShowsThePanel() {
        ScenarioServer server = AppHarness.server();
        ScenariosFragment f = start();
        // AppUtils.getID looks up a view id by its resource name.
        f.getView().findViewById(com.belberex.utils.AppUtils.getID("btSearch", f.getContext())).performClick();
        AppHarness.idle(500);
        assertEquals(View.VISIBLE, f.searchBar.getVisibility());

        // The clear drawable at the right end empties the field
        f.searchText.setText("abc");
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at x = width - 2, y = 10 lands at the right end of the field, where the
        // clear drawable sits.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, f.searchText.getWidth() - 2, 10, 0);
        f.searchText.dispatchTouchEvent(up);
        assertEquals("", f.searchText.getText().toString());

        // An empty term does nothing
        int requests = server.requests(BROWSE).size();
        // DONE with an empty field sends no request and leaves the search bar open.
        f.searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHarness.idle(500);
        assertEquals(requests, server.requests(BROWSE).size());
        assertEquals(View.VISIBLE, f.searchBar.getVisibility());

        f.searchText.setText("Castle");
        f.searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(f);
        assertEquals("Castle", server.lastBrowse().get("query").getAsString());
        assertEquals(View.GONE, f.searchBar.getVisibility());
        assertEquals(View.VISIBLE, f.filteredRecycler.getVisibility());
        assertEquals(View.GONE, f.scenariosRecycler.getVisibility());
        // 121 and 134 are among the matches the stub returns for "Castle".
        assertTrue(ids(f.filteredScenarios).containsAll(List.of("121", "134")));
        // The filtered list holds exactly what the server answered, in the same order.
        assertEquals(served(), ids(f.filteredScenarios));
        assertEquals(View.VISIBLE, f.filterHolder.firstButton.getVisibility());
        assertEquals("Castle", f.filterHolder.firstButton.getText().toString());
        assertTrue(f.filterHolder.itemView.isShown());
        assertEquals(View.GONE, f.noMatchPanel.getVisibility());

        f.searchText.setText("zzzqqq");
        f.searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(f);
        // A search with no matches leaves the filtered list empty and shows the panel.
        assertEquals(0, ids(f.filteredScenarios).size());
        assertEquals(View.VISIBLE, f.noMatchPanel.getVisibility());
    }

    /**
     * Shuffle asks /v1/scenarios/random and shows the set under a "Random" chip; tapping that chip
     * restores the browse list.
     */
    @Test
    public void shuffleShowsARandomSetAndItsChipReturnsToBrowse() {
        ScenarioServer server = AppHarness.server();
        ScenariosFragment f = start();
        // Snapshot of the browse list, compared once the chip is tapped.
        List<String> browse = ids(f.scenarios);
        f.getView().findViewById(com.belberex.utils.AppUtils.getID("btShuffle", f.getContext())).performClick();
        settle(f);
        assertNotNull(server.lastRequest("/v1/scenarios/random"));
        // The set size is RANDOM_COUNT capped by the catalogue size; for example a cap of 20 with
        // 12 scenarios gives 12.
        assertEquals(Math.min(ScenarioServer.RANDOM_COUNT, server.scenarios().size()), ids(f.filteredScenarios).size());
        assertEquals(View.VISIBLE, f.filteredRecycler.getVisibility());
        assertEquals("Random", f.filterHolder.firstButton.getText().toString());
        assertTrue(f.filterHolder.firstButton.isShown());
        // A random set has no further pages.
        assertFalse(f.filteredHasMore);

        // a thumbnail's address holds the folder and file name as they are, however short
        JsonObject shortFolder = server.scenarios().get(0).deepCopy();
        // A one-letter folder name checks that the thumbnail address uses the folder as it is.
        shortFolder.addProperty("folder", "x");
        // The next request gets this canned body: no more pages and just the modified scenario.
        server.answerNext(200, "{\"err\":{\"code\":0},\"data\":{\"has_more\":0,\"scenarios\":[" + shortFolder + "]}}");
        // The listener is called directly, with no view.
        f.shuffleListener.onClick(null);
        settle(f);
        // With folder "x" and FileName "abc", the expected path is /scenarios-gen-tn/x/abc.jpg.
        String thumb = "/scenarios-gen-tn/x/" + shortFolder.get("FileName").getAsString() + ".jpg";
        AppHarness.waitFor("the thumbnail", () -> server.requests().stream().anyMatch(r -> r.path.equals(thumb)));

        // The browse snapshot was taken before any shuffle, so it must come back unchanged.
        tapLastChipBackToBrowse(server, f, browse);
    }

    /**
     * Walks through the reply branches one at a time: an empty next page, HTTP 408, another
     * status, an empty 200, and a non-zero err.code.
     */
    @Test
    public void serverEventErrorBranches() {
        ScenarioServer server = AppHarness.server();
        ScenariosFragment f = start();
        List<String> page1 = ids(f.scenarios);

        // A next page that brings nothing drops its LOADING cell; the next scroll asks for it again
        server.emptyNext();
        // The request count lets the wait below detect that the empty-page request was actually
        // sent.
        int sent = server.requests(BROWSE).size();
        f.scenariosRecycler.scrollBy(0, 100000);
        AppHarness.waitFor("the empty page", () -> server.requests(BROWSE).size() > sent && !f.scenariosAdapter.isLoading());
        // The empty page adds nothing, and its LOADING cell is removed.
        assertEquals(page1, ids(f.scenarios));
        assertFalse(f.scenarios.contains("LOADING"));
        // Scrolling away and back to the bottom asks for the page again.
        f.scenariosRecycler.scrollBy(0, -500);
        f.scenariosRecycler.scrollBy(0, 100000);
        AppHarness.waitFor("page 2", () -> f.scenarios.size() > page1.size() && !f.scenariosAdapter.isLoading());
        // The retry still asks for page 2, so the empty answer did not advance the page number.
        assertEquals(2, server.lastBrowse().get("page").getAsInt());
        List<String> browse = ids(f.scenarios);

        // 408: the retry alert; another status: the generic error alert; the lists stay
        server.failNext(408);
        f.shuffleListener.onClick(null);
        AppHarness.waitFor("the 408 alert", () -> ShadowDialog.getLatestDialog() != null);
        // A 408 shows the retry alert, identified by its title text.
        assertEquals("Network error. Please try again.", title(ShadowDialog.getLatestDialog()));
        // shown from the main thread, whose looper runs, not from the request's worker thread
        assertEquals(Looper.getMainLooper(), ShadowDialog.getLatestDialog().getWindow().getDecorView().getHandler().getLooper());
        // Lets the failed request's progress bar hide before the next case.
        settle(f);
        // Clears the remembered dialog so the next wait only sees a new alert.
        ShadowDialog.reset();
        server.failNext(500);
        f.shuffleListener.onClick(null);
        AppHarness.waitFor("the error alert", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Error", title(ShadowDialog.getLatestDialog()));
        settle(f);
        // After both failures, the filtered list is still empty.
        assertEquals(0, ids(f.filteredScenarios).size());
        ShadowDialog.reset();

        // NORESULTS (empty 200) only hides the progress bar; so does nothing else change
        server.emptyNext();
        f.shuffleListener.onClick(null);
        settle(f);
        // An empty 200 shows no alert and does not show the no-match panel either.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ids(f.filteredScenarios).size());
        assertEquals(View.GONE, f.noMatchPanel.getVisibility());

        // A non-zero err.code is dropped: no alert and the lists stay as they were
        server.errorCodeNext(7);
        // Counts all requests, because this case is detected by the request being sent rather than
        // by the progress bar.
        int n = server.requests().size();
        f.shuffleListener.onClick(null);
        // Waits on the request log instead of settle, then checks that the progress bar still
        // ended up hidden.
        AppHarness.waitFor("the request", () -> server.requests().size() > n);
        AppHarness.idle(500);
        assertEquals(View.GONE, f.progressBar.getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ids(f.filteredScenarios).size());
        // The browse list saved after page 2 is unchanged.
        assertEquals(browse, ids(f.scenarios));
    }

    /**
     * Reads the AppCompat alert title view; this assumes the dialog has one.
     */
    static String title(Dialog d) {
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t.getText().toString();
    }
}
