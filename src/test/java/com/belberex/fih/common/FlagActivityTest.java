/*
 * Exercises the flag screen. Opening a grid scenario in the editor and pressing flag starts
 * FlagActivity, which is then built from the captured intent. After each report click the looper
 * runs briefly, and the latest dialog's message is compared against string resources for the
 * validation, failure and success alerts. The server's recorded flags show that rejected input
 * sends nothing and that an accepted report carries the email, description and scenario filename.
 */
package com.belberex.fih.common;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.belberex.fih.common.views.EditorFragment;
import com.belberex.fih.common.views.EditorFragmentTest;
import com.belberex.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import wsstub.ScenarioServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlagActivityTest {

    @Test
    public void flagChecksEmailAndDescriptionThenSendsTheReport() {
        MainActivity main = EditorFragmentTest.launchGrid();
        EditorFragment ed = EditorFragmentTest.open(main, 2);
        ed.flagButton.performClick();
        // Under Robolectric the click only records the started intent, so the activity has to be
        // built from that intent by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FlagActivity.class.getName(), intent.getComponent().getClassName());
        FlagActivity flag = Robolectric.buildActivity(FlagActivity.class, intent).setup().get();
        // The count is taken before any click, so the equality check below shows the two rejected
        // reports never reached the server.
        int flagsBefore = AppHarness.server().flags().size();

        flag.emailInput.setText("not an email");
        flag.descriptionInput.setText("It shows someone's real name");
        // The email is checked first: with a bad address and a valid description, the alert is
        // about the email.
        assertEquals(str(flag, "STR_FLAG_INVALIDEMAILMESSAGE"), report(flag));
        flag.emailInput.setText("me@example.com");
        flag.descriptionInput.setText("");
        assertEquals(str(flag, "STR_FLAG_MISSINGDESCRIBE"), report(flag));
        assertEquals(flagsBefore, AppHarness.server().flags().size());

        // the service fails: the failure alert, the screen stays
        flag.descriptionInput.setText("It shows someone's real name");
        // Only the next request answers with status 500, so the retry further down goes through.
        AppHarness.server().failNext(500);
        report(flag);
        AppHarness.waitFor("the failure alert", () -> str(flag, "STR_FLAG_KO").equals(message()));
        ShadowDialog.getLatestDialog().dismiss();
        AppHarness.idle(100);
        // After the failure alert is dismissed, the screen must still be open so the user can send
        // again.
        assertFalse(flag.isFinishing());

        report(flag);
        AppHarness.waitFor("the result alert", () -> str(flag, "STR_FLAG_OK").equals(message()));
        List<ScenarioServer.Flag> flags = AppHarness.server().flags();
        ScenarioServer.Flag sent = flags.get(flags.size() - 1);
        assertEquals("me@example.com", sent.email);
        assertEquals("It shows someone's real name", sent.description);
        assertEquals(ed.scenario.filename, sent.filename);
        assertEquals(1, sent.reasonNumber);
        assertTrue(sent.known);
        ShadowDialog.getLatestDialog().dismiss();
        AppHarness.idle(100);
        // Dismissing the success alert is what finishes the activity, unlike the failure alert
        // above.
        assertTrue(flag.isFinishing());
    }

    static String report(FlagActivity flag) {
        flag.findViewById(AppUtils.getID("btReport", flag)).performClick();
        AppHarness.idle(100);
        return message();
    }

    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // This returns null when no dialog has been shown or it has no standard message view. The
        // waits therefore call equals on the expected string, not on this result.
        TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    static String str(FlagActivity a, String name) {
        return a.getString(AppUtils.getIDString(name, a));
    }
}
