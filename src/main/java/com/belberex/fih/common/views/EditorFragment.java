/*
 * Lets the user drop photos into the see-through holes of a downloaded scenario picture, tune each
 * photo's colours, add top and bottom captions, then save or share the result. onAttach keeps the
 * activity, onCreateView inflates and wires the views, and onActivityCreated looks up the
 * scenario, builds one draggable TouchImage plus one ImageAdjusts per hole and starts the image
 * download. scenarioLoaded builds the working bitmaps, photos from the camera or gallery come back
 * through onStillImageProcessed, and drawHoles composites everything into baseBitmap. currentHole
 * is 1-based for holesRects and holesMasks but is reduced by one for holeImages and adjustments.
 * Bars count as shown at y 0 and hidden at y barsHeight.
 */
package com.belberex.fih.common.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FragmentInterface;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.MainInterface;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.core.TouchImage;
import com.belberex.fih.common.core.WSManager;
import com.belberex.fih.common.core.WSTask;
import com.belberex.fih.common.helpers.SaveImageDiskTask;
import com.belberex.fih.common.helpers.SaveImageToLib;
import com.belberex.fih.common.helpers.StillImageTask;
import com.belberex.fih.common.model.ImageAdjusts;
import com.belberex.fih.common.model.MyFaceInfo;
import com.belberex.fih.common.model.Scenario;
import com.belberex.fih.common.model.ScenarioImageSet;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;
import com.belberex.utils.PermissionUtil;

import app.ui.listeners.EditorPermissionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as the callback target for image-set download progress and results, for processed still
 * images and for server events (ServerEvent ignores them). Most state is public and shared between
 * the anonymous listeners and runnables below, so the order in which they fire matters more than
 * any one method.
 */
public class EditorFragment extends Fragment implements ScenariosManager.ScenariosManagerInterface, FragmentInterface, WSManager.WSServerListener, StillImageTask.StillImageInterface {

    /**
     * Set in onAttach. Nearly every resource lookup and view construction below goes through
     * activityRef.get(), so that code assumes the fragment is still attached.
     */
    public WeakReference<MainActivity> activityRef;

    /**
     * The same activity object as activityRef, seen through its interface. onDetach sets it to
     * null, which is why callbacks that may run late check it first.
     */
    public MainInterface mainInterface;

    // UI elements
    public LinearLayout toolsBar, seekBarLayout, sourceBar, topBar, listBarContainer, loadingLayout;
    public HorizontalScrollView listBar;
    public ImageButton favButton, doneButton, shareButton, libButton, cameraButton, trashButton, addTextButton, flagButton, nextButton;
    public TouchImage baseImage, textImage;
    public FrameLayout bottomBarFrame, contentLayout, holesContainer;
    public SeekBar toolSeek;
    public TextView toolText, progressMessage;
    public ProgressBar progressBar;
    public ImageView toolImage, spinnerHole;
    public View invisibleToolsLayer, touchLayer, textPanel, textPanelScreen;
    public EditText topText, bottomText;

    /**
     * Holds the tag of the last adjust button pressed (4098 to 4101, see onCreateView). The
     * starting value matches no case in applyAdjust, so nothing is stored in an ImageAdjusts until
     * a tool has been chosen.
     */
    public int adjustMode = 4096;
    /**
     * Parallel to holeImages: entry n-1 holds the slider values of hole n. Both lists grow
     * together in onActivityCreated, and their indexes must stay aligned.
     */
    public ArrayList<ImageAdjusts>adjustments = new ArrayList<>();
    /**
     * One TouchImage per hole, added to holesContainer in hole order. Whether an entry has a
     * drawable is used to tell a filled hole from an empty one.
     */
    public ArrayList<TouchImage> holeImages = new ArrayList<>();
    /**
     * Supplied by newInstance rather than the arguments bundle. After saving, it fills the
     * thumbnail strip, and thumbClickListener relies on its order matching that strip.
     */
    public ArrayList<Scenario> scenarios;

    /**
     * visibleFrameHeight stays 0 until the first global layout pass, and the keyboard listener
     * ignores that pass. textPanelHeight comes from a single measure in onCreateView.
     */
    public int visibleFrameHeight, textPanelHeight;
    /**
     * All three bitmaps are created in scenarioLoaded at the scenario image's own pixel size, so
     * the hole masks can be drawn at 0,0 without scaling.
     */
    public Bitmap baseBitmap, textBitmap, compositeBitmap;
    public Paint paint;
    /**
     * baseCanvas draws into baseBitmap, maskCanvas into compositeBitmap (a scratch layer for one
     * hole at a time) and textCanvas into textBitmap.
     */
    public Canvas baseCanvas, maskCanvas, textCanvas;
    public PorterDuffXfermode maskXfermode;
    /**
     * Created when the fragment is constructed. It serializes the bar animations and lets
     * scenarioLoaded and scenarioProgress move their UI work onto this looper.
     */
    public Handler handler = new Handler();
    /**
     * Ranges from 1 to scenario.holes. nextClickListener wraps it around and touchListener sets it
     * from a tap.
     */
    public int currentHole = 1;

    /**
     * Stays null until scenarioLoaded succeeds. showCurrentHole returns early while it is null,
     * and touchListener reads it without a check.
     */
    public ScenarioImageSet imageSet;
    /**
     * The area the scenario is fitted into. It is computed in onCreateView from the screen width
     * and the content height minus both bars.
     */
    public Point previewSize;

    /**
     * Output file for the camera intent. It is read back in onActivityResult under request code 1.
     */
    public MyFile cameraFile;

    public Scenario scenario;

    public View decorView;
    /**
     * Kept so onDestroyView can remove exactly this listener from the decor view's tree observer.
     */
    public ViewTreeObserver.OnGlobalLayoutListener keyboardListener;

    /**
     * Carries the fragment into EditorPermissionListener when the user picks Save in the share
     * dialog.
     */
    public static class EditorSaveCallback {
        public final EditorFragment fragment;

        public EditorSaveCallback(EditorFragment fragment) {
            this.fragment = fragment;
        }
    }

    /**
     * Static accessor that returns whatever the weak reference still holds, which can be null once
     * the activity has been collected.
     */
    public static MainActivity getParentActivity(EditorFragment fragment) {
        return fragment.activityRef.get();
    }

    /**
     * Returns the weak reference itself rather than the activity, so the caller decides when to
     * dereference it.
     */
    public static WeakReference<MainActivity> getContextReference(EditorFragment fragment) {
        return fragment.activityRef;
    }

    /**
     * The scenario id and the ownership flag go into the arguments and are read back in
     * onActivityCreated. The scenarios list is assigned straight to the field.
     */
    public static EditorFragment newInstance(String scenario, boolean isMine, ArrayList<Scenario> scenarios) {
        EditorFragment fragment = new EditorFragment();
        fragment.scenarios = scenarios;
        Bundle args = new Bundle();
        args.putBoolean("isMine", isMine);
        args.putString("scenario", scenario);
        fragment.setArguments(args);
        return fragment;
    }

