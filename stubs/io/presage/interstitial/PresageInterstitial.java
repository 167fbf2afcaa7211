// Stand-in for the Presage/Ogury ad SDK (io.presage); no ad network here, ads are local placeholders.
// load() readies a placeholder ad; show() puts up a full-screen dialog of one colour saying "Ad",
// which a tap or Back closes. Callbacks run on the main looper.
package io.presage.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PresageInterstitial {
    /** Error code reported when show() is called with no ad loaded. */
    public static final int ERROR_NOT_LOADED = 1;

    public static final int AD_COLOR = 0xFF3F51B5;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PresageInterstitialCallback callback;
    private boolean loaded;
    private Dialog shownDialog;

    public PresageInterstitial(Activity activity) {
        this.activity = activity;
    }

    public void setInterstitialCallback(PresageInterstitialCallback callback) {
        this.callback = callback;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** The placeholder is ready at once; available/loaded are reported on the main looper. */
    public void load() {
        loaded = true;
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onAdAvailable();
                callback.onAdLoaded();
            }
        });
    }

    /** Shows the loaded placeholder (using it up); with nothing loaded, reports an error. */
    public void show() {
        if (!loaded || activity.isFinishing()) {
            if (callback != null)
                callback.onAdError(ERROR_NOT_LOADED);
            return;
        }
        loaded = false;

        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout content = new FrameLayout(activity);
        content.setBackgroundColor(AD_COLOR);
        TextView label = new TextView(activity);
        label.setText("Ad");
        label.setTextColor(Color.WHITE);
        label.setTextSize(48);
        content.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        content.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCancelable(true);
        dialog.setOnDismissListener(d -> {
            shownDialog = null;
            if (callback != null)
                callback.onAdClosed();
        });
        shownDialog = dialog;
        dialog.show();
        if (callback != null)
            callback.onAdDisplayed();
    }

    /** The dialog on screen, or null; lets tests find and close it. */
    public Dialog getShownDialog() {
        return shownDialog;
    }
}
