/*
 * Runs the screen for reporting a scenario file, whose name arrives as the intent extra
 * "filename". When Report is tapped, the click listener checks the email and the description,
 * shows a progress dialog and calls WSManager.doFlagScenario with the trimmed fields and the
 * chosen reason. The server's answer comes back through ServerEvent, which closes that dialog and
 * shows a result dialog. Every result dialog goes through showDialog, which posts to the
 * activity's handler; only a success result closes the activity, once the user dismisses it.
 */
package com.belberex.fih.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belberex.fih.common.core.WSManager;
import com.belberex.fih.common.core.WSTask;
import com.belberex.utils.AppUtils;

import dmax.dialog.SpotsDialog;

public class FlagActivity extends Activity implements WSManager.WSServerListener {
   /**
    * Set once in onCreate from the intent and passed unchanged to the report call; it is null when
    * the extra is absent.
    */
   public String filename;
   public EditText emailInput;
   public EditText descriptionInput;
   public Spinner reasonSpinner;
   /**
    * Stays null until the first valid Report click, and each click replaces it; ServerEvent
    * dismisses whichever dialog is current.
    */
   public AlertDialog progressDialog;
   /**
    * Created while the activity is constructed on the main thread, so the Runnables that
    * showDialog posts run on the UI thread whatever thread ServerEvent arrives on.
    */
   public Handler handler = new Handler();

   // Listeners
   public View.OnClickListener reportClickListener = new View.OnClickListener() {
      // Checks the email first, then the description, so one click shows at most one error message
      // and sends nothing until both checks pass.
      @Override
      public void onClick(View view) {
         if (!isValidEmail(emailInput.getText().toString())) {
            showMessage(FlagActivity.this, getResources().getString(AppUtils.getIDString("STR_FLAG_INVALIDEMAILMESSAGE", FlagActivity.this)), getResources().getString(AppUtils.getIDString("STR_FLAG_INVALIDEMAILTITLE", FlagActivity.this)), false);
         }
         else if (descriptionInput.getText().toString().trim().length() == 0) {
            showMessage(FlagActivity.this, getResources().getString(AppUtils.getIDString("STR_FLAG_MISSINGDESCRIBE", FlagActivity.this)), getResources().getString(AppUtils.getIDString("STR_FLAG_MISSINGTITLE", FlagActivity.this)), false);
         }
         else {
            AppUtils.hideKeyboard(FlagActivity.this, emailInput.getWindowToken());
            // The dialog can't be cancelled, so it stays up until ServerEvent dismisses it and the
            // user can't send a second report meanwhile.
            progressDialog = new SpotsDialog.Builder()
                    .setContext(FlagActivity.this)
                    .setCancelable(false)
                    .setMessage(FlagActivity.this.getResources().getString(AppUtils.getIDString("STR_PROCESS", FlagActivity.this)))
                    .build();
            progressDialog.show();
            // FlagScenario(email, reason, description, filename, reason index)
            String reason = reasonSpinner.getSelectedItem().toString();
            // Spinner positions start at 0, so the reason sent is one-based: the third entry gives
            // position 2 and reasonInt 3.
            int reasonInt = reasonSpinner.getSelectedItemPosition() + 1;

            // Text fields are trimmed before sending, as in the emptiness check above.
            WSManager.doFlagScenario(FlagActivity.this, emailInput.getText().toString().trim(), reason.trim(), descriptionInput.getText().toString().trim(), filename, reasonInt);
         }
      }
   };
   //--------------------------------------------------------------------

   // WS Listeners
   @Override
   public void ServerEvent(WSTask.QueueEntry e) {
      // Guards the case where a server event comes in before any Report click has created the
      // dialog.
      if (progressDialog != null) {
         progressDialog.dismiss();
      }

      // A 408 status gets a retry-on-network message; every other status except 200 gets the
      // generic failure message.
      if (e.getResponseCode() != 200) {
         if (e.getResponseCode() == 408) {
            showDialog(getString(AppUtils.getIDString("STR_NETWORK_ERROR_RETRY_MESSAGE", this)), getString(AppUtils.getIDString("STR_ERROR", this)), false);
         } else {
            showDialog(getString(AppUtils.getIDString("STR_FLAG_KO", this)), getString(AppUtils.getIDString("STR_ERROR", this)), false);
         }
      } else {
         // Only flag-scenario replies are parsed; a 200 reply for any other method shows no
         // dialog.
         if (e.getMethod() == WSManager.WS_FLAG_SCENARIO) {
            JsonParser parser = new JsonParser();
            JsonObject jObject = parser.parse(e.getResponse()).getAsJsonObject();
            // Expects a body shaped like {"err":{"code":N}}; code 0 gives the success dialog that
            // closes the screen on dismiss, and any other code leaves the screen open so the user
            // can try again.
            int code = jObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
            if (code == 0) {
               showDialog(getString(AppUtils.getIDString("STR_FLAG_OK", this)), getString(AppUtils.getIDString("STR_DONE", this)), true);
            } else {
               showDialog(getString(AppUtils.getIDString("STR_FLAG_KO", this)), getString(AppUtils.getIDString("STR_ERROR", this)), false);
            }
         }
      }

   }
   //--------------------------------------------------------------------

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Read before the layout is set up, because the Report click sends it as it is.
      filename = getIntent().getStringExtra("filename");

