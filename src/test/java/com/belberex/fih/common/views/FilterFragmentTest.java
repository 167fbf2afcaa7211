/*
 * Exercises the scenario filter screen against the stub ScenarioServer, with list setup and id
 * helpers taken from ScenariosFragmentTest. Each test opens the filter from the scenarios list,
 * taps choices by resource name, then presses the apply button. The tests check the last browse
 * request body, the filtered list, and the chips shown in filterHolder. Chips feed back into the
 * same flow: tapping one drops its filter, sends a new request, and the last chip returns to the
 * plain browse list. Favourites are filtered locally with no request, and a recreated activity
 * must restore the filter screen's selection.
 */
package com.belberex.fih.common.views;

import android.view.View;
import android.widget.Button;

import com.belberex.fih.common.AppHarness;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.model.Scenario;
import com.belberex.utils.AppUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import wsstub.ScenarioServer;

import static com.belberex.fih.common.views.ScenariosFragmentTest.ids;
import static com.belberex.fih.common.views.ScenariosFragmentTest.served;
import static com.belberex.fih.common.views.ScenariosFragmentTest.settle;
import static com.belberex.fih.common.views.ScenariosFragmentTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilterFragmentTest {

    /** Taps the filter button and returns the FilterFragment it opened. */
    static FilterFragment open(ScenariosFragment f) {
        // The button is looked up by resource name through AppUtils.getID. The 500 ms idle lets
        // the fragment transaction finish before the stack is read.
        f.getView().findViewById(AppUtils.getID("btFilter", f.getContext())).performClick();
        AppHarness.idle(500);
        List<?> stack = f.activityRef.get().fragmentStack;
        // The filter screen is taken as the top entry of the activity's own fragmentStack. The
        // cast fails if the click did not push one.
        FilterFragment filter = (FilterFragment) stack.get(stack.size() - 1);
        assertTrue(filter.isVisible());
        return filter;
    }

    static void tap(FilterFragment filter, String name) {
        filter.getView().findViewById(AppUtils.getID(name, filter.getContext())).performClick();
    }

    /** The texts of the shown chips, in order. */
    static String chips(ScenariosFragment f) {
        StringBuilder sb = new StringBuilder();
        // Only chips with isShown() count, so hidden buttons left over from earlier filters are
        // skipped. Each text ends with ';', giving for example "Two faces;Woman;".
        for (Button b : f.filterHolder.buttons) if (b.isShown()) sb.append(b.getText()).append(';');
        return sb.toString();
    }

    @Test
    public void applyShowsTheFilteredListWithChipsAndAChipDropsItsFilter() {
        ScenarioServer server = AppHarness.server();
        ScenariosFragment f = start();
        FilterFragment filter = open(f);
        tap(filter, "btHoleTwo");
        tap(filter, "btSkinLight");
        tap(filter, "btGenderWoman");
        // With choices that differ from the current filter, the button reads "Apply"; the
        // backWithNothingChangedJustCloses test shows it reads "Back" when nothing differs.
        assertEquals("Apply", filter.applyButton.getText().toString());
        filter.applyButton.performClick();
        settle(f);
        assertFalse(filter.isAdded());
        JsonObject sent = server.lastBrowse();
        // The request carries holes as a number but skin and gender as JSON arrays. It also
        // carries a page size of 30 rows.
        assertEquals(2, sent.get("holes").getAsInt());
        assertEquals("[1]", sent.get("skin").toString());
        assertEquals("[2]", sent.get("gender").toString());
        assertEquals(30, sent.get("rows").getAsInt());
        assertTrue(ids(f.filteredScenarios).containsAll(List.of("107", "109", "123")));
        // The list must equal exactly what the stub served, in order, not just contain the
        // expected ids.
        assertEquals(served(), ids(f.filteredScenarios));
        assertEquals(View.VISIBLE, f.filteredRecycler.getVisibility());
        assertEquals("Two faces;Light skin;Woman;", chips(f));
        // With three chips shown, the second chip row is visible. Once a chip is dropped and only
        // two remain, that row turns GONE.
        assertEquals(View.VISIBLE, f.filterHolder.secondRow.getVisibility());

        // Tapping the skin chip drops the skin filter only
        f.filterHolder.secondButton.performClick();
        settle(f);
        sent = server.lastBrowse();
        assertNull(sent.get("skin"));
        assertEquals(2, sent.get("holes").getAsInt());
        // Without the skin filter, the served list widens to include 116 and 132.
        assertTrue(ids(f.filteredScenarios).containsAll(List.of("107", "109", "116", "123", "132")));
        assertEquals(served(), ids(f.filteredScenarios));
        assertEquals("Two faces;Woman;", chips(f));
        assertEquals(View.GONE, f.filterHolder.secondRow.getVisibility());
    }

    @Test
    public void aFilterScreenThatTheSystemRecreatesKeepsItsFilter() {
        ActivityController<MainActivity> controller = AppHarness.launch();
        ScenariosFragment f = start(controller.get());
        FilterFragment filter = open(f);
        tap(filter, "btHoleTwo");
        filter.applyButton.performClick();
        settle(f);
        // The filter screen is opened again so that it is on screen when the activity is
        // recreated. `f` still belongs to the old activity, which is why the new one is read from
        // the controller.
        open(f);
        controller.recreate(); // as after a rotation
        AppHarness.idle(1000);
        MainActivity a = controller.get();
        // After recreation the screen is found by its fragment tag and must come back with the
        // hole choice still selected.
        FilterFragment restored = (FilterFragment) a.getSupportFragmentManager().findFragmentByTag("FILTER_VIEW");
        assertTrue(restored.getView().findViewById(AppUtils.getID("btHoleTwo", a)).isSelected());
    }

    @Test
    public void chipsFollowCategoryHolesSkinGenderAndTheLastOneReturnsToBrowse() {
        ScenarioServer server = AppHarness.server();
        ScenariosFragment f = start();
        // The unfiltered ids are saved here so the final helper can check that dropping the last
        // chip brings back this same list.
        List<String> browse = ids(f.scenarios);
        FilterFragment filter = open(f);
        // A hole, skin or gender choice resets the category, so the category comes last
        tap(filter, "btGenderMan");
        tap(filter, "btSkinLight");
        tap(filter, "btHoleOne");
        tap(filter, "btCatSports");
        filter.applyButton.performClick();
        settle(f);
        // The sports choice goes out as category 4.
        assertEquals(4, server.lastBrowse().get("category").getAsInt());
        assertTrue(ids(f.filteredScenarios).contains("112"));
        assertEquals(served(), ids(f.filteredScenarios));
        // Chips follow the order category, holes, skin, gender, whatever order the choices were
        // tapped in.
        assertEquals("Sports;One face;Light skin;Man;", chips(f));

        // firstButton always holds the first chip shown. Three taps therefore drop category, holes
        // and skin in turn, leaving only "Man;".
        f.filterHolder.firstButton.performClick();
        settle(f);
        assertNull(server.lastBrowse().get("category"));
        assertEquals("One face;Light skin;Man;", chips(f));
        assertEquals(served(), ids(f.filteredScenarios));
        f.filterHolder.firstButton.performClick();
        settle(f);
        f.filterHolder.firstButton.performClick();
        settle(f);
        assertEquals("Man;", chips(f));
        assertEquals(served(), ids(f.filteredScenarios));

        // Dropping the last filter shows the browse list again, with no request
        ScenariosFragmentTest.tapLastChipBackToBrowse(server, f, browse);
    }

    @Test
    public void backWithNothingChangedJustCloses() {
        ScenarioServer server = AppHarness.server();
        ScenariosFragment f = start();
        // Requests are counted on "/v1/" paths before opening the filter, so any new request would
        // change the count.
        int requests = server.requests("/v1/").size();
        FilterFragment filter = open(f);
        tap(filter, "btHoleTwo");
        // Choosing two holes and then all holes returns to the starting state, which flips the
        // label to "Back".
        tap(filter, "btHoleAll");
        assertEquals("Back", filter.applyButton.getText().toString());
        filter.applyButton.performClick();
        AppHarness.idle(500);
        assertFalse(filter.isAdded());
        // Back pops the filter screen, leaves filtering false and shows the normal list again.
        assertTrue(f.activityRef.get().fragmentStack.isEmpty());
        assertFalse(f.filtering);
        assertEquals(View.VISIBLE, f.scenariosRecycler.getVisibility());
        assertEquals(requests, server.requests("/v1/").size());
    }

    @Test
    public void favouritesListTheLocalFavouritesWithNoRequest() {
        ScenarioServer server = AppHarness.server();
        ScenariosFragment f = start();
        // Opening a scenario stores it and the star marks it, as the editor does
        Scenario fav = (Scenario) f.scenarios.get(2);
        // registerOpen stores both scenarios locally. setFavourite returns true on success and
        // marks only the first one.
        ScenariosManager.registerOpen(fav);
        ScenariosManager.registerOpen((Scenario) f.scenarios.get(3));
        assertTrue(ScenariosManager.setFavourite(fav.scenarioId, 1));

        int requests = server.requests("/v1/").size();
        FilterFragment filter = open(f);
        tap(filter, "btCatFavs");
        filter.applyButton.performClick();
        AppHarness.idle(500);
        // Favourites come from the local store, so the request count does not change and the
        // progress bar stays hidden.
        assertEquals(requests, server.requests("/v1/").size());
        assertEquals(List.of(fav.scenarioId), ids(f.filteredScenarios));
        assertEquals(View.VISIBLE, f.filteredRecycler.getVisibility());
        assertEquals(View.GONE, f.progressBar.getVisibility());
        assertEquals("Favorites;", chips(f));
        // The wait ends once the holder at adapter position 1 is a ScenarioViewHolder whose image
        // has a drawable, that is, once the thumbnail has loaded.
        AppHarness.waitFor("the favourite's thumbnail", () -> {
            Object h = f.filteredRecycler.findViewHolderForAdapterPosition(1);
            return h instanceof com.belberex.fih.common.helpers.ScenarioViewHolder
                    && ((com.belberex.fih.common.helpers.ScenarioViewHolder) h).image.getDrawable() != null;
        });

        // With no favourite left, the no-match panel shows
        ScenariosManager.setFavourite(fav.scenarioId, 0);
        // updateFilters is re-run with the current filterParams, so the empty favourites list is
        // rebuilt without reopening the filter screen.
        f.updateFilters(f.filterParams);
        AppHarness.idle(500);
        assertEquals(0, ids(f.filteredScenarios).size());
        assertEquals(View.VISIBLE, f.noMatchPanel.getVisibility());
    }
}
