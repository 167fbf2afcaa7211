/*
 * Robolectric tests of the upload screen that MyEditorFragmentTest.cutTwoHoles opens after making
 * a scenario with two holes. A public upload is checked through the stub server's stored uploads
 * and the JSON body it received, with image, thumbnail and masks sent as Base64 JPEGs, and then
 * the new scenario is found by a search. The tests also cover an upload fragment that survives
 * activity recreation, upload failures that show an error alert, and the private choice, which
 * sends nothing and closes both screens. Counts of uploads and requests are taken before each
 * action and compared after it.
 */
package com.belberex.fih.common.views;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.inputmethod.EditorInfo;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import wsstub.ScenarioServer;

import static com.belberex.fih.common.views.MyEditorFragmentTest.waitForAlert;
import static com.belberex.fih.common.views.MyEditorFragmentTest.assertColor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UploadFragmentTest {

    /**
     * Base64 with default flags gives the JPEG bytes, and BitmapFactory decodes them into a
     * Bitmap.
     */
    static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Keeps only requests whose path is exactly /v1/scenario, dropping any other path the lookup
     * returned.
     */
    static List<ScenarioServer.Received> uploadRequests() {
        List<ScenarioServer.Received> all = AppHarness.server().requests("/v1/scenario");
        all.removeIf(r -> !r.path.equals("/v1/scenario"));
        return all;
    }

    /**
     * Taps Done, found by its resource name.
     */
    static void done(MainActivity a, UploadFragment upload) {
        upload.getView().findViewById(AppUtils.getID("btDone", a)).performClick();
    }

    /**
     * The stored upload has the typed title and 2 holes; the body's image is 600 wide, the
     * thumbnail 290 wide, and the first mask is black where the image is red.
     */
    @Test
    public void publicUploadSendsBaseThumbAndMasksAndIsFoundBySearch() throws Exception {
        ScenarioServer server = AppHarness.server();
        // Baseline, so only the upload made by this test is counted.
        int before = server.uploads().size();
        MainActivity a = AppHarness.launch().get();
        UploadFragment upload = MyEditorFragmentTest.cutTwoHoles(a);
        upload.titleEditText.setText("Zebra crossing duo");
        upload.publicButton.performClick();
        // Public and Private are exclusive choices.
        assertTrue(upload.publicButton.isSelected() && !upload.privateButton.isSelected());
        done(a, upload);
        waitForAlert(a, "STR_SCENARIO_INFO_UPLOADING_OK");

        List<JsonObject> uploads = server.uploads();
        assertEquals(before + 1, uploads.size());
        JsonObject stored = uploads.get(uploads.size() - 1);
        assertEquals("Zebra crossing duo", stored.get("ScenarioTitle").getAsString());
        assertEquals(2, stored.get("ScenarioHoles").getAsInt());
        List<ScenarioServer.Received> sends = uploadRequests();
        JsonObject sent = sends.get(sends.size() - 1).json();
        Bitmap image = decode(sent.get("image").getAsString());
        assertEquals(600, image.getWidth());
        // The pixel at (150, 200) of the sent image is the red colour from the editor test.
        assertColor(MyEditorFragmentTest.RED, image.getPixel(150, 200));
        assertEquals(290, decode(sent.get("thumb").getAsString()).getWidth());
        Bitmap face = decode(sent.getAsJsonArray("masks").get(0).getAsString());
        // At the same point the first mask is black, and at (450, 620) it is white.
        assertColor(Color.BLACK, face.getPixel(150, 200));
        assertColor(Color.WHITE, face.getPixel(450, 620));

        // OK leaves the upload screen; the scenario is then found by a search
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Lets the OK click close the alert and leave the upload screen.
        AppHarness.idle(500);
        a.onBackPressed();
        a.allScenariosButton.performClick();
        AppHarness.idle(500);
        ScenariosFragment scenarios = (ScenariosFragment) a.scenariosFragment;
        // The search term is the start of the uploaded title.
        scenarios.searchText.setText("Zebra crossing");
        scenarios.searchText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        String id = stored.get("ScenarioID").getAsString();
        // Waits until the search results include the uploaded scenario's id.
        AppHarness.waitFor("the search result", () -> scenarios.filteredScenarios.stream()
                .anyMatch(o -> o instanceof Scenario && id.equals(((Scenario) o).scenarioId)));
    }

    /**
     * After recreate, the restored upload fragment points at the restored editor fragment, and
     * Done still uploads the two-hole scenario.
     */
    @Test
    public void anUploadScreenThatTheSystemRecreatesStillUploadsForItsEditor() throws Exception {
        ScenarioServer server = AppHarness.server();
        int before = server.uploads().size();
        ActivityController<MainActivity> controller = AppHarness.launch();
        MyEditorFragmentTest.cutTwoHoles(controller.get());
        controller.recreate(); // as after a rotation
        AppHarness.idle(1000);
        MainActivity a = controller.get();
        // Fragments are found again by their tags after recreation.
        UploadFragment upload = (UploadFragment) a.getSupportFragmentManager().findFragmentByTag("UPLOAD_SCENARIO");
        // uploadInterface must be the same instance as the restored editor, not a stale one from
        // before recreation.
        assertSame(a.getSupportFragmentManager().findFragmentByTag("MY_SCENARIOS_EDIT"), upload.uploadInterface);
        upload.publicButton.performClick();
        done(a, upload);
        waitForAlert(a, "STR_SCENARIO_INFO_UPLOADING_OK");
        assertEquals(before + 1, server.uploads().size());
        // get(before) is the first upload made by this test.
        assertEquals(2, server.uploads().get(before).get("ScenarioHoles").getAsInt());
    }

    /**
     * A 500 and an unreadable thumbnail file both show the error alert; Private then closes
     * everything, sends nothing and keeps the scenario locally.
     */
    @Test
    public void failedPublicUploadAlertsAndPrivateJustClosesKeepingTheScenario() throws Exception {
        ScenarioServer server = AppHarness.server();
        MainActivity a = AppHarness.launch().get();
        // Baseline of layout listeners, checked at the end to show closing the screens leaves none
        // extra behind.
        int listeners = AppHarness.layoutListeners(a);
        UploadFragment upload = MyEditorFragmentTest.cutTwoHoles(a);
        int uploads = server.uploads().size();

        server.failNext(500);
        upload.publicButton.performClick();
        done(a, upload);
        waitForAlert(a, "STR_SCENARIO_INFO_ERROR");
        Dialog alert = ShadowDialog.getLatestDialog();
        alert.findViewById(android.R.id.button1).performClick();
        // After the alert, both the editor and the upload screen are still open.
        assertEquals(2, a.fragmentStack.size());

        // an image file that can't be read: the same alert, nothing sent
        File thumb = new File(new File(a.getFilesDir(), "MyScenarios"), AppUtils.md5(upload.scenario.scenarioId + "_thumb"));
        // The thumbnail file is named by the md5 of the id plus "_thumb" under files/MyScenarios;
        // deleting it makes the image read fail.
        assertTrue(thumb.delete());
        ShadowDialog.reset();
        int sent = uploadRequests().size();
        done(a, upload);
        waitForAlert(a, "STR_SCENARIO_INFO_ERROR");
        // A read failure is reported before anything is sent.
        assertEquals(sent, uploadRequests().size());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();

        // Private (the default until Public is chosen) sends nothing and closes upload and editor
        upload.privateButton.performClick();
        assertTrue(upload.privateButton.isSelected() && !upload.publicButton.isSelected());
        int requests = uploadRequests().size();
        done(a, upload);
        AppHarness.idle(700);
        // Done on Private pops both fragments off the stack.
        assertEquals(0, a.fragmentStack.size());
        assertEquals(listeners, AppHarness.layoutListeners(a));
        assertEquals(requests, uploadRequests().size());
        assertEquals(uploads, server.uploads().size());
        // The scenario stays first among the locally saved scenarios.
        assertEquals(upload.scenario.scenarioId, ScenariosManager.getMyScenarios().get(0).scenarioId);
    }
}