      setContentView(AppUtils.getIDLayout("flag_screen", this));
      View popup = findViewById(AppUtils.getID("popup", this));
      // The popup is two thirds of the screen width, with integer division first: 1080 gives 360*2
      // = 720 and 1000 gives 333*2 = 666.
      AppUtils.setLayoutParams(popup.getLayoutParams(), (AppSettings.screenWidth / 3) * 2, -1, -1, -1, -1, -1);

      TextView txtTitle = findViewById(AppUtils.getID("flagTxt", this));
      // Text sizes are scaled by AppSettings.appScale, so a scale of 0.5 turns 70 into 35 and 60
      // into 30.
      AppUtils.setTextProperties(txtTitle, AppSettings.fontLight, 70.0f * AppSettings.appScale);

      emailInput = findViewById(AppUtils.getID("txtEmail", this));
      AppUtils.setTextProperties(emailInput, AppSettings.fontLight, 60.0f * AppSettings.appScale);

      descriptionInput = findViewById(AppUtils.getID("txtDescription", this));
      AppUtils.setTextProperties(descriptionInput, AppSettings.fontLight, 60.0f * AppSettings.appScale);

      Button btReport = findViewById(AppUtils.getID("btReport", this));
      AppUtils.setTextProperties(btReport, AppSettings.fontLight, 65.0f * AppSettings.appScale);
      btReport.setOnClickListener(reportClickListener);

      Button btCancel = findViewById(AppUtils.getID("btCancel", this));
      AppUtils.setTextProperties(btCancel, AppSettings.fontLight, 65.0f * AppSettings.appScale);
      btCancel.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });

      reasonSpinner = findViewById(AppUtils.getID("spinnerReason", this));
   }

   /**
    * emailInput is always assigned in onCreate, which runs before any onPause, so its window token
    * is available here.
    */
   @Override
   public void onPause() {
      super.onPause();
      AppUtils.hideKeyboard(FlagActivity.this, emailInput.getWindowToken());
   }

   /**
    * Delegates to matchesEmailPattern, so null or empty text is rejected.
    */
   public static boolean isValidEmail(String txt) {
      return matchesEmailPattern(txt);
   }

   // Used to check emails
   public static boolean matchesEmailPattern(String txt) {
      return txt != null && Patterns.EMAIL_ADDRESS.matcher(txt).matches();
   }

   // Used to show messages
   public static void showMessage(FlagActivity flagActivity, String message, String title, boolean end) {
      // Static wrapper that forwards to the given activity's showDialog with the same arguments.
      flagActivity.showDialog(message, title, end);
   }

   /**
    * Replaces the activity's current progress dialog with the given one and returns that same
    * instance.
    */
   public static AlertDialog setProgressDialog(FlagActivity flagActivity, AlertDialog progressDialog) {
      flagActivity.progressDialog = progressDialog;
      return progressDialog;
   }

   /**
    * When end is true, the activity finishes once the user dismisses the dialog, by the OK button
    * or otherwise.
    */
   public final void showDialog(final String message, final String title, final boolean end) {

      // Nothing is posted while the activity is finishing, so no dialog is built for a closing
      // window.
      if(!isFinishing()) {

         handler.post(new Runnable() {
            public void run() {
               AlertDialog alertDialog = new AlertDialog.Builder(FlagActivity.this).setMessage(message).setTitle(title).setPositiveButton(getResources().getString(AppUtils.getIDString("STR_OK", FlagActivity.this)), null).create();

               if (end) {
                  alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                     @Override
                     public void onDismiss(DialogInterface dialog) {
                        finish();
                     }
                  });
               }

               alertDialog.show();
            }
         });

      }
   }
}
