/*
 * Checks MainActivity's navigation after a launch: the splash is gone and the all-scenarios tab is
 * selected. Clicking a tab's area or button selects that tab alone and shows only its fragment.
 * Back first pops the fragment stack and finishes the activity only once the stack is empty.
 */
package com.belberex.fih.common;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tabsSwitchTheShownFragmentAndBackFinishes() {
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();

        assertEquals(View.GONE, activity.splashView.getVisibility());
        assertTrue(activity.allScenariosButton.isSelected());
        assertTrue(activity.scenariosFragment.isVisible());

        // The creations tab is reached through its surrounding area view, so a click on that area
        // must select the tab as its button would.
        AppHarness.view(activity, "areaCreations").performClick();
        AppHarness.idle(500);
        assertTrue(activity.myCreationsButton.isSelected());
        assertFalse(activity.allScenariosButton.isSelected());
        assertTrue(activity.createOwnFragment.isVisible());
        assertFalse(activity.scenariosFragment.isVisible());

        activity.moreButton.performClick();
        AppHarness.idle(500);
        assertTrue(activity.moreButton.isSelected());
        assertTrue(activity.moreFragment.isVisible());
        assertFalse(activity.createOwnFragment.isVisible());

        activity.allScenariosButton.performClick();
        AppHarness.idle(500);
        assertTrue(activity.scenariosFragment.isVisible());
        assertFalse(activity.moreFragment.isVisible());

        // Back pops the fragment on top of the stack, then finishes
        activity.goMyCreations();
        AppHarness.idle(500);
        assertEquals(1, activity.fragmentStack.size());
        activity.onBackPressed();
        AppHarness.idle(500);
        assertEquals(0, activity.fragmentStack.size());
        // Popping the last fragment must not finish the activity; only the next Back press does.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
