/*
 * Callback that receives the scenario whose upload finished, with a boolean flag.
 */
package com.belberex.fih.common;

import com.belberex.fih.common.model.Scenario;

public interface UploadInterface {
   void uploadComplete(Scenario editScenario, boolean b);
}
