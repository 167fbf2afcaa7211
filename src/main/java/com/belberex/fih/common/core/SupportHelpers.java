/*
 * Turns a JSON array of scenario objects into Scenario instances, saving each one to the database
 * through ScenariosManager and appending it to the caller's list. Each element must be a JSON
 * object with a ScenarioID; every other field is copied only when present and not JSON null, so
 * missing fields keep Scenario's defaults.
 */
package com.belberex.fih.common.core;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.belberex.fih.common.model.Scenario;

import java.util.ArrayList;

public class SupportHelpers {

    /**
     * The list is typed ? super Scenario so a list of a supertype, such as ArrayList<Object>, is
     * accepted.
     */
    public static void parseScenariosJson(Context mainContext, ArrayList<? super Scenario> listOfScenarios, JsonArray scenarios) {

        int l = scenarios.size();

        for (int i = 0; i < l; i++) {
            JsonObject scenario = scenarios.get(i).getAsJsonObject();

            Scenario scenarioObj = new Scenario();
            // Required: Gson's get returns null for a missing key, so getAsString then throws, and
            // a non-object element fails getAsJsonObject.
            scenarioObj.scenarioId = scenario.get("ScenarioID").getAsString();

            if (scenario.has("ScenarioTitle") && (scenario.get("ScenarioTitle") != JsonNull.INSTANCE)) {
                scenarioObj.scenarioTitle = scenario.get("ScenarioTitle").getAsString();
            }

            if (scenario.has("FileName") && (scenario.get("FileName") != JsonNull.INSTANCE)) {
                scenarioObj.filename = scenario.get("FileName").getAsString();
            }

            if (scenario.has("Server") && (scenario.get("Server") != JsonNull.INSTANCE)) {
                scenarioObj.server = scenario.get("Server").getAsString();
            }

            if (scenario.has("NickName") && (scenario.get("NickName") != JsonNull.INSTANCE)) {
                scenarioObj.nickname = scenario.get("NickName").getAsString();
            }

            if (scenario.has("folder") && (scenario.get("folder") != JsonNull.INSTANCE)) {
                // A trailing slash is added so getScenarioUrls can join folder and filename
                // directly; e.g. "beach" becomes "beach/".
                scenarioObj.folder = scenario.get("folder").getAsString() + "/";
            }

            if (scenario.has("ScenarioHoles") && (scenario.get("ScenarioHoles") != JsonNull.INSTANCE)) {
                scenarioObj.holes = scenario.get("ScenarioHoles").getAsInt();
            }

            if (scenario.has("ScenarioType") && (scenario.get("ScenarioType") != JsonNull.INSTANCE)) {
                scenarioObj.stype = scenario.get("ScenarioType").getAsString();
            }

            if (scenario.has("HolesCoords") && (scenario.get("HolesCoords") != JsonNull.INSTANCE)) {
                scenarioObj.coords = scenario.get("HolesCoords").getAsString();
            }

            if (scenario.has("ScenarioSafe") && (scenario.get("ScenarioSafe") != JsonNull.INSTANCE)) {
                scenarioObj.safe = scenario.get("ScenarioSafe").getAsInt();
            }

            if (scenario.has("ScenarioTags") && (scenario.get("ScenarioTags") != JsonNull.INSTANCE)) {
                scenarioObj.tags = scenario.get("ScenarioTags").getAsString();
            }

            if (scenario.has("sizeW") && (scenario.get("sizeW") != JsonNull.INSTANCE)) {
                scenarioObj.width = scenario.get("sizeW").getAsInt();
            }

            if (scenario.has("sizeH") && (scenario.get("sizeH") != JsonNull.INSTANCE)) {
                scenarioObj.height = scenario.get("sizeH").getAsInt();
            }

            // Marked as a downloaded scenario, so fetchScenarioImages may download its images when
            // the cache is incomplete.
            scenarioObj.isMine = 0;

            // Saved before being added to the list; ScenariosManager must already have its
            // database helper set, or this static call fails.
            ScenariosManager.createScenario(scenarioObj);

            listOfScenarios.add(scenarioObj);
        }
    }
}
