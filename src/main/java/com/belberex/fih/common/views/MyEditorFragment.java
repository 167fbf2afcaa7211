/*
 * Lets the user load a photo from the library or camera, cut holes in it with a brush or a movable
 * face or square shape, and save the result as a scenario of mask images that the host then
 * uploads. The image comes in through onActivityResult and StillImageTask, and
 * onStillImageProcessed builds the working bitmaps that brush strokes (onTouchDrawUp) and shape
 * saves later change. Add Hole and Done both run SaveScenarioTask, which commits the current hole
 * into cutoutBitmap and appends a mask to maskBitmaps; only Done writes files and calls the host.
 * The tool buttons set editMode, toolType, eraseMode and moveMode, which updateButtonStates, the
 * save task and the Done and Add Hole checks all read, so these fields and the bitmaps must be
 * kept in step.
 */
package com.belberex.fih.common.views;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FragmentInterface;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.MainInterface;
import com.belberex.fih.common.UploadInterface;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.core.TouchImage;
import com.belberex.fih.common.custom.FaceShapePath;
import com.belberex.fih.common.custom.SquareShapePath;
import com.belberex.fih.common.custom.TouchDraw;
import com.belberex.fih.common.helpers.StillImageTask;
import com.belberex.fih.common.model.MyFaceInfo;
import com.belberex.fih.common.model.Scenario;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;
import com.belberex.utils.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class MyEditorFragment extends Fragment implements FragmentInterface, TouchDraw.TouchDrawInterface, UploadInterface, StillImageTask.StillImageInterface {

    /**
     * Brush overlay. onTouchDrawUp reads its inverted stroke bitmap, and its isPaint flag picks
     * erase (false) or restore (true).
     */
    public TouchDraw drawView;
    /**
     * Zoomable view showing studioBitmap. Its matrix maps image pixels to view pixels and is used
     * to carry strokes and shapes into image coordinates.
     */
    public TouchImage studioImage;
    /**
     * Created on the thread that builds the fragment; the slide and fade runnables are posted to
     * it so they run after the current callback returns.
     */
    public Handler handler = new Handler();
    /**
     * Starts at 1, grows by one after each successful Add Hole save and goes back to 1 when Back
     * drops the image; Done stores it as scenario.holes.
     */
    public int holeCount = 1;
    /**
     * Set once in onActivityCreated. It names every saved file and becomes the scenario id, so
     * Back followed by a new image keeps the same id.
     */
    public String sessionId;
    /**
     * The image with all committed holes made transparent: the base from which studioBitmap is
     * rebuilt and the source of the thumbnail.
     */
    public Bitmap cutoutBitmap;
    /**
     * What studioImage shows: cutoutBitmap minus the pending, not yet committed brush strokes.
     */
    public Bitmap studioBitmap;
    /**
     * Untouched copy of the loaded image. It is saved as the scenario's original and gives the
     * size of brush masks.
     */
    public Bitmap originalBitmap;
    public Point viewSize;
    /**
     * Gets the same strokes as holeMask. The brush-mode save punches it out of the cutout to
     * commit the hole. Both buffers are cleared after every save and when a shape tool is chosen.
     */
    public Bitmap cutoutBackup;
    /**
     * Pending brush strokes in image pixels, opaque where erased. They are punched out of
     * cutoutBitmap for the preview and out of a white bitmap for the saved mask.
     */
    public Bitmap holeMask;
    /**
     * Filled by Done from the saved masks and stored with the scenario; createThumbnail frames the
     * last entry.
     */
    public ArrayList<Rect> maskRects = new ArrayList<>();
    /**
     * One mask per committed hole, in the order cut; entry i is saved as hole i + 1.
     */
    public ArrayList<Bitmap> maskBitmaps = new ArrayList<>();
    public int editMode = 2;//shape=1 / brush=2
    public int toolType = 1;//face=1 / square=2
    public MainInterface mainInterface;
    public MyFile cameraFile;
    public FaceShapePath facePath;
    public SquareShapePath squarePath;
    public LinearLayout sourceBar;
    public LinearLayout topBar;
    public LinearLayout toolsBar;
    public FrameLayout panelEditor;
    public LinearLayout panelSource;
    public ImageButton homeButton;
    public ImageButton backButton;
    public ImageButton doneButton;
    public ImageButton libraryButton;
    public ImageButton cameraButton;
    public ImageButton circleButton;
    public ImageButton squareButton;
    public ImageButton moveButton;
    public ImageButton eraseButton;
    public ImageButton restoreButton;

    public int eraseMode = 1;//erase=1 / restore=2
    public boolean moveMode = true;
    /**
     * Set by each brush stroke and cleared when a save starts or a shape tool is picked. In brush
     * mode, Done and Add Hole need it to be true.
     */
    public boolean edited = false;
    /**
     * Weak reference set in onAttach, used for resource lookups by name and for dialogs.
     */
    public WeakReference<MainActivity> activityRef;

    public MyEditorFragment() {
        // Required empty public constructor
    }

    public static MyEditorFragment newInstance() {
        return new MyEditorFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Slide the top bar down and the source bar up into place once this callback has returned.
        handler.post(slideTopBarRunnable);
        handler.post(slideSourceBarRunnable);

        // Hash of the current time in milliseconds plus a fixed suffix, so each opened editor gets
        // its own file names.
        sessionId = AppUtils.md5(new Date().getTime() + "mynewcreation");

        // No overlay is shown until an image is loaded and a tool is picked; since moveMode starts
        // true, updateButtonStates marks Move.
        facePath.setVisibility(View.GONE);
        squarePath.setVisibility(View.GONE);
        drawView.setVisibility(View.GONE);

        updateButtonStates();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the camera capture into cameraFile, 2 is the library pick, and 258 is the
        // return from the app settings screen opened when camera access was disabled.
        switch (requestCode) {
            case 1:
                if(resultCode == Activity.RESULT_OK) {
                    // The photo is read from the file uri that cameraListener set before the
                    // capture; the task reports back through onStillImageProcessed.
                    new StillImageTask(activityRef.get(), true, viewSize, false, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cameraFile.fileUri);
                }
                break;
            case 2:
                if(resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The library result carries the picked image uri in its data; a cancelled
                        // pick or missing data loads nothing.
                        Uri imageUri = data.getData();
                        new StillImageTask(activityRef.get(), false, viewSize, false, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
                    }
                }
                break;
            case 258:
                // The permission itself is checked rather than resultCode; if it is now granted,
                // clicking the camera button starts the capture again.
                if (AppUtils.checkIsPermissionGranted(activityRef.get(), Manifest.permission.CAMERA))
                {
                    cameraButton.performClick();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity, which also serves as the MainInterface for navigation,
        // upload and ads; any other context fails here with a RuntimeException.
        if (context instanceof MainActivity)
        {
            activityRef = new WeakReference<>((MainActivity)context);
            mainInterface = activityRef.get();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by resource name through AppUtils against the attached
        // activity, so onAttach must have run first.
        View result = inflater.inflate(AppUtils.getIDLayout("my_editor_fragment", activityRef.get()), container, false);
        // Setting a listener makes the root clickable, so taps on empty areas are consumed here.
        result.setOnClickListener(AppSettings.emptyClick);

        topBar = (LinearLayout)result.findViewById(AppUtils.getID("topBar", activityRef.get()));
        toolsBar = (LinearLayout)result.findViewById(AppUtils.getID("toolsBar", activityRef.get()));
        FrameLayout bottomBar = (FrameLayout)result.findViewById(AppUtils.getID("bottomBar", activityRef.get()));
        sourceBar = (LinearLayout)result.findViewById(AppUtils.getID("sourceBar", activityRef.get()));
        panelSource = (LinearLayout)result.findViewById(AppUtils.getID("panelSource", activityRef.get()));
        panelEditor = (FrameLayout)result.findViewById(AppUtils.getID("panelEditor", activityRef.get()));
        FrameLayout content = (FrameLayout)result.findViewById(AppUtils.getID("content", activityRef.get()));
        facePath = (FaceShapePath)result.findViewById(AppUtils.getID("face_path", activityRef.get()));
        drawView = (TouchDraw)result.findViewById(AppUtils.getID("drawView", activityRef.get()));
        // Events for finished strokes from the brush overlay come back to onTouchDrawUp.
        drawView.listener = this;
        squarePath = (SquareShapePath)result.findViewById(AppUtils.getID("square_path", activityRef.get()));
        studioImage = (TouchImage)result.findViewById(AppUtils.getID("studioImage", activityRef.get()));
        // onTouchDrawUp and the save task read only scale and translation from this view's matrix,
        // which fits an image that is not rotated.
        studioImage.useRotate = false;
        studioImage.fillViewport = true;

        // Buttons are 70% of the bar height; with 150 px bars each button is 105 px square.
        int buttonSize = (int) (AppSettings.barsHeight * 0.7);

        // The brush overlay gets two brush images, decoded from drawables looked up by name.
        drawView.setBrushes(BitmapFactory.decodeResource(getResources(),AppUtils.getIDDrawable("brush_black", activityRef.get())), BitmapFactory.decodeResource(getResources(),AppUtils.getIDDrawable("brush_white", activityRef.get())));

        AppUtils.setLayoutParams(panelSource.getLayoutParams(), MATCH_PARENT, 1100.0f * AppSettings.appScale, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        // The image view, both shape overlays and the brush overlay get the same size, the area
        // between the top and bottom bars. A pixel of any overlay therefore lies at the same view
        // point as in the image view, and the stroke and shape mapping relies on this.
        AppUtils.setLayoutParams(studioImage.getLayoutParams(), AppSettings.screenWidth , AppSettings.contentHeight - AppSettings.barsHeight * 2, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);
        AppUtils.setLayoutParams(facePath.getLayoutParams(),AppSettings.screenWidth , AppSettings.contentHeight - AppSettings.barsHeight * 2, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);
        AppUtils.setLayoutParams(squarePath.getLayoutParams(),AppSettings.screenWidth , AppSettings.contentHeight - AppSettings.barsHeight * 2, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);
        AppUtils.setLayoutParams(drawView.getLayoutParams(),AppSettings.screenWidth , AppSettings.contentHeight - AppSettings.barsHeight * 2, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        // With a content height of 1800 and 150 px bars, the editing area is screenWidth by 1500.
        viewSize = new Point(AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.barsHeight * 2);
        studioImage.setViewSize(viewSize);
        facePath.setContainerSize(viewSize);
        squarePath.setContainerSize(viewSize);

        AppUtils.setLayoutParams(topBar.getLayoutParams(), MATCH_PARENT, AppSettings.barsHeight, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);
        AppUtils.setLayoutParams(toolsBar.getLayoutParams(), MATCH_PARENT, AppSettings.barsHeight, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);
        AppUtils.setLayoutParams(bottomBar.getLayoutParams(), MATCH_PARENT, AppSettings.barsHeight, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("title", activityRef.get())), AppSettings.fontLight, 68.0f * AppSettings.appScale);

        AppUtils.setLayoutParams(content.getLayoutParams(), MATCH_PARENT, AppSettings.contentHeight - AppSettings.barsHeight * 2, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);
        // Moving the content down by one bar height places it just below the top bar.
        content.setY(AppSettings.barsHeight);

        AppUtils.setLayoutParams(((ImageView)result.findViewById(AppUtils.getID("iconCreate", activityRef.get()))).getLayoutParams(),540.0f * AppSettings.appScale, 540.0f * AppSettings.appScale, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("createInfo0", activityRef.get())), AppSettings.fontBold, 80.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("createInfo1", activityRef.get())), AppSettings.fontLight, 50.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("createInfo2", activityRef.get())), AppSettings.fontLight, 50.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("createInfo3", activityRef.get())), AppSettings.fontLight, 50.0f * AppSettings.appScale);

        homeButton = (ImageButton)result.findViewById(AppUtils.getID("btHome", activityRef.get()));
        // Home acts only while attached, since onDetach clears mainInterface.
        homeButton.setOnClickListener(view -> {
            if (null != mainInterface)
            {
                mainInterface.onFragmentBack();
            }
        });
        AppUtils.setLayoutParams(homeButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        backButton = (ImageButton)result.findViewById(AppUtils.getID("btBack", activityRef.get()));
        backButton.setOnClickListener(backListener);
        AppUtils.setLayoutParams(backButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        doneButton = (ImageButton)result.findViewById(AppUtils.getID("btDone", activityRef.get()));
        doneButton.setOnClickListener(doneListener);
        AppUtils.setLayoutParams(doneButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        libraryButton = (ImageButton)result.findViewById(AppUtils.getID("btLib", activityRef.get()));
        libraryButton.setOnClickListener(libraryListener);
        AppUtils.setLayoutParams(libraryButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        cameraButton = (ImageButton)result.findViewById(AppUtils.getID("btCam", activityRef.get()));
        cameraButton.setOnClickListener(cameraListener);
        AppUtils.setLayoutParams(cameraButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("btLibTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("btCamTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);

        ImageButton addHole = (ImageButton)result.findViewById(AppUtils.getID("btAddHole", activityRef.get()));
        addHole.setOnClickListener(addHoleListener);
        AppUtils.setLayoutParams(addHole.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        circleButton = (ImageButton)result.findViewById(AppUtils.getID("btCircle", activityRef.get()));
        circleButton.setOnClickListener(circleListener);
        AppUtils.setLayoutParams(circleButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)result.findViewById(AppUtils.getID("slots1", activityRef.get())).getLayoutParams();
        params.setMarginStart(buttonSize / 2);
        params.setMarginEnd(buttonSize / 2);

        squareButton = (ImageButton)result.findViewById(AppUtils.getID("btSquare", activityRef.get()));
        squareButton.setOnClickListener(squareListener);
        AppUtils.setLayoutParams(squareButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        moveButton = (ImageButton)result.findViewById(AppUtils.getID("btMove", activityRef.get()));
        moveButton.setOnClickListener(moveListener);
        AppUtils.setLayoutParams(moveButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        AppUtils.setLayoutParams(result.findViewById(AppUtils.getID("slotp1", activityRef.get())).getLayoutParams(), MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, buttonSize, buttonSize / 2);


        eraseButton = (ImageButton)result.findViewById(AppUtils.getID("btErase", activityRef.get()));
        eraseButton.setOnClickListener(eraseListener);
        AppUtils.setLayoutParams(eraseButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        AppUtils.setLayoutParams(result.findViewById(AppUtils.getID("slotp2", activityRef.get())).getLayoutParams(), MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, buttonSize / 2);

        restoreButton = (ImageButton)result.findViewById(AppUtils.getID("btRestore", activityRef.get()));
        restoreButton.setOnClickListener(restoreListener);
        AppUtils.setLayoutParams(restoreButton.getLayoutParams(), buttonSize, buttonSize, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT, MATCH_PARENT);

        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("btAddHoleTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("btCircleTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("btSquareTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("btMoveTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("btEraseTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);
        AppUtils.setTextProperties((TextView)result.findViewById(AppUtils.getID("btRestoreTxt", activityRef.get())), AppSettings.fontLight, 26.0f * AppSettings.appScale);

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the interface cleared, the home button, uploadComplete and the save task's upload
        // step do nothing once detached.
        mainInterface = null;
    }

    @Override
    public void updateUISize() {
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void reloadPurchaseStatus() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Request 258 is the camera request made in
        // cameraListener, and clicking the button again runs the granted path.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            switch (requestCode) {
                case 258:
                    cameraButton.performClick();
                    break;
            }
    }

    @Override
    public void onStillImageProcessed(Bitmap outputBitmap, MyFaceInfo faceInfo) {
        // A null bitmap means loading failed, and the editor stays on the source panel.
        if(outputBitmap != null) {
            // holeMask and cutoutBackup start fully transparent, meaning no strokes are pending.
            holeMask = Bitmap.createBitmap(outputBitmap.getWidth(), outputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            cutoutBackup = Bitmap.createBitmap(outputBitmap.getWidth(), outputBitmap.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas maskCanvas = new Canvas(holeMask);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            maskCanvas = new Canvas(cutoutBackup);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            Paint studioPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
            studioPaint.setAntiAlias(true);
            // studioBitmap, cutoutBitmap and originalBitmap are separate ARGB bitmaps drawn from
            // the loaded image, so later edits to one leave the others as they are.
            studioBitmap = Bitmap.createBitmap(outputBitmap.getWidth(), outputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas studioCanvas = new Canvas(studioBitmap);
            studioCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            studioCanvas.drawBitmap(outputBitmap, 0, 0, studioPaint);

            cutoutBitmap = Bitmap.createBitmap(outputBitmap.getWidth(), outputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cutoutCanvas = new Canvas(cutoutBitmap);
            cutoutCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            cutoutCanvas.drawBitmap(outputBitmap, 0, 0, studioPaint);

            originalBitmap = Bitmap.createBitmap(outputBitmap.getWidth(), outputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas originalCanvas = new Canvas(originalBitmap);
            originalCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            originalCanvas.drawBitmap(outputBitmap, 0, 0, studioPaint);

            studioImage.setImageBitmap(studioBitmap);
            studioImage.reset();

            float zoomDimension, zoomViewport;

            // The zoom makes the shorter image side match the matching view side. A 2000x1000
            // image in a 1080x1500 area gets 1500/1000 = 1.5 and becomes 3000x1500, filling the
            // height; a 1000x2000 image gets 1080/1000 = 1.08.
            if (outputBitmap.getWidth() >= outputBitmap.getHeight())
            {
                zoomViewport = viewSize.y;
                zoomDimension = outputBitmap.getHeight();
            } else {
                zoomViewport = viewSize.x;
                zoomDimension = outputBitmap.getWidth();
            }

            studioImage.zoom(zoomViewport / zoomDimension);
            studioImage.centerImage();

            // Switch from the source picker to the editor, slide in the tools and swap Home for
            // Done and Back.
            panelSource.setVisibility(View.GONE);
            panelEditor.setVisibility(View.VISIBLE);

            handler.post(slideToolsBarInRunnable);
            handler.post(showDoneBackRunnable);
        }
    }

    /**
     * Called when a brush stroke ends. It copies the stroke from the overlay into the two
     * image-sized stroke buffers, then rebuilds the preview as the cutout minus holeMask.
     */
    @Override
    public void onTouchDrawUp(PointF point) {
        Paint paintPath = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintPath.setAntiAlias(true);

        // DST_OUT keeps the destination only where the source is transparent, so drawing a stroke
        // with it removes that stroke from a buffer; restore works this way.
        PorterDuffXfermode xferModeMask = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setAntiAlias(true);
        Paint paintLayer = new Paint(Paint.FILTER_BITMAP_FLAG);
        paintLayer.setAntiAlias(true);
        paintLayer.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        //map the brush stroke from view to image coordinates
        float[] matrixFloats = new float[9];
        studioImage.matrix.getValues(matrixFloats);
        // With scale s and translation t from the image matrix, view x = image x * s + t, so image
        // x = (view x - t) / s.
        float scaleControlX = matrixFloats[Matrix.MSCALE_X];
        float scaleControlY = matrixFloats[Matrix.MSCALE_Y];
        float offsetControlX = -1f * matrixFloats[Matrix.MTRANS_X];
        float offsetControlY = -1f * matrixFloats[Matrix.MTRANS_Y];

        Canvas maskCanvas = new Canvas(holeMask);
        Canvas cutoutCanvas = new Canvas(cutoutBackup);

        // The overlay bitmap is shrunk by 1/s and drawn at -t/s. With s = 2 and tx = -100, a 1080
        // px wide overlay becomes 540 px and lands at x = 50, which matches view x = 0 giving
        // image x = (0 + 100) / 2 = 50.
        Bitmap fixedProportionInvertMap = Bitmap.createScaledBitmap(drawView.bitmapInvert, (int)((float)drawView.bitmapInvert.getWidth()/scaleControlX), (int)((float)drawView.bitmapInvert.getHeight()/scaleControlY), true);
        // Erase (isPaint false) adds the stroke to both buffers with normal blending; restore
        // draws it with DST_OUT to take it out.
        if (!drawView.isPaint) {
            maskCanvas.drawBitmap(fixedProportionInvertMap, offsetControlX / scaleControlX, offsetControlY / scaleControlY,  paint);
            cutoutCanvas.drawBitmap(fixedProportionInvertMap, offsetControlX / scaleControlX, offsetControlY / scaleControlY,  paint);
        } else {
            maskCanvas.drawBitmap(fixedProportionInvertMap, offsetControlX / scaleControlX, offsetControlY / scaleControlY,  paintLayer);
            cutoutCanvas.drawBitmap(fixedProportionInvertMap, offsetControlX / scaleControlX, offsetControlY / scaleControlY,  paintLayer);
        }

        // Clearing first makes the preview an exact copy of the cutout rather than a blend with
        // the old preview, so restored areas come back fully before holeMask is punched out.
        Canvas studioCanvas = new Canvas(studioBitmap);
        studioCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        studioCanvas.drawBitmap(cutoutBitmap, 0, 0, paintPath);

        paintPath.setXfermode(xferModeMask);
        studioCanvas.drawBitmap(holeMask, 0, 0, paintPath);
        paintPath.setXfermode(null);

        // The overlay is emptied so the next stroke starts blank; this stroke now lives in the two
        // buffers.
        drawView.clear();
        drawView.invalidate();


        edited = true;
    }

    @Override
    public void uploadComplete(Scenario scenario, boolean hasPurchasesAvailable) {
        // The host is told only while attached; it shows an interstitial and then leaves this
        // fragment.
        if(mainInterface != null)
        {
            mainInterface.doShowInterstitial();
            mainInterface.onFragmentBack();
        }
    }

    /**
     * In brush mode, Done needs at least one stroke since the last save and warns otherwise. In
     * shape mode it always saves, since the placed shape is the hole. The final save also writes
     * the files and starts the upload.
     */
    public View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(editMode == 2 && !edited)
            {
                AppUtils.showOKAlert(activityRef.get(),getResources().getString(AppUtils.getIDString("STR_CREATE_NOHOLE_TITLE", activityRef.get())),AppSettings.screenWidth,getResources().getString(AppUtils.getIDString("STR_CREATE_NOHOLE", activityRef.get())), null);
            } else {
                facePath.setVisibility(View.GONE);
                squarePath.setVisibility(View.GONE);
                drawView.setVisibility(View.GONE);
                new SaveScenarioTask(activityRef.get(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holeCount);
            }
        }
    };

    public View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Back returns to the source panel: Home fades in, the tools slide out and the shown
            // bitmap is recycled.
            handler.post(showHomeRunnable);
            handler.post(slideToolsBarOutRunnable);
            panelSource.setVisibility(View.VISIBLE);
            panelEditor.setVisibility(View.GONE);
            if(studioBitmap != null && !studioBitmap.isRecycled())
            {
                studioBitmap.recycle();
            }
            // The holes cut so far belong to that image, so the next image starts from hole 1.
            maskBitmaps.clear();
            holeCount = 1;
        }
    };

    public View.OnClickListener addHoleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Saves without upload. In brush mode, a click with no stroke since the last save does
            // nothing.
            if(editMode == 1 || (editMode == 2 && edited))
            {
                new SaveScenarioTask(activityRef.get(), false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holeCount);
            }
        }
    };

    public View.OnClickListener moveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Move mode hides every overlay. GONE views get no touches, so gestures go to the
            // image view for panning and zooming.
            moveMode = true;

            facePath.setVisibility(View.GONE);
            squarePath.setVisibility(View.GONE);
            drawView.setVisibility(View.GONE);
            updateButtonStates();
        }
    };

    /**
     * Marks exactly one tool button as selected: Move when moveMode is set; otherwise Erase or
     * Restore by eraseMode in brush mode; otherwise Circle for toolType 1 and Square for any other
     * value.
     */
    public final void updateButtonStates()
    {
        restoreButton.setSelected(false);

        // reset all
        eraseButton.setSelected(false);
        moveButton.setSelected(false);
        squareButton.setSelected(false);
        circleButton.setSelected(false);

        if(moveMode)
        {
            moveButton.setSelected(true);
        }else{
            if(editMode == 2)
            {
                if(eraseMode == 1)
                {
                    eraseButton.setSelected(true);
                } else {
                    restoreButton.setSelected(true);
                }
            } else {
                if(toolType == 1)
                {
                    circleButton.setSelected(true);

                } else
                {
                    squareButton.setSelected(true);
                }
            }
        }
    }

    public View.OnClickListener eraseListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Erase switches to brush mode with isPaint false, so onTouchDrawUp adds strokes to
            // holeMask.
            moveMode = false;
            editMode = 2;
            eraseMode = 1;
            drawView.isPaint = false;
            facePath.setVisibility(View.GONE);
            squarePath.setVisibility(View.GONE);
            drawView.setVisibility(View.VISIBLE);
            updateButtonStates();
        }
    };

    public View.OnClickListener restoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            moveMode = false;
            editMode = 2;
            // With isPaint true, onTouchDrawUp draws strokes with DST_OUT, which removes them from
            // the pending buffers and brings the image back in the preview. Holes already
            // committed to cutoutBitmap are not restored.
            drawView.isPaint = true;
            eraseMode = 2;
            facePath.setVisibility(View.GONE);
            squarePath.setVisibility(View.GONE);
            drawView.setVisibility(View.VISIBLE);
            updateButtonStates();
        }
    };

    public View.OnClickListener squareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Painting the cutout over the preview fills back any pending strokes, and both stroke
            // buffers are then cleared, so switching to a shape drops uncommitted brush work.
            Canvas maskCanvas = new Canvas(studioBitmap);
            maskCanvas.drawBitmap(cutoutBitmap, 0,0,new Paint());
            maskCanvas = new Canvas(holeMask);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            maskCanvas = new Canvas(cutoutBackup);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            moveMode = false;
            editMode = 1;
            toolType = 2;
            drawView.setVisibility(View.GONE);
            updateButtonStates();
            showToolView(toolType);
            edited = false;
        }
    };

    public View.OnClickListener circleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same steps as the square tool, but toolType 1 shows the face shape.
            Canvas maskCanvas = new Canvas(studioBitmap);
            maskCanvas.drawBitmap(cutoutBitmap, 0,0,new Paint());
            maskCanvas = new Canvas(holeMask);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            maskCanvas = new Canvas(cutoutBackup);
            maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            moveMode = false;
            editMode = 1;
            toolType = 1;
            drawView.setVisibility(View.GONE);
            updateButtonStates();
            showToolView(toolType);
            edited = false;
        }
    };

    public View.OnClickListener libraryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Request code 2 sends the picked image to onActivityResult.
            AppUtils.goPickImageFromLibrary(activityRef.get(), 2, MyEditorFragment.this);
        }
    };

    public View.OnClickListener cameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both a first request and a previous denial ask with code 258, which
            // onRequestPermissionsResult answers. When the permission is disabled, an alert offers
            // the app settings screen, and its return also arrives as 258 in onActivityResult.
            PermissionUtil.checkPermission(activityRef.get(), Manifest.permission.CAMERA, new PermissionUtil.PermissionAskListener() {
                @Override
                public void onPermissionAsk() {
                    AppUtils.requestPermission((Activity) mainInterface, Manifest.permission.CAMERA, 258);
                }

                @Override
                public void onPermissionPreviouslyDenied() {
                    AppUtils.requestPermission((Activity) mainInterface, Manifest.permission.CAMERA, 258);
                }

                @Override
                public void onPermissionDisabled() {
                    String title = getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get()));
                    String message = getResources().getString(AppUtils.getIDString("STR_PRIVACYERROR_CAMERA", activityRef.get()));
                    String settings = getResources().getString(AppUtils.getIDString("STR_SETTINGS", activityRef.get()));
                    String cancel = getResources().getString(AppUtils.getIDString("STR_CANCEL", activityRef.get()));
                    AppUtils.showAlertCustomButtons(activityRef.get(), title, AppSettings.screenWidth, message, settings, cancel, (dialogInterface, i) -> AppUtils.openAppSettings((Activity) mainInterface, MyEditorFragment.this, 258), null);
                }

                @Override
                public void onPermissionGranted() {
                    // A new target file is made for each capture; onActivityResult reads its uri
                    // under request code 1.
                    cameraFile = AppUtils.getMyFileImage(activityRef.get(), false, null, null);
                    AppUtils.goPickImageFromCamera((Activity) mainInterface, cameraFile, 1, MyEditorFragment.this, AppSettings.screenWidth);
                }
            });
        }
    };

    /**
     * Commits the current hole on a worker thread and, for Done, writes the masks, original and
     * thumbnail and registers the scenario. It reads and writes the fragment's bitmaps and mode
     * fields directly, and the non-cancelable progress dialog covers the editor while it runs.
     */
    public final class SaveScenarioTask extends AsyncTask<Integer, Void, Boolean>
    {
        public final WeakReference<Context> contextRef;
        public boolean uploadAfter = false;
        public ProgressDialog progressDialog;
        public Scenario scenario;
        public Bitmap resultBitmap;
        public File scenarioDir;

        /**
         * Files go to a MyScenarios folder inside the app's private files directory, which is
         * created on first use.
         */
        public SaveScenarioTask(Context context, boolean uploadAfter)
        {
            this.uploadAfter = uploadAfter;
            this.contextRef = new WeakReference<>(context);
            scenarioDir = context.getFilesDir();
            scenarioDir = new File(scenarioDir, "MyScenarios");
            if (!scenarioDir.exists())
            {
                scenarioDir.mkdir();
            }
        }

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setMessage(getResources().getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO", contextRef.get())));
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Clearing edited as the save starts means the strokes being committed no longer count
            // toward the next Done or Add Hole check.
            edited = false;
        }

        /**
         * Crops a 290x200 thumbnail from cutoutBitmap around the last mask rect, with an 80 px
         * margin to the left and above. It uses the larger of the width and height scales, so the
         * crop covers the whole thumbnail.
         */
        public final Bitmap createThumbnail()
        {
            Bitmap result = Bitmap.createBitmap(290, 200, Bitmap.Config.ARGB_8888);

            Rect r = maskRects.get(maskRects.size()-1);
            int gapX = 80;
            int gapY = 80;

            float scale = (float)result.getWidth() / (float)studioBitmap.getWidth();
            int offsetX = r.left - gapX;

            // For a 1000x800 image, scale = 0.29, and 800 * 0.29 = 232 is at least 200, so the
            // scale stays; the source window is then 1000 by about 689.7 px.
            if (((float)studioBitmap.getHeight()*scale) < (float)result.getHeight()) {
                scale = (float) result.getHeight() / (float) studioBitmap.getHeight();
            }

            if (offsetX < 0) {
                offsetX = 0;
            }
            // The window is clamped to stay inside the image. With r.left 300, offsetX 220 would
            // end at 1220, so it becomes 0. With r.top 500, offsetY 420 becomes (int)(800 - 689.7)
            // = 110.
            if (offsetX+((float)result.getWidth()/scale) > (float)studioBitmap.getWidth()) {
                offsetX = (int) ((float)studioBitmap.getWidth() - (float)result.getWidth()/scale);
            }

            int offsetY = r.top - gapY;
            if (offsetY < 0) {
                offsetY = 0;
            }

            if (offsetY+((float)result.getHeight()/scale) > (float)studioBitmap.getHeight()) {
                offsetY = (int) ((float)studioBitmap.getHeight() - (float)result.getHeight()/scale);
            }

            Canvas thumbCanvas = new Canvas(result);
            Paint paintThumb = new Paint(Paint.FILTER_BITMAP_FLAG);
            paintThumb.setAntiAlias(true);

            // The source window at (offsetX, offsetY) is scaled into the whole thumbnail bitmap.
            thumbCanvas.drawBitmap(cutoutBitmap, new Rect(offsetX, offsetY, offsetX + (int)((float)result.getWidth()/scale), offsetY + (int)((float)result.getHeight()/scale)), new Rect(0, 0, result.getWidth(), result.getHeight()), paintThumb);

            return result;
        }

        /**
         * Runs on a worker thread and returns true when every step succeeds; any exception gives
         * false.
         */
        @Override
        public Boolean doInBackground(Integer... ints) {
            try {

                // Scale and translation of the image view, used below to move shapes from view
                // pixels into image pixels.
                float[] matFloats = new float[9];
                studioImage.matrix.getValues(matFloats);
                float scaleX = matFloats[Matrix.MSCALE_X];
                float scaleY = matFloats[Matrix.MSCALE_Y];
                float translateX = matFloats[Matrix.MTRANS_X];
                float translateY = matFloats[Matrix.MTRANS_Y];


                if (editMode == 1) {

                    if (toolType == 1) {
                        Matrix imageMatrix = facePath.getImageMatrix();
                        imageMatrix.getValues(matFloats);
                        // The shape view is zoomed by the ratio of its own scale to the image
                        // scale, and its matrix is then read again into matFloats; that later
                        // reading gives the shape scale used in the canvas shift below.
                        facePath.zoom(matFloats[Matrix.MSCALE_X]/scaleX, matFloats[Matrix.MSCALE_Y]/scaleY);
                        imageMatrix.getValues(matFloats);
                    } else {
                        Matrix imageMatrix = squarePath.getImageMatrix();
                        imageMatrix.getValues(matFloats);
                        squarePath.zoom(matFloats[Matrix.MSCALE_X]/scaleX, matFloats[Matrix.MSCALE_Y]/scaleY);
                        imageMatrix.getValues(matFloats);
                    }

                    resultBitmap = Bitmap.createBitmap(studioBitmap.getWidth(), studioBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas maskCanvas = new Canvas(resultBitmap);
                    // The mask starts white, and the shape view draws its shape onto it.
                    maskCanvas.drawColor(Color.WHITE);
                    // The canvas is shifted by minus the translation times the shape scale,
                    // divided by the image scale. With translateX -100, scaleX 2 and a shape scale
                    // of 0.5, it moves 25 px to the right.
                    maskCanvas.translate((-translateX *matFloats[Matrix.MSCALE_X])/scaleX, (-translateY *matFloats[Matrix.MSCALE_Y])/scaleY);
                    if (toolType == 1) {
                        facePath.draw(maskCanvas);
                    } else {
                        squarePath.draw(maskCanvas);
                    }

                    // The mask is added here; if a later step throws, the catch removes it again.
                    maskBitmaps.add(resultBitmap);

                    maskCanvas = new Canvas(studioBitmap);
                    maskCanvas.translate((-translateX *matFloats[Matrix.MSCALE_X])/scaleX, (-translateY *matFloats[Matrix.MSCALE_Y])/scaleY);
                    // isDrawOnlyHole is set just for this draw onto studioBitmap and is reset to
                    // false right after.
                    facePath.isDrawOnlyHole = true;
                    squarePath.isDrawOnlyHole = true;
                    if (toolType == 1) {
                        facePath.draw(maskCanvas);
                    } else {
                        squarePath.draw(maskCanvas);
                    }
                    facePath.isDrawOnlyHole = false;
                    squarePath.isDrawOnlyHole = false;

                    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                    paint.setAntiAlias(true);

                    Canvas cutoutCanvas = new Canvas(cutoutBitmap);
                    // studioBitmap, now carrying the shape's hole drawing, is drawn over
                    // cutoutBitmap with normal blending.
                    cutoutCanvas.drawBitmap(studioBitmap, 0, 0, paint);
                } else {
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

                    resultBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas maskCanvas = new Canvas(resultBitmap);
                    maskCanvas.drawColor(Color.WHITE);
                    // Brush mask: white minus holeMask with DST_OUT, so stroked areas turn
                    // transparent and the rest stays white.
                    maskCanvas.drawBitmap(holeMask, 0, 0, paint);

                    maskBitmaps.add(resultBitmap);

                    Paint paintPath = new Paint(Paint.FILTER_BITMAP_FLAG);
                    paintPath.setAntiAlias(true);

                    // As in onTouchDrawUp: the cutout less the strokes (DST_OUT), then copied whole
                    // (SRC) into the cutout, so the committed hole stays see-through.
                    Canvas studioCanvas = new Canvas(studioBitmap);
                    studioCanvas.drawBitmap(cutoutBitmap, 0, 0, paintPath);
                    paintPath.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    studioCanvas.drawBitmap(cutoutBackup, 0, 0, paintPath);

                    paintPath.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                    Canvas cutoutCanvas = new Canvas(cutoutBitmap);
                    cutoutCanvas.drawBitmap(studioBitmap, 0, 0, paintPath);
                }

                Canvas maskCanvas = new Canvas(holeMask);
                // MULTIPLY with a fully transparent color gives zero in every channel, which
                // leaves both stroke buffers empty for the next hole.
                maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);

                maskCanvas = new Canvas(cutoutBackup);
                maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);

                if (uploadAfter) {
                    //save stuff
                    for (int i = 0; i < maskBitmaps.size(); i++) {
                        Bitmap mask = maskBitmaps.get(i);
                        // Each mask's rect comes from ScenariosManager and is appended to
                        // maskRects, whose last entry createThumbnail uses.
                        Rect maskRect = ScenariosManager.getMaskRect(mask);
                        maskRects.add(maskRect);
                        // Mask i is saved as md5(sessionId + "_" + (i + 1)), so the first hole
                        // gets suffix 1; the original and the thumbnail use md5(sessionId) and
                        // md5(sessionId + "_thumb"). All are full-quality JPEGs.
                        File file = new File(scenarioDir, AppUtils.md5(sessionId + "_" + (i + 1)));
                        try (FileOutputStream stream = new FileOutputStream(file)) {
                            mask.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                        }
                    }

                    //original
                    File file = new File(scenarioDir, AppUtils.md5(sessionId));
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    }

                    //thumb
                    file = new File(scenarioDir, AppUtils.md5(sessionId + "_thumb"));
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        createThumbnail().compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    }

                    // Registers the scenario with holes = holeCount, then stores its rects under
                    // the same id.
                    scenario = new Scenario();
                    scenario.scenarioId = sessionId;
                    scenario.holes = holeCount;
                    scenario.dateCreate = System.currentTimeMillis();
                    ScenariosManager.createMyScenario(scenario);

                    ScenariosManager.addMyScenarioRects(scenario.scenarioId, maskRects);
                }
                return true;
            } catch (Exception e){
                e.printStackTrace();
                if (resultBitmap != null && !resultBitmap.isRecycled())
                {
                    maskBitmaps.remove(resultBitmap);
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
            }
            return false;
        }

        /**
         * Runs on the main thread after doInBackground; false means the commit or the file writing
         * threw.
         */
        @Override
        public void onPostExecute(Boolean result)
        {
            // Nothing is shown once the context is gone.
            if(contextRef.get() != null && result)//if activity is alive
            {
                if (!uploadAfter) {
                    // After Add Hole the image is re-fitted to fill the viewport for the next
                    // hole, here on the main thread, as it moves the view.
                    studioImage.centerFillViewPort();
                    facePath.reset();
                    squarePath.reset();
                    // The count moves up only after a successful Add Hole, so it numbers the hole
                    // now being cut.
                    holeCount++;
                    progressDialog.dismiss();
                    progressDialog = null;
                    studioImage.invalidate();
                    facePath.invalidate();
                    squarePath.invalidate();
                } else {
                    progressDialog.dismiss();
                    progressDialog = null;
                    if(mainInterface != null)
                    {
                        // This fragment is passed as the upload listener, and uploadComplete is
                        // called back when the host finishes.
                        mainInterface.doUpload(scenario, MyEditorFragment.this);
                        mainInterface.requestReload();
                    }
                }
            } else if(contextRef.get() != null)//processing failed, show the error
            {
                // On failure the dialog closes and an error alert appears; the editor state stays
                // as the task left it.
                progressDialog.dismiss();
                progressDialog = null;
                AppUtils.showOKAlert(activityRef.get(),getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())),AppSettings.screenWidth,getResources().getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO_ERROR", activityRef.get())), null);
            }
        }
    }

    /**
     * Places the top bar one bar height above its slot and animates y back to 0 over 300 ms.
     */
    public Runnable slideTopBarRunnable = new Runnable() {
        @Override
        public void run() {
            topBar.setY(-AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(topBar, "y", topBar.getY(), 0.0f, 300L, null, null);
        }
    };

    /**
     * Places the source bar one bar height below its slot and slides it up to 0 over 300 ms.
     */
    public Runnable slideSourceBarRunnable = new Runnable() {
        @Override
        public void run() {
            sourceBar.setY(AppSettings.barsHeight);
            AppUtils.playAnimatorFloat(sourceBar, "y", sourceBar.getY(), 0.0f,  300L, null, null);
        }
    };


    private Runnable slideSourceBarOutRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(sourceBar, "y", 0.0f, AppSettings.barsHeight,  300L, null, null);
        }
    };

    /**
     * Makes the tools bar visible one bar height below its slot and slides it up over 600 ms,
     * twice as long as the other bars.
     */
    public Runnable slideToolsBarInRunnable = new Runnable() {
        @Override
        public void run() {
            toolsBar.setY(AppSettings.barsHeight);
            toolsBar.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(toolsBar, "y", toolsBar.getY(), 0.0f, 600L, null, null);
        }
    };


    /**
     * Slides the tools bar down by one bar height; it stays VISIBLE.
     */
    public Runnable slideToolsBarOutRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(toolsBar, "y", 0.0f, AppSettings.barsHeight,  300L, null, null);
        }
    };

    /**
     * Fades Home in while Done and Back fade out. Each faded button is set GONE when its animation
     * ends, so it no longer takes taps.
     */
    public Runnable showHomeRunnable = new Runnable() {
        @Override
        public void run() {
            homeButton.setAlpha(0.0f);
            homeButton.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(homeButton, "alpha", 0.0f, 1.0f,  300L, null, null);
            AppUtils.playAnimatorFloat(doneButton, "alpha", 1.0f, 0.0f, 300L, null, new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    doneButton.setVisibility(View.GONE);
                }
            });
            AppUtils.playAnimatorFloat(backButton, "alpha", 1.0f, 0.0f,  300L, null, new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    backButton.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Reverse of showHomeRunnable: Done and Back fade in, while Home fades out and is then hidden.
     */
    public Runnable showDoneBackRunnable = new Runnable() {
        @Override
        public void run() {
            doneButton.setAlpha(0.0f);
            doneButton.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(doneButton, "alpha", 0.0f, 1.0f,  300L, null, null);
            backButton.setAlpha(0.0f);
            backButton.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(backButton, "alpha", 0.0f, 1.0f,  300L, null, null);
            AppUtils.playAnimatorFloat(homeButton, "alpha", 1.0f, 0.0f, 300L, null, new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    homeButton.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Resets both shapes, then shows the face shape for 1, the square for 2 and neither for any
     * other value, and stores the value in toolType.
     */
    public final void showToolView(int type) {
        squarePath.reset();
        facePath.reset();

        squarePath.setVisibility(View.GONE);
        facePath.setVisibility(View.GONE);

        if(type == 1) {
            facePath.setVisibility(View.VISIBLE);
        } else if(type == 2) {
            squarePath.setVisibility(View.VISIBLE);
        }

        toolType = type;
    }
}