    public EditorFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments or a scenario id, the whole setup below is skipped and the editor
        // stays empty.
        Bundle args = getArguments();
        if (args != null && args.getString("scenario") != null) {
            WSManager.doCountView(this, args.getString("scenario"));

            // determine if it is my own scenario or not
            if (args.getBoolean("isMine")) {
                scenario = ScenariosManager.getMyScenario(args.getString("scenario"));
            } else {
                scenario = ScenariosManager.getScenario(args.getString("scenario"));
            }

            if (scenario == null)
                return;

            // For scenarios the user does not own, the open is recorded and the favourite flag is
            // reloaded from ScenariosManager. This overrides whatever isFav the scenario object
            // carried and syncs the star button with it.
            if (scenario.isMine == 0) {
                ScenariosManager.registerOpen(scenario);
                if (ScenariosManager.isFavourite(scenario.scenarioId)) {
                    scenario.isFav = 1;
                    favButton.setSelected(true);
                } else {
                    scenario.isFav = 0;
                    favButton.setSelected(false);
                }
            }

            // configure for scenario type
            if (scenario.holes == 1) { // configure single hole UI
                doneButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);
                // A single-hole scenario starts with Done dimmed and disabled. updateDoneButton
                // enables it once the hole has a picture.
                doneButton.setEnabled(false);
                doneButton.setAlpha(0.4f);
            } else { // configure multiple hole UI
                doneButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.VISIBLE);
            }

            // manage UI buttons in plain scenario
            if (scenario.isMine == 1) {
                favButton.setVisibility(View.GONE);
                flagButton.setVisibility(View.GONE);
                trashButton.setVisibility(View.VISIBLE);
            } else {
                favButton.setVisibility(View.VISIBLE);
                flagButton.setVisibility(View.VISIBLE);
                trashButton.setVisibility(View.GONE);
            }

            // create hole images and the correspondent store images
            for (int i = 0; i < scenario.holes; i++) {
                // Each hole view fills holesContainer and gets the same previewSize as the base
                // image, so all layers share one coordinate space. Adding a fresh ImageAdjusts at
                // the same time keeps both lists the same length.
                TouchImage hole = new TouchImage(activityRef.get());
                hole.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                hole.setViewSize(previewSize);
                holesContainer.addView(hole);
                holeImages.add(hole);
                adjustments.add(new ImageAdjusts());
            }

            // Resets the loading UI before the fetch. scenarioProgress then updates it and
            // scenarioLoaded hides loadingLayout.
            progressMessage.setText(getResources().getString(AppUtils.getIDString("STR_PROCESS_DOWNLOAD_SCENARIO", activityRef.get())));
            progressBar.setProgress(0);
            // Asynchronous. The result arrives in scenarioLoaded and progress in scenarioProgress,
            // both on this fragment.
            ScenariosManager.sharedInstance(activityRef.get()).fetchScenarioImages(scenario, this);

            // Track keyboard open/hidden states.
            decorView = activityRef.get().getWindow().getDecorView();

            // Detects the soft keyboard from changes in the window's visible height, since no
            // direct callback is used. The listener is stored so onDestroyView can unregister it.
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                // Allocated once and refilled on every layout pass instead of creating a new Rect
                // each time.
                final Rect r = new Rect();

                @Override
                public void onGlobalLayout() {

                    decorView.getWindowVisibleDisplayFrame( r );

                    int h = r.height();

                    // A shrinking visible frame means the keyboard opened, a growing one that it
                    // closed, and an equal height changes nothing. For example, going from 1800 to
                    // 1100 calls keyboardOpened(700).
                    if (visibleFrameHeight != 0) {
                        if (visibleFrameHeight > h) {
                            keyboardOpened(visibleFrameHeight - r.height());
                        }
                        else if (visibleFrameHeight < h)
                            keyboardClosed();
                    }

                    // Updated on every pass, including the first one, which only records a
                    // baseline.
                    visibleFrameHeight = h;
                }
            });

            // Runs after the current message, so the top bar animates in once this setup has
            // returned.
            handler.post(slideInBarsRunnable);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Results can arrive after the fragment has left its activity, and the code below touches
        // views and activityRef.
        if (!isAdded())
            return;

        // 258 is the camera permission code used by cameraClickListener, also when returning from
        // the app settings screen. If permission is now granted, the camera flow is simply
        // restarted by clicking the button again.
        if (requestCode == 258) {
            if (AppUtils.checkIsPermissionGranted(activityRef.get(), Manifest.permission.CAMERA)) {
                cameraButton.performClick();
            }
        } else if (requestCode == 259) {
            // 259 is handled as the storage permission code. The same save that
            // onRequestPermissionsResult starts is started here.
            if (AppUtils.checkIsPermissionGranted(activityRef.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The base composite and the caption layer are passed as a pair, base first,
                // matching the share dialog.
                Bitmap[] bitmaps = {baseBitmap, textBitmap};
                new SaveImageDiskTask((Activity) mainInterface, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmaps);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Request code 1 is the camera intent started in cameraClickListener. The photo is
            // read from the file URI that was prepared earlier, not from the result Intent.
            if (requestCode == 1) {
                if (cameraFile != null) {
                    StillImageTask imageTask = new StillImageTask((Activity) mainInterface, true, previewSize, true, this);
                    imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{cameraFile.fileUri});
                }
            } else if (requestCode == 2) {
                // Request code 2 is the gallery pick from libClickListener, and the picked image's
                // URI comes in the result Intent.
                if (data != null) {
                    Uri imageURI = data.getData();
                    StillImageTask imageTask = new StillImageTask((Activity) mainInterface, false, previewSize, true, this);
                    imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[]{imageURI});
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host other than MainActivity is rejected with a RuntimeException. The code then
        // depends on mainInterface and the activity being the same object, as the casts to
        // Activity show.
        if (context instanceof MainActivity) {
            activityRef = new WeakReference<>((MainActivity) context);
            mainInterface = activityRef.get();
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * isSaved is set by doneClickListener. From then on, back and home leave without the discard
     * prompt and may first show an interstitial.
     */
    public boolean isSaved = false;
    public boolean shouldShowInterstitial = false;

    @Override
    public boolean onBackPressed() {

        // Returning false leaves the back press to the caller, and true means this fragment
        // handled it. The checks below run in priority order.
        if (!isAdded())
            return false;

        // The image was already saved to the library, so nothing is lost by leaving.
        if (isSaved) {
            if (shouldShowInterstitial && mainInterface!=null)
                mainInterface.doShowInterstitial();
            return false;
        }

        boolean prompt = false;

        // An open adjust slider is closed first, through the same click that a tap outside it
        // would make.
        if (invisibleToolsLayer.getVisibility() == View.VISIBLE) {
            invisibleToolsLayer.performClick();
            return true;
        }

        // check if back was pressed while the source bar is visible
        if (sourceBar.getY() == 0 && holeImages.get(currentHole - 1).getDrawable() != null) {
            // The source bar is up over a hole that already has a photo, so back returns to the
            // tools bar instead of leaving.
            handler.post(hideSourceBarRunnable);
            handler.post(showToolsRunnable);
            return true;
        }

        // check if there were any changes and prompt for loosing them
        for (TouchImage image : holeImages) {

            // Any hole holding a picture counts as unsaved work. An editor whose holes are all
            // empty exits without asking.
            if (image.getDrawable() != null) {
                prompt = true;
                break;
            }
        }

        // Only the positive button leaves, through onFragmentBack. True is returned at once, so
        // the back press is used up while the dialog is open.
        if (prompt) {
            AppUtils.showYesNoAlert(activityRef.get(), null, AppSettings.screenWidth, activityRef.get().getResources().getString(AppUtils.getIDString("STR_LOSE_CHANGES", activityRef.get())), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mainInterface != null) {
                        mainInterface.onFragmentBack();
                    }
                }
            }, null);

            return true;
        }

        if (shouldShowInterstitial && mainInterface!=null)
            mainInterface.doShowInterstitial();
        return false;
    }

    /**
     * Must run before onActivityCreated, which uses favButton, doneButton, holesContainer and
     * previewSize set here. Views are found through AppUtils name lookups instead of generated
     * ids, and their sizes are scaled from AppSettings.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(AppUtils.getIDLayout("editor_fragment", activityRef.get()), container, false);

        // empty touches
        view.setOnClickListener(AppSettings.emptyClick);

        // default modulated icon size
        int iconSize = (int) (AppSettings.barsHeight * 0.7);

        textPanelScreen = view.findViewById(AppUtils.getID("panelTextScreen", activityRef.get()));
        textPanel = view.findViewById(AppUtils.getID("panelText", activityRef.get()));
        topText = (EditText)view.findViewById(AppUtils.getID("txtTopText", activityRef.get()));
        topText.addTextChangedListener(textWatcher);
        bottomText = (EditText)view.findViewById(AppUtils.getID("txtBottomText", activityRef.get()));
        bottomText.addTextChangedListener(textWatcher);
        AppUtils.setTextProperties(topText, AppSettings.fontLight, 60.0f * AppSettings.appScale);
        AppUtils.setLayoutParams(topText.getLayoutParams(), -1f, 140.0f * AppSettings.appScale, -1f, -1f, -1f, -1f);
        AppUtils.setTextProperties(bottomText, AppSettings.fontLight, 60.0f * AppSettings.appScale);
        AppUtils.setLayoutParams(bottomText.getLayoutParams(), -1f, 140.0f * AppSettings.appScale, -1f, -1f, -1f, -1f);
        topText.setOnEditorActionListener(editorActionListener);
        bottomText.setOnEditorActionListener(editorActionListener);

        // Measured once while hidden, to learn the panel height that addTextClickListener,
        // keyboardOpened and keyboardClosed use to place it.
        textPanelScreen.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textPanelHeight = textPanelScreen.getMeasuredHeight();

        // Tapping the dimmed area outside the caption panel hides the keyboard and the panel, just
        // like the Done key does in editorActionListener.
        textPanelScreen.setOnClickListener(v -> {
            AppUtils.hideKeyboard(activityRef.get(), bottomText.getWindowToken());
            textPanelScreen.setVisibility(View.GONE);
        });

        // reference UI
        topBar = (LinearLayout)view.findViewById(AppUtils.getID("topBar", activityRef.get()));
        bottomBarFrame = (FrameLayout)view.findViewById(AppUtils.getID("bottomBar", activityRef.get()));
        sourceBar = (LinearLayout)view.findViewById(AppUtils.getID("sourceBar", activityRef.get()));
        toolsBar = (LinearLayout)view.findViewById(AppUtils.getID("toolsBar", activityRef.get()));
        seekBarLayout = (LinearLayout)view.findViewById(AppUtils.getID("seekBar", activityRef.get()));
        loadingLayout = (LinearLayout)view.findViewById(AppUtils.getID("loading", activityRef.get()));
        listBarContainer = (LinearLayout)view.findViewById(AppUtils.getID("listBarContainer", activityRef.get()));
        listBar = (HorizontalScrollView)view.findViewById(AppUtils.getID("listBar", activityRef.get()));
        contentLayout = (FrameLayout)view.findViewById(AppUtils.getID("content", activityRef.get()));
        progressBar = (ProgressBar)view.findViewById(AppUtils.getID("progressBar", activityRef.get()));
        progressMessage = (TextView)view.findViewById(AppUtils.getID("progressMessage", activityRef.get()));
        spinnerHole = (ImageView)view.findViewById(AppUtils.getID("spinnerHole", activityRef.get()));
        invisibleToolsLayer = (View)view.findViewById(AppUtils.getID("layerInvisibleTools", activityRef.get()));
        invisibleToolsLayer.setOnClickListener(invisibleClickListener);
        touchLayer = (View)view.findViewById(AppUtils.getID("layerTouch", activityRef.get()));
        touchLayer.setOnTouchListener(touchListener);

        // set UI size and position
        AppUtils.setLayoutParams(progressBar.getLayoutParams(), AppSettings.screenWidth / 3, -1f, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(topBar.getLayoutParams(), -1f, AppSettings.barsHeight, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(bottomBarFrame.getLayoutParams(), -1f, AppSettings.barsHeight, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(sourceBar.getLayoutParams(), -1f, AppSettings.barsHeight, -1f, -1f, -1f, -1f);
        sourceBar.setOnClickListener(AppSettings.emptyClick);
        sourceBar.setY(AppSettings.barsHeight); // 在 showSourceBarRunnable 里又把 sourceBar.y 改为0
        AppUtils.setLayoutParams(toolsBar.getLayoutParams(), -1f, AppSettings.barsHeight, -1f, -1f, -1f, -1f);
        toolsBar.setOnClickListener(AppSettings.emptyClick);
        toolsBar.setY(AppSettings.barsHeight);//在 showToolsRunnable 里又把 toolsBar.y改为0
        AppUtils.setLayoutParams(seekBarLayout.getLayoutParams(), -1f, AppSettings.barsHeight, -1f, -1f, -1f, -1f);
        seekBarLayout.setOnClickListener(AppSettings.emptyClick);
        seekBarLayout.setY(AppSettings.barsHeight);//在 showSeekBarRunnable 里又把 seekBarLayout.y改为0
        toolImage = (ImageView)view.findViewById(AppUtils.getID("toolImage", activityRef.get()));
        toolText = (TextView)view.findViewById(AppUtils.getID("toolText", activityRef.get()));
        AppUtils.setTextProperties(toolText, AppSettings.fontLight, 26.0f * AppSettings.appScale);

        toolSeek = (SeekBar)view.findViewById(AppUtils.getID("toolSeek", activityRef.get()));
        // adjust buttons layout
        View adjustBrightness = view.findViewById(AppUtils.getID("btBrightness", activityRef.get()));
        // The tag is the mode that adjustClickListener copies into adjustMode and that applyAdjust
        // uses to choose a field: 4098 brightness, 4099 contrast, 4100 saturation, 4101 hue.
        adjustBrightness.setTag(4098);
        adjustBrightness.setOnClickListener(adjustClickListener);
        // iconSize is 70% of the bar height, so a bar of 100 px gives 70 px buttons.
        AppUtils.setLayoutParams(adjustBrightness.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        View adjustContrast = view.findViewById(AppUtils.getID("btContrast", activityRef.get()));
        AppUtils.setLayoutParams(adjustContrast.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        adjustContrast.setTag(4099);
        adjustContrast.setOnClickListener(adjustClickListener);
        View adjustSaturation = view.findViewById(AppUtils.getID("btSaturation", activityRef.get()));
        AppUtils.setLayoutParams(adjustSaturation.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        adjustSaturation.setTag(4100);
        adjustSaturation.setOnClickListener(adjustClickListener);
        View adjustHue = view.findViewById(AppUtils.getID("btHue", activityRef.get()));
        AppUtils.setLayoutParams(adjustHue.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        adjustHue.setTag(4101);
        adjustHue.setOnClickListener(adjustClickListener);
        View adjustFlip = view.findViewById(AppUtils.getID("btFlip", activityRef.get()));
        adjustFlip.setOnClickListener(flipClickListener);
        AppUtils.setLayoutParams(adjustFlip.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        View adjustRevert = view.findViewById(AppUtils.getID("btImage", activityRef.get()));
        adjustRevert.setOnClickListener(imageClickListener);
        AppUtils.setLayoutParams(adjustRevert.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);

        // main window buttons UI
        ImageButton homeButton = (ImageButton)view.findViewById(AppUtils.getID("btHome", activityRef.get()));
        // After a save the interstitial request comes before leaving. Otherwise home leaves at
        // once, with none of the prompts that onBackPressed shows.
        homeButton.setOnClickListener(v -> {
            if (isSaved && shouldShowInterstitial && mainInterface!=null)
                mainInterface.doShowInterstitial();
            if (mainInterface != null) {
                mainInterface.onFragmentBack();
            }
        });

        favButton = (ImageButton)view.findViewById(AppUtils.getID("btFav", activityRef.get()));
        favButton.setOnClickListener(favClickListener);
        trashButton = (ImageButton)view.findViewById(AppUtils.getID("btTrash", activityRef.get()));
        trashButton.setOnClickListener(deleteClickListener);
        flagButton = (ImageButton)view.findViewById(AppUtils.getID("btFlag", activityRef.get()));
        flagButton.setOnClickListener(flagClickListener);
        addTextButton = (ImageButton)view.findViewById(AppUtils.getID("btAddText", activityRef.get()));
        addTextButton.setOnClickListener(addTextClickListener);
        doneButton = (ImageButton)view.findViewById(AppUtils.getID("btDone", activityRef.get()));
        doneButton.setOnClickListener(doneClickListener);
        nextButton = (ImageButton)view.findViewById(AppUtils.getID("btNext", activityRef.get()));
        nextButton.setOnClickListener(nextClickListener);
        shareButton = (ImageButton)view.findViewById(AppUtils.getID("btShare", activityRef.get()));
        shareButton.setOnClickListener(shareClickListener);

        AppUtils.setLayoutParams(homeButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(favButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(trashButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(flagButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(addTextButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(doneButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(nextButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);
        AppUtils.setLayoutParams(shareButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);

        // import/capture UI
        libButton = (ImageButton)view.findViewById(AppUtils.getID("btLib", activityRef.get()));
        libButton.setOnClickListener(libClickListener);
        AppUtils.setLayoutParams(libButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);

        cameraButton = (ImageButton)view.findViewById(AppUtils.getID("btCam", activityRef.get()));
        cameraButton.setOnClickListener(cameraClickListener);
        AppUtils.setLayoutParams(cameraButton.getLayoutParams(), iconSize, iconSize, -1f, -1f, -1f, -1f);

        // manage TouchImages

        // the base image for scenario, with no holes (main mask image)
        baseImage = (TouchImage)view.findViewById(AppUtils.getID("scenarioBase", activityRef.get()));
        // The scenario and caption layers cannot be dragged. Only the hole chosen in
        // showCurrentHole is made draggable.
        baseImage.canDrag = false;
        baseImage.setVisibility(View.GONE);

        // the base overlay text image for scenarios (for adding top and bottom text)
        textImage = (TouchImage)view.findViewById(AppUtils.getID("scenarioText", activityRef.get()));
        textImage.canDrag = false;
        textImage.setVisibility(View.GONE);

        // determine preview size
        int margins = (int) (AppSettings.appScale * 40);
        // The margin is 40 units scaled by appScale. With appScale 2 and a 1080 px screen, the
        // preview is 1000 px wide, and its height is the content height less both bars and 80.
        previewSize = new Point(AppSettings.screenWidth - margins, AppSettings.contentHeight - AppSettings.barsHeight*2 - margins);

        // set the view and hole drawing sizes
        AppUtils.setLayoutParams(textImage.getLayoutParams(), previewSize.x, previewSize.y, -1f, -1f, -1f, -1f);
        textImage.setViewSize(previewSize);
        AppUtils.setLayoutParams(baseImage.getLayoutParams(), previewSize.x, previewSize.y, -1f, -1f, -1f, -1f);
        baseImage.setViewSize(previewSize);

        // position holes container
        holesContainer = (FrameLayout)view.findViewById(AppUtils.getID("holesContainer", activityRef.get()));
        AppUtils.setLayoutParams(holesContainer.getLayoutParams(), previewSize.x, previewSize.y, -1f, -1f, -1f, -1f);

        // configure tools labels size
        AppUtils.setTextProperties((TextView) view.findViewById(AppUtils.getID("btLibTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) view.findViewById(AppUtils.getID("btCamTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) view.findViewById(AppUtils.getID("btImageTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) view.findViewById(AppUtils.getID("btBrightnessTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) view.findViewById(AppUtils.getID("btContrastTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) view.findViewById(AppUtils.getID("btSaturationTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) view.findViewById(AppUtils.getID("btHueTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView) view.findViewById(AppUtils.getID("btFlipTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);

        // configure progress pop-up UI
        AppUtils.setTextProperties(progressMessage, AppSettings.fontLight, 46.0f * AppSettings.appScale);

        // Places the bottom bar and content area once the views exist. Its isAdded check passes
        // here because inflation happens while attached.
        updateUISize();

        view.setOnClickListener(AppSettings.emptyClick);

        return view;
    }

    /**
     * Any edit in either field redraws both captions, upper-cased, across the bitmap width less
     * 100, which leaves 50 px each side to match the 50 px shift in createTexts.
     */
    public TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // textBitmap is only created in scenarioLoaded and is recycled in onDetach, so typing
            // before loading or after detach draws nothing.
            if (textBitmap != null && !textBitmap.isRecycled())
            createTexts(activityRef.get(), topText.getText().toString().toUpperCase(), bottomText.getText().toString().toUpperCase(), textBitmap.getWidth() - 100, 150);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Returns false even after handling Done, so the default editor action still runs as well.
     */
    public TextView.OnEditorActionListener editorActionListener = (textView, actionId, event) -> {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            AppUtils.hideKeyboard(activityRef.get(), textView.getWindowToken());
            textPanelScreen.setVisibility(View.GONE);
        }
        return false;
    };

    /**
     * Shown only for the user's own scenarios. After deleting, the editor leaves and asks the host
     * to reload its list so the removed item disappears.
     */
    public View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            //ask for confirmation with yes/no dialog box
            new AlertDialog.Builder(activityRef.get())
                    .setMessage( getResources().getString(AppUtils.getIDString( "STR_MYOWN_DELETE", activityRef.get())))
                    .setPositiveButton( getResources().getString(AppUtils.getIDString( "STR_YES", activityRef.get())), (dialog, which) -> {
                        ScenariosManager.delMyScenario(scenario);
                        if (mainInterface != null) {
                            mainInterface.onFragmentBack();
                            mainInterface.requestReload();
                        }
                    })
                    .setNegativeButton( getResources().getString(AppUtils.getIDString( "STR_NO", activityRef.get())), (dialog, which) -> {
                    })
                    .show();
        }
    };

    /**
     * Flips the stored favourite flag, the local copy and the star's selected state together, then
     * shows a toast naming the new state.
     */
    public View.OnClickListener favClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (scenario.isFav == 1) {
                ScenariosManager.setFavourite(scenario.scenarioId, 0);
                scenario.isFav = 0;
                favButton.setSelected(false);
                Toast.makeText(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_FAVORITES_REMOVED", activityRef.get())), Toast.LENGTH_SHORT).show();
            } else {
                ScenariosManager.setFavourite(scenario.scenarioId, 1);
                scenario.isFav = 1;
                favButton.setSelected(true);
                Toast.makeText(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_FAVORITES_ADDED", activityRef.get())), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Request code 2 routes the picked image to the gallery branch of onActivityResult.
     */
    public View.OnClickListener libClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppUtils.goPickImageFromLibrary((Activity)mainInterface, 2, EditorFragment.this);
        }
    };

    /**
     * Maps a tap on the touch layer to a hole by testing each hole rectangle scaled by the base
     * image zoom. Index 0 of holesRects is skipped, and if no rectangle matches the loop ends at
     * the list size and nothing changes.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Coordinates are relative to touchLayer, which scenarioLoaded sizes and moves to the
            // image's top edge.
            int x = (int) event.getX();
            int y = (int) event.getY();

            int hole;

            // check the user is or not touching a particular hole available on the image

            for (hole = 1; hole < imageSet.holesRects.size(); hole++) {
                // holesRects is indexed by hole number, so a list of size 3 holds holes 1 and 2. A
                // tap inside rectangle 2 while hole 1 is current switches to hole 2.
                Rect holeRect = imageSet.holesRects.get(hole);
                float holeLeft = holeRect.left * baseImage.getZoom();
                float holeTop = holeRect.top * baseImage.getZoom();
                float holeRight = holeRect.right * baseImage.getZoom();
                float holeBottom = holeRect.bottom * baseImage.getZoom();
                if (x >= holeLeft && x <= holeRight && y >= holeTop && y <= holeBottom)
                    break;
            }

            // if we have a new user touch, mark it as current and show it
            if (hole < imageSet.holesRects.size() && hole != currentHole) {
                // Consumes the touch only when the current hole changes. A tap on the current hole
                // or outside every hole returns false.
                currentHole = hole;
                showCurrentHole();
                return true;
            }

            return false;
        }
    };

    /**
     * PermissionUtil picks one of four paths. Asking, or being asked again after a denial,
     * requests code 258, and a grant opens the camera.
     */
    public View.OnClickListener cameraClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PermissionUtil.checkPermission(activityRef.get(), Manifest.permission.CAMERA, new PermissionUtil.PermissionAskListener() {

                @Override
                public void onPermissionPreviouslyDenied() {
                    AppUtils.requestPermission((Activity)mainInterface, Manifest.permission.CAMERA, 258);
                }

                @Override
                public void onPermissionAsk() {
                    AppUtils.requestPermission((Activity)mainInterface, Manifest.permission.CAMERA, 258);
                }

                @Override
                public void onPermissionGranted() {
                    // A fresh output file is made for every capture. Request code 1 routes the
                    // result to the camera branch of onActivityResult.
                    cameraFile = AppUtils.getMyFileImage(activityRef.get(), false, null, null);
                    AppUtils.goPickImageFromCamera((Activity)mainInterface, cameraFile, 1, EditorFragment.this, AppSettings.screenWidth);
                }

                @Override
                public void onPermissionDisabled() {
                    String title = EditorFragment.this.getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get()));
                    String message = EditorFragment.this.getResources().getString(AppUtils.getIDString("STR_PRIVACYERROR_CAMERA", activityRef.get()));
                    String open = EditorFragment.this.getResources().getString(AppUtils.getIDString("STR_SETTINGS", activityRef.get()));
                    String cancel = EditorFragment.this.getResources().getString(AppUtils.getIDString("STR_CANCEL", activityRef.get()));
                    // When the permission is blocked, the user is sent to the app settings. That
                    // screen returns under 258, so onActivityResult can retry the camera.
                    AppUtils.showAlertCustomButtons(activityRef.get(), title, AppSettings.screenWidth, message, open, cancel, (dialog, which) -> AppUtils.openAppSettings((Activity)mainInterface, EditorFragment.this, 258), null);
                }
            });
        }
    };

    /**
     * Both live changes and the end of a drag re-apply the filter with the slider's current value
     * for the mode in adjustMode.
     */
    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            applyAdjust(seekBar.getProgress());
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            applyAdjust(seekBar.getProgress());
        }
    };

    /**
     * Swaps the tools bar for the source bar so the current hole's picture can be replaced.
     */
    public View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.post(hideToolsRunnable);
            handler.post(showSourceBarRunnable);
        }
    };

    /**
     * Flips only the current hole's picture. Holes that were already composited show it on the
     * next drawHoles.
     */
    public View.OnClickListener flipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                holeImages.get(currentHole - 1).flipH();
        }
    };

    /**
     * This full-screen layer is visible only while the slider is up (see showSeekBarRunnable), so
     * a tap outside the slider closes it.
     */
    public View.OnClickListener invisibleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.post(hideSeekBarRunnable);
        }
    };

    /**
     * Loads the icon, label and stored value of the chosen adjustment for the current hole into
     * the shared slider, then slides the slider in.
     */
    public View.OnClickListener adjustClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adjustMode = (int)v.getTag();
            // The listener is removed while setProgress shows the stored value, so that moving the
            // slider to it does not call applyAdjust.
            toolSeek.setOnSeekBarChangeListener(null);
            switch (adjustMode) {
                case 4098:
                    toolImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("adjust_brightness_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_BRIGHTNESS", activityRef.get())));
                    toolSeek.setProgress(adjustments.get(currentHole - 1).brightness);
                    break;
                case 4099:
                    toolImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("adjust_contrast_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_CONTRAST", activityRef.get())));
                    toolSeek.setProgress(adjustments.get(currentHole - 1).contrast);
                    break;
                case 4100:
                    toolImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("adjust_saturation_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_SATURATION", activityRef.get())));
                    toolSeek.setProgress(adjustments.get(currentHole - 1).saturation);
                    break;
                case 4101:
                    toolImage.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("adjust_hue_n", activityRef.get())));
                    toolText.setText(getResources().getString(AppUtils.getIDString("STR_HUE", activityRef.get())));
                    toolSeek.setProgress(adjustments.get(currentHole - 1).hue);
                    break;
            }
            toolSeek.setOnSeekBarChangeListener(seekListener);
            handler.post(showSeekBarRunnable);
        }
    };

    /**
     * Shows the caption panel and slides it up from the screen bottom until it sits just above the
     * bottom of the content area.
     */
    public View.OnClickListener addTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            textPanelScreen.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(textPanel, "y", AppSettings.screenHeight, AppSettings.contentHeight - textPanelHeight, 200, null, null);
        }
    };

    /**
     * The host handles flagging. Only the scenario is passed along.
     */
    public View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainInterface != null) {
                mainInterface.onFlagScenario(scenario);
            }
        }
    };

    /**
     * The position of the tapped thumbnail in listBarContainer is used as the index into
     * scenarios. This holds because doneClickListener clears the container and adds thumbnails in
     * list order.
     */
    public View.OnClickListener thumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Opening another scenario first closes this editor through onFragmentBack, then asks
            // the host to open the chosen id as a scenario the user does not own.
            int idx = listBarContainer.indexOfChild(v);
            Scenario scenario = scenarios.get(idx);

            if (mainInterface != null && scenario != null) {

                mainInterface.onFragmentBack();
                mainInterface.goEditScenario(false, scenario.scenarioId, null);
            }
        }
    };

    /**
     * Finishes the edit. Bars are hidden, every hole is baked into baseBitmap, the live hole views
     * are hidden, the UI switches to sharing and captions, and the composite is saved.
     */
    public View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            spinnerHole.setVisibility(View.GONE);

            if (seekBarLayout.getY() == 0) {
                handler.post(hideSeekBarRunnable);
            }

            if (toolsBar.getY() == 0) {
                handler.post(hideToolsRunnable);
            }

            handler.post(hideSourceBarRunnable);

            // draw every hole into the final image
            drawHoles(true);

            // discard hole images
            for (TouchImage imageView : holeImages)
                imageView.setVisibility(View.GONE);

            // Done gives way to Share, and the editor can no longer go back to hole editing from
            // this screen.
            doneButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);

            // Thumbnail height is the bar height less twice 10 scaled units. With barsHeight 120
            // and appScale 2 that is 80, and a 3:4 previewRefSize then makes it 60 wide.
            int size = (int) (AppSettings.appScale * 10);
            size = AppSettings.barsHeight - (2 * size);

            // show thumbnails
            LinearLayout.LayoutParams thubLp = new LinearLayout.LayoutParams(size * AppSettings.previewRefSize.x / AppSettings.previewRefSize.y, size);
            int margin = (int) (AppSettings.appScale * 10);
            thubLp.setMargins(margin, margin, margin, margin);

            listBarContainer.removeAllViews();

            if (scenarios != null && scenarios.size() > 0) {
                for (Scenario s : scenarios) {
                    ImageView thumb = new ImageView(activityRef.get());
                    thumb.setOnClickListener(thumbClickListener);
                    thumb.setLayoutParams(thubLp);
                    // Builds each thumbnail address from the scenario's server, folder and
                    // filename, then lets Glide load it asynchronously into the view.
                    String scenariosUrl = String.format("http://%s%s%s%s%s.jpg", s.server, ".photohost.example/", "scenarios-gen-tn/", s.folder, s.filename);
                    Glide.with(activityRef.get())
                            .load(scenariosUrl)   // 加载的对象
                            .into(thumb);              // 显示的布局
                    listBarContainer.addView(thumb);
                }
            }

            // Starts the caption layer empty. Captions appear only after typing, through
            // textWatcher and createTexts.
            textCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // discard buttons UI
            touchLayer.setVisibility(View.GONE);
            textImage.setVisibility(View.VISIBLE);
            flagButton.setVisibility(View.GONE);
            favButton.setVisibility(View.GONE);
            trashButton.setVisibility(View.GONE);
            addTextButton.setVisibility(View.VISIBLE);
            listBar.setVisibility(View.VISIBLE);

            // save drawn image into the library
            new SaveImageToLib(activityRef.get()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, baseBitmap);

            // From here on, back and home skip the discard prompt and may show an interstitial.
            // The library copy holds baseBitmap only, without captions.
            shouldShowInterstitial = true;
            isSaved = true;
        }
    };

    /**
     * Offers Save (item 0) and Share (item 1). Both receive the base composite and the caption
     * layer as a pair.
     */
    public View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String share = getResources().getString(AppUtils.getIDString("STR_SHARE", activityRef.get()));
            String save = getResources().getString(AppUtils.getIDString("STR_SAVE", activityRef.get()));
            CharSequence[] items = new CharSequence[]{save, share};
            AlertDialog.Builder ab = new AlertDialog.Builder(activityRef.get());
            ab.setItems(items, (dialog, which) -> {

                // share result
                Bitmap[] bitmaps = {baseBitmap, textBitmap};

                // Saving to storage needs the write permission, so it goes through
                // EditorPermissionListener. Sharing starts the disk task directly with its flag
                // set to true.
                if (which == 0) {
                    PermissionUtil.checkPermission(activityRef.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new EditorPermissionListener(new EditorSaveCallback(EditorFragment.this), bitmaps));
                } else {
                    new SaveImageDiskTask((Activity)mainInterface, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmaps);
                }
            });
            ab.show();
        }
    };

    /**
     * Moves to the next hole and wraps around, so with 3 holes, hole 3 goes back to 1.
     */
    public View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (currentHole < scenario.holes)
                currentHole++;
            else
                currentHole = 1;

            showCurrentHole();
        }
    };

    /**
     * Removes the keyboard listener, which would otherwise stay registered on the activity's decor
     * view after the fragment's view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (decorView != null) decorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
    }

    /**
     * Releases the bitmaps this fragment created or received. Base and caption bitmaps are
     * recycled if they are not already, and each hole's drawable is taken as a BitmapDrawable and
     * recycled.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (baseImage != null)
            baseImage.setImageBitmap(null);

        if (baseBitmap != null && !baseBitmap.isRecycled())
            baseBitmap.recycle();

        if (textBitmap != null && !textBitmap.isRecycled())
            textBitmap.recycle();

        // release Bitmaps from ImageView stores
        for (TouchImage imageView : holeImages) {
            // The image views are cleared after recycling, so they no longer hold a recycled
            // bitmap.
            if (imageView.getDrawable() != null) {
                BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
                d.getBitmap().recycle();
                imageView.setImageBitmap(null);
            }
        }

        mainInterface = null;
    }

    /**
     * Lays out from the shared AppSettings values. The bottom bar sits at the bottom of the
     * content area, and the content fills the space between the two bars, starting one bar height
     * down.
     */
    @Override
    public void updateUISize() {

        if (isAdded()) {
            // set UI size and position
            bottomBarFrame.setY(AppSettings.contentHeight - AppSettings.barsHeight);

            // update image content
            AppUtils.setLayoutParams(contentLayout.getLayoutParams(), -1f, AppSettings.contentHeight - AppSettings.barsHeight*2, -1f, -1f, -1f, -1f);

            contentLayout.setY(AppSettings.barsHeight);
        }
    }

    /**
     * Handles the runtime permission prompts. Code 258 retries the camera button and code 259
     * starts a disk save of the base and caption bitmaps, but only when the first result was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 258) {
                cameraButton.performClick();
            } else if (requestCode == 259) {
                Bitmap[] bitmaps = {baseBitmap, textBitmap};
                new SaveImageDiskTask((Activity) mainInterface, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmaps);
            }
        }
    }

    @Override
    public void reload() {
    }

    @Override
    public void reloadPurchaseStatus() {
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
    }

    /**
     * Places a decoded photo into the current hole. It clears earlier pan, zoom and colour
     * settings, fits the photo to the hole using face data when there is any, then moves the UI to
     * the tools bar. A null bitmap changes nothing.
     */
    @Override
    public void onStillImageProcessed(final Bitmap b, MyFaceInfo facesProperties) {
        if (b != null) {
            // place image on hole
            TouchImage hole = holeImages.get(currentHole - 1);
            hole.setImageBitmap(b);
            hole.reset();
            adjustments.get(currentHole - 1).reset();
            hole.setColorFilter(null);

            // determine pan and zoom values for image to fit hole

            int copyX = (hole.getWidth() / 2) - (b.getWidth() / 2);
            // Offsets that centre the bitmap in the hole view. For a 1000 px wide view and a 600
            // px wide bitmap, copyX is 200 and the fallback pan is -200.
            int copyY = (hole.getHeight() / 2) - (b.getHeight() / 2);

            // Face fitting needs the hole rectangle, so without face data or a loaded image set
            // the photo is only centred.
            if (facesProperties != null && imageSet != null && imageSet.holesRects != null) {
                Rect holeRect = imageSet.holesRects.get(currentHole);
                // The target eye distance is half the hole's on-screen width. A 200 px hole at
                // base zoom 0.5 is 100 px wide, so the target is 50, and with eyes 25 px apart the
                // photo zooms by 2.
                float targetEyeDistance = (holeRect.width() * baseImage.getZoom()) / 2.0f;
                PointF pan = baseImage.getPan();

                if (facesProperties.midPoint != null) {
                    // zoom in to fit the eyes to the hole width
                    hole.zoomlefttop(targetEyeDistance / facesProperties.eyeDistance);
                    // Pans so that the face midpoint, scaled by the new hole zoom, falls on the
                    // hole centre scaled by the base zoom, corrected for the base image's own pan.
                    hole.pan(-(holeRect.centerX() * baseImage.getZoom()) + facesProperties.midPoint.x * hole.getZoom() - pan.x,
                            -(holeRect.centerY() * baseImage.getZoom()) + facesProperties.midPoint.y * hole.getZoom() - pan.y);
                } else {
                    // Without a midpoint, the centre of the face box is used as the anchor, and
                    // the eye distance is taken from the horizontal gap between the two eye
                    // points.
                    PointF faceCenter = new PointF(facesProperties.x + facesProperties.width / 2.0f, facesProperties.y + facesProperties.height / 2.0f);
                    hole.zoomlefttop(targetEyeDistance / Math.abs(facesProperties.righteye.x - facesProperties.lefteye.x));
                    hole.pan(-(holeRect.centerX() * baseImage.getZoom()) + faceCenter.x * hole.getZoom() - pan.x,
                            -(holeRect.centerY() * baseImage.getZoom()) + faceCenter.y * hole.getZoom() - pan.y);
                }
            } else {
                hole.pan(-copyX, -copyY);
            }
            // Clips the hole view to the base image's on-screen rectangle so the photo does not
            // draw outside the scenario.
            hole.setClip(baseImage.getImageRect());

            // Once a photo is in, the source bar gives way to the tools. updateDoneButton may then
            // enable Done if every hole is filled.
            handler.post(hideSourceBarRunnable);
            handler.post(showToolsRunnable);
            updateDoneButton();

            showCurrentHole();
        }
    }

    /**
     * Posted with a 500 ms delay from showCurrentHole, so the spinner briefly marks a hole that
     * already has a picture.
     */
    public Runnable hideSpinnerRunnable = new Runnable() {
        @Override
        public void run() {
            spinnerHole.setVisibility(View.GONE);
        }
    };

    /**
     * Puts the top bar one bar height above its place, then animates it down to 0.
     */
    public Runnable slideInBarsRunnable = new Runnable() {
        @Override
        public void run() {
            topBar.setY(-AppSettings.barsHeight);

            AppUtils.playAnimatorFloat(topBar, "y", topBar.getY(), 0, 300, null, null );
        }
    };

    /**
     * The bottom bars share one slot: y 0 is shown and y barsHeight is pushed below the bottom
     * frame. Other code tests these two values to learn a bar's state.
     */
    public Runnable showSourceBarRunnable = new Runnable() {
        @Override
        public void run() {

            AppUtils.playAnimatorFloat(sourceBar, "y", AppSettings.barsHeight, 0, 300, null, null);
        }
    };

    public Runnable hideSourceBarRunnable = new Runnable() {
        @Override
        public void run() {

            AppUtils.playAnimatorFloat(sourceBar, "y", 0, AppSettings.barsHeight, 300, null, null);
        }
    };

    public Runnable showToolsRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(toolsBar, "y", AppSettings.barsHeight, 0, 300, null, null);
        }
    };

    public Runnable hideToolsRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(toolsBar, "y", 0, AppSettings.barsHeight, 300, null, null);
        }
    };

    /**
     * The invisible layer is shown before the slide, so taps outside the slider are caught while
     * it is open.
     */
    public Runnable showSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            seekBarLayout.setY(AppSettings.barsHeight);
            invisibleToolsLayer.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(seekBarLayout, "y", AppSettings.barsHeight, 0, 300, null, null );
        }
    };

    /**
     * The invisible layer is hidden only when the slide-out ends, so a tap during the animation
     * cannot reach the tools below.
     */
    public Runnable hideSeekBarRunnable = new Runnable() {
        @Override
        public void run() {
            seekBarLayout.setY(0);
            AppUtils.playAnimatorFloat(seekBarLayout, "y", 0, AppSettings.barsHeight, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    invisibleToolsLayer.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Can arrive off the UI thread, so all work is posted to the handler. On failure only the
     * loading overlay is hidden.
     */
    @Override
    public void scenarioLoaded(boolean ok, final ScenarioImageSet imageSet) {
        handler.post(() -> {
            loadingLayout.setVisibility(View.GONE);
            if (ok) {
                EditorFragment.this.imageSet = imageSet;

                baseImage.reset();
                textImage.reset();

                float imageZoom;

                // Fits the longer side. A 1000x800 image with a 680 px preview width gets zoom
                // 0.68, and a portrait image is fitted to previewSize.y instead.
                if (imageSet.image.getWidth() >= imageSet.image.getHeight())
                    imageZoom = previewSize.x / (float) imageSet.image.getWidth();
                else
                    imageZoom = previewSize.y / (float) imageSet.image.getHeight();


                // All three bitmaps take the scenario's pixel size, so compositing happens at full
                // resolution and only the views scale it.
                baseBitmap = Bitmap.createBitmap(imageSet.image.getWidth(), imageSet.image.getHeight(), Bitmap.Config.ARGB_8888);
                textBitmap = Bitmap.createBitmap(imageSet.image.getWidth(), imageSet.image.getHeight(), Bitmap.Config.ARGB_8888);
                compositeBitmap = Bitmap.createBitmap(imageSet.image.getWidth(), imageSet.image.getHeight(), Bitmap.Config.ARGB_8888);

                baseCanvas = new Canvas(baseBitmap);
                maskCanvas = new Canvas(compositeBitmap);
                textCanvas = new Canvas(textBitmap);

                paint = new Paint(Paint.FILTER_BITMAP_FLAG);

                paint.setAntiAlias(true);
                // DST_IN keeps the pixels already in the composite layer only where the hole mask
                // is opaque. That is how drawHoles cuts each photo to its hole shape.
                maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

                // Gives baseBitmap an initial copy of the bare scenario before any hole is
                // composited. showCurrentHole then redraws it through drawHoles.
                baseCanvas.drawBitmap(imageSet.image, 0, 0, paint);

                baseImage.setImageBitmap(baseBitmap);
                baseImage.zoom(imageZoom);
                baseImage.centerImage();

                textImage.setImageBitmap(textBitmap);
                textImage.zoom(imageZoom);
                textImage.centerImage();

                // adjust touch layer to image bounds
                RectF imageRect = baseImage.getImageRect();

                // Fits the touch layer to the image's on-screen height and top, so touchListener
                // gets coordinates relative to the image.
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) touchLayer.getLayoutParams();
                p.height = (int) imageRect.height();

                touchLayer.setY(imageRect.top);

                // enable base image and start first hole
                baseImage.setVisibility(View.VISIBLE);
                textImage.setVisibility(View.GONE);
                bottomBarFrame.setVisibility(View.VISIBLE);
                touchLayer.setVisibility(View.VISIBLE);
                showCurrentHole();
                handler.post(showSourceBarRunnable);
            }
        });
    }

    @Override
    public void scenarioProgress(final int p, final String message) {
        handler.post(() -> {
            progressMessage.setText(message);
            progressBar.setProgress(p);
        });
    }

    /**
     * Makes the current hole the one draggable, front-most view, marks its rectangle with the
     * spinner, picks the matching bar, and redraws the other holes into the base.
     */
    public final void showCurrentHole() {

        if (imageSet == null)
            return;

        // bring hole to view, show spinner animation and set touchable
        for (TouchImage tImage : holeImages)
            tImage.canDrag = false;

        // currentHole minus one indexes the view list, while holesRects below uses currentHole
        // itself.
        TouchImage holeImage = holeImages.get(currentHole - 1);
        holeImage.bringToFront();

        holeImage.canDrag = true;
        holeImage.setVisibility(View.VISIBLE);

        // The spinner is sized to the hole rectangle scaled by the base zoom. For a 200x300 hole
        // at zoom 0.5 it becomes 100x150.
        Rect holeRect = imageSet.holesRects.get(currentHole);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) spinnerHole.getLayoutParams();
        p.width = (int) (holeRect.width() * baseImage.getZoom());
        p.height = (int) (holeRect.height() * baseImage.getZoom());


        RectF imageRect = baseImage.getImageRect();
        // Screen position is the hole's scaled offset plus the base view's position plus where the
        // image starts inside that view.
        spinnerHole.setX(holeRect.left * baseImage.getZoom() + baseImage.getX() + imageRect.left);
        spinnerHole.setY(holeRect.top * baseImage.getZoom() + baseImage.getY() + imageRect.top);

        ((AnimationDrawable) spinnerHole.getBackground()).start();
        spinnerHole.setVisibility(View.VISIBLE);

        // A filled hole shows the spinner briefly and brings up the tools if the source bar is up.
        // An empty hole keeps the spinner and brings up the source bar if it is down.
        if (holeImage.getDrawable() != null) {
            handler.postDelayed(hideSpinnerRunnable, 500);
            if (sourceBar.getY() == 0) {
                handler.post(showToolsRunnable);
                handler.post(hideSourceBarRunnable);
            }
        } else {
            spinnerHole.setVisibility(View.VISIBLE);
            if (sourceBar.getY() == AppSettings.barsHeight) {
                handler.post(hideToolsRunnable);
                handler.post(showSourceBarRunnable);
            }
        }

        drawHoles(false);
    }

    /**
     * Done becomes usable only when every hole has a drawable, and Next is then hidden. Otherwise
     * Done is only disabled, and its visibility and alpha stay as they were.
     */
    public final void updateDoneButton() {
        boolean ready = true;

        // check if all holes have drawables already
        for (TouchImage image : holeImages) {
            if (image.getDrawable() == null) {
                ready = false;
                break;
            }
        }

        // This is also what reveals Done for a multi-hole scenario, where onActivityCreated had
        // hidden it.
        if (ready) {
            // switch visibility of go and next/go buttons
            nextButton.setVisibility(View.GONE);
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setEnabled(true);
            doneButton.setAlpha(1.0f);
        } else {
            doneButton.setEnabled(false);
        }
    }

    /**
     * Updates the current hole's stored value for adjustMode unless the value is 9999, then
     * rebuilds the whole colour matrix from all four stored values and applies it as the hole's
     * filter.
     */
    public final void applyAdjust(int value) {

        // The slider can still report changes after the fragment is detached, when adjustments and
        // the views should no longer be touched.
        if (isDetached())
            return;

        ColorMatrix matrix = new ColorMatrix();
        ImageAdjusts adjusts = adjustments.get(currentHole - 1);

        // 9999 only re-applies the stored values
        if (value != 9999) {
            switch (adjustMode) {
                case 4098:
                    adjusts.brightness = value;
                    break;
                case 4099:
                    adjusts.contrast = value;
                    break;
                case 4100:
                    adjusts.saturation = value;
                    break;
                case 4101:
                    adjusts.hue = value;
                    break;
            }
        }

        // A stored value of 50 is neutral for contrast, brightness and saturation: 50/50 gives
        // contrast 1, 50-50 gives offset 0, and 50*2/100 gives saturation 1. A contrast of 100
        // doubles every channel.
        float contrast = adjusts.contrast / 50.0f;
        int brightness = adjusts.brightness - 50;
        matrix.setSaturation(adjusts.saturation * 2.0f / 100.0f);

        // scale the color rows by the contrast and shift them by the brightness
        float[] source = matrix.getArray();
        // ColorMatrix is a 4x5 row-major array. Entries 0 to 14 are the red, green and blue rows
        // and are scaled by contrast, and 4, 9 and 14 are their constant offsets, where brightness
        // is added.
        float[] scaled = new float[20];
        for (int i = 0; i < 15; i++)
            scaled[i] = source[i] * contrast;
        scaled[4] += brightness;
        scaled[9] += brightness;
        scaled[14] += brightness;
        // The alpha row, entries 15 to 19, is copied unchanged, so transparency is left alone.
        for (int i = 15; i < 20; i++)
            scaled[i] = source[i];
        matrix.set(scaled);

        // rotate the hue by up to 180 degrees either way
        double angle = clamp((adjusts.hue - 50) * 360 / 100, 180.0f) / 180.0f * 3.1415927f;
        // The hue is mapped with integer arithmetic and then clamped. A stored 75 gives 25*360/100
        // = 90 degrees, or pi/2, and 50 gives angle 0, where the matrix below reduces to identity.
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        // A hue rotation matrix built from the cosine and sine of the angle. Its fourth and fifth
        // rows leave alpha unchanged.
        float[] hueMatrix = {
                0.787f * cos + 0.213f - 0.213f * sin, 0.715f - 0.715f * cos - 0.715f * sin, 0.072f - 0.072f * cos + 0.928f * sin, 0, 0,
                0.213f - 0.213f * cos + 0.143f * sin, 0.28500003f * cos + 0.715f + 0.14f * sin, 0.072f - 0.072f * cos - 0.283f * sin, 0, 0,
                0.213f - 0.213f * cos - 0.787f * sin, 0.715f - 0.715f * cos + 0.715f * sin, 0.928f * cos + 0.072f + 0.072f * sin, 0, 0,
                0, 0, 0, 1, 0,
                0, 0, 0, 0, 1
        };
        // postConcat applies the hue rotation after the saturation, contrast and brightness steps.
        matrix.postConcat(new ColorMatrix(hueMatrix));

        holeImages.get(currentHole - 1).setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /**
     * Rebuilds baseBitmap from the hole photos and the scenario image. Each hole is drawn in
     * bitmap space, cut by its mask and stacked, and the scenario is drawn last so its opaque
     * parts cover everything.
     */
    public final void drawHoles(boolean noClipping) {

        if (!isAdded())
            return;

        if (baseCanvas != null) {

            // Clears the base first, since every hole is redrawn from scratch.
            baseCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // request hole images to clip and draw in every mask hole
            float imageZoom = 1.0f / baseImage.getZoom();
            // The code treats zoom() as a relative factor. Passing 1/zoom brings the base to scale
            // one, matching bitmap pixels, and the later call with saved over current zoom returns
            // it.
            float previousZoom = baseImage.getZoom();
            baseImage.zoom(imageZoom);

            int i = 1;
            for (TouchImage hole : holeImages) {

                // clear canvas for hole mask drawing
                maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

                // if noClipping is true: we generate the final image for saving.
                // in this case, every hole will clip the corresponding base
                // image, regardless if its current or not. if false, the current hole is skipped
                if (!noClipping && i == currentHole) {
                    i++;
                    continue;
                }

                // The same save, bring to scale one, and restore pattern is used for each hole.
                // The view is made visible only for the draw and hidden again afterwards.
                float holeZoom = hole.getZoom();
                hole.setVisibility(View.VISIBLE);
                hole.zoom(imageZoom);

                // pan all image views to the correct position in order to clip the base image
                RectF imageRect = baseImage.getImageRect();
                // Shifts the hole by the image's offset so its drawing lines up with bitmap
                // coordinates. The opposite pan after drawing undoes it.
                hole.pan(imageRect.left, imageRect.top);

                // draw the hole as is into the mask
                if (hole.getDrawable() != null) {

                    // The view's clip is removed while it draws into the layer and put back
                    // afterwards, so the mask alone decides the shape.
                    RectF clipBak = hole.getClip();
                    hole.clearClip();
                    hole.draw(maskCanvas);
                    hole.setClip(clipBak);
                } else {
                    // A hole with no photo is filled with white, so after masking it shows as a
                    // white hole shape.
                    maskCanvas.drawColor(Color.WHITE);
                }

                // mask/clip the drawn hole with the particular bitmap mask
                paint.setXfermode(maskXfermode);
                // holesMasks, like holesRects, is indexed by hole number i, starting at 1.
                maskCanvas.drawBitmap(imageSet.holesMasks.get(i), 0, 0, paint);
                paint.setXfermode(null);

                // draw the hole mask over base image
                baseCanvas.drawBitmap(compositeBitmap, 0, 0, paint);

                // Once the composite layer has been drawn onto the base, the hole view's pan and
                // zoom are put back.
                hole.pan(-imageRect.left, -imageRect.top);

                hole.zoom(holeZoom / hole.getZoom());
                hole.setVisibility(View.GONE);
                i++;
            }

            // Restores the base view's on-screen zoom that was saved before the loop.
            baseImage.zoom(previousZoom / baseImage.getZoom());

            // draw base with holes over base image
            baseCanvas.drawBitmap(imageSet.image, 0, 0, paint);

            // baseBitmap changed in place, so the view holding it must be asked to redraw.
            baseImage.invalidate();
        }
    }

    /**
     * Limits x to the range from -m to m. With m 180, 200 becomes 180 and -250 becomes -180.
     */
    public final float clamp(float x, float m) {
        return Math.min(m, Math.max(-m, x));
    }

    /**
     * Moves the caption panel to sit on top of the keyboard. With a 2000 px screen, navigation
     * 100, status 50, keyboard 700 and a 200 px panel, it ends at y 950, animated from where it is
     * now.
     */
    public final void keyboardOpened(int kHeight) {

        AppUtils.playAnimatorFloat(textPanel, "y", textPanel.getY(), AppSettings.screenHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight - kHeight - textPanelHeight, 200, null, null);
    }

    /**
     * Puts the panel back to just above the bottom of the content area, animating up from the
     * screen bottom as addTextClickListener does.
     */
    public final void keyboardClosed() {

        AppUtils.playAnimatorFloat(textPanel, "y", AppSettings.screenHeight, AppSettings.contentHeight - textPanelHeight, 200, null, null);
    }

    /**
     * Redraws both captions on the cleared text layer. Each one uses the largest listed size that
     * fits within two lines, and is drawn twice, as a white fill and then a black outline on top.
     * The height argument is not read.
     */
    public final void createTexts(Context context, String txtTop, String txtBottom, int width, int height)
    {
        // Prepare the TextPaint and Bounds
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("WHITE", context)));
        textPaint.setTypeface(AppSettings.fontSF);

        TextPaint textPaint2 = new TextPaint();
        textPaint2.setAntiAlias(true);
        textPaint2.setDither(true);
        textPaint2.setColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("WHITE", context)));
        textPaint2.setTypeface(AppSettings.fontSF);

        // The outline paints set stroke style, round joins and a width of 3 scaled units, while
        // the fill paints keep the default fill style.
        TextPaint textPaint3 = new TextPaint();
        textPaint3.setAntiAlias(true);
        textPaint3.setDither(true);
        textPaint3.setStyle(Paint.Style.STROKE);
        textPaint3.setStrokeJoin(Paint.Join.ROUND);

        textPaint3.setStrokeWidth((int) (AppSettings.appScale * 3));
        textPaint3.setColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("BLACK", context)));
        textPaint3.setTypeface(AppSettings.fontSF);

        TextPaint textPaint4 = new TextPaint();
        textPaint4.setAntiAlias(true);
        textPaint4.setDither(true);
        textPaint4.setStyle(Paint.Style.STROKE);
        textPaint4.setStrokeJoin(Paint.Join.ROUND);
        textPaint4.setStrokeWidth((int) (AppSettings.appScale * 3));
        textPaint4.setColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("BLACK", context)));
        textPaint4.setTypeface(AppSettings.fontSF);
        // Update the text layout

        ArrayList<Float> sizes = new ArrayList<>(Arrays.asList((float) 6, (float) 12, (float) 18, (float) 20, (float) 24, (float) 32, (float) 36, (float) 42));

        // Wipes earlier captions. save and restore around the drawing leave the canvas transform
        // unchanged for later calls.
        textCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        textCanvas.save();
        // Remains 0 if even the smallest size needs more than two lines, and the caption is then
        // laid out at size 0.
        float last_best = 0;

        // calcular o size para o top text
        for (Float value : sizes) {

            // Do not forget to set the textSize to the TextPaint,
            textPaint.setTextSize(value);
            textPaint3.setTextSize(value);

            StaticLayout staticLayout = new StaticLayout(txtTop, textPaint, width, Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, false);
            // Sizes are tried from smallest to largest and the loop stops at the first that wraps
            // past two lines. If 6 to 24 fit and 32 does not, 24 is used.
            if (staticLayout.getLineCount() > 2) {
                break;
            } else {
                last_best = value;
            }
        }

        // Fill and outline get the same size and width, so their layouts wrap identically and the
        // outline traces the fill.
        textPaint.setTextSize(last_best);
        textPaint3.setTextSize(last_best);
        StaticLayout staticLayout = new StaticLayout(txtTop, textPaint, width, Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, false);
        StaticLayout staticLayout3 = new StaticLayout(txtTop, textPaint3, width, Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, false);
        // The top caption starts 50 px from the left and 10 px from the top. The shift is undone
        // before the bottom caption is placed.
        textCanvas.translate(50, 10);
        staticLayout.draw(textCanvas);
        staticLayout3.draw(textCanvas);
        textCanvas.translate(-50, -10);
        last_best = 0;

        // calcular o size para o bottom text
        for (Float value : sizes) {

            // Do not forget to set the textSize to the TextPaint,
            textPaint2.setTextSize(value);
            textPaint4.setTextSize(value);

            StaticLayout staticLayout2 = new StaticLayout(txtBottom, textPaint2, width, Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, false);
            if (staticLayout2.getLineCount() > 2) {
                break;
            } else {
                last_best = value;
            }
        }

        textPaint2.setTextSize(last_best);
        textPaint4.setTextSize(last_best);

        StaticLayout staticLayout2 = new StaticLayout(txtBottom, textPaint2, width, Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, false);
        StaticLayout staticLayout4 = new StaticLayout(txtBottom, textPaint4, width, Layout.Alignment.ALIGN_CENTER, (float) 1.0, (float) 0.0, false);
        // The bottom caption is placed so that its laid-out height ends 10 px above the bitmap's
        // bottom edge.
        textCanvas.translate(50, textBitmap.getHeight() - 10 - staticLayout2.getHeight());
        staticLayout2.draw(textCanvas);
        staticLayout4.draw(textCanvas);

        // The caption layer is drawn through textImage, so that view must redraw to show the new
        // bitmap contents.
        textCanvas.restore();

        textImage.invalidate();
    }
}
