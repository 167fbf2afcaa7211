/*
 * Shows the user's saved creations as a grid inside a panel that slides in from the left, lets the
 * user toggle items into a selection keyed by creation id, and acts on that selection.
 * onCreateView builds the grid and the buttons, and onActivityCreated posts the slide-in. Tapping
 * outside the panel, the empty-state button or a fling on the grid posts the slide-out, and the
 * host activity is told to go back when that animation ends. The shared selection map drives the
 * adapter's check marks and whether the delete and share buttons are enabled. Delete removes files
 * and records at once, while save and share copy one selected image in a background task.
 */
package com.belberex.fih.common.views;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.common.io.Files;
import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FragmentInterface;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.MainInterface;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.model.Creation;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;
import com.belberex.utils.PermissionUtil;

import app.ui.listeners.CreationsPermissionListener;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CreationsFragment extends Fragment implements FragmentInterface {
    /**
     * Weak, so the fragment does not keep the activity alive. It is set in onAttach, which must
     * run before onCreateView because every resource lookup there reads it.
     */
    public WeakReference<MainActivity> activityRef;
    public Handler handler = new Handler();
    /**
     * The same activity as activityRef, held as the callback interface. It is cleared in onDetach,
     * so a slide-out that finishes after detach does not call back.
     */
    public MainInterface activityInterface;
    /**
     * Backing list for the adapter. It is replaced as a whole by ScenariosManager.getMyCreations()
     * in onCreateView and after a delete, and the adapter always reads the current field.
     */
    public ArrayList<Creation> creations = new ArrayList<>();
    /**
     * Selection keyed by Creation.id. The adapter's check icons, updateButtonStates, delete and
     * SaveCreationTask all use this same map object.
     */
    public HashMap<Integer, Creation> selectedCreations = new HashMap<>();
    public RecycleAdapter adapter;
    /**
     * Grid columns, raised to 5 on tablets by the constructor. Cells are sized by dividing the
     * screen width by this value, e.g. a 1080 px screen with 3 columns gives 360 px cells.
     */
    public int columnCount = 3;
    public LinearLayout contentLayout;
    public FrameLayout mainLayout;
    public ImageButton deleteButton;
    public ImageButton shareButton;
    public GestureDetectorCompat gestureDetector;

    /**
     * Wraps the fragment so it can be handed to CreationsPermissionListener when Save checks for
     * storage permission.
     */
    public static class CreationsPermissions {
        public final CreationsFragment fragment;

        public CreationsPermissions(CreationsFragment fragment) {
            this.fragment = fragment;
        }
    }

    public static MainActivity getParentActivity(CreationsFragment fragment) {
        return fragment.activityRef.get();
    }

    public static WeakReference<MainActivity> getContextReference(CreationsFragment fragment) {
        return fragment.activityRef;
    }

    /**
     * Returns the live map, not a copy, so callers see and change the current selection.
     */
    public static HashMap<Integer, Creation> getCreationToSave(CreationsFragment fragment) {
        return fragment.selectedCreations;
    }

    public static CreationsFragment newInstance() {
        return new CreationsFragment();
    }

    /**
     * The column count is fixed here, before onCreateView builds the GridLayoutManager from it.
     */
    public CreationsFragment() {
        if(AppSettings.isTablet) {
            columnCount = 5;
        }
    }

    /**
     * Posting to the handler runs the slide-out on a later main-thread pass, outside the touch or
     * gesture callback that asked for it.
     */
    public void forceHideClose(){
        handler.post(hidePanelRunnable);
    }

    @Override
    public void reloadPurchaseStatus() {
    }

    @Override
    public void updateUISize() {
    }

    /**
     * Returns false, which leaves back handling to the activity.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Slide-in. The panel is first placed off screen to the left by its own width (screenWidth
     * minus barsHeight, the same width onCreateView gives it), then animated to x = 0 over 300 ms.
     * The dimming background is applied only once the panel has arrived.
     */
    public Runnable showPanelRunnable = new Runnable() {
        @Override
        public void run() {
            contentLayout.setX(-(AppSettings.screenWidth - AppSettings.barsHeight));
            AppUtils.playAnimatorFloat(contentLayout, "x", contentLayout.getX(), 0, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    mainLayout.setBackgroundColor(ContextCompat.getColor(activityRef.get(), AppUtils.getIDColor("BLACK_ALPHA", activityRef.get())));
                }
            });
        }
    };

    /**
     * Slide-out, the reverse 300 ms animation. The host's onFragmentBack runs only after the
     * animation ends, and it is skipped if the fragment was detached in the meantime.
     */
    public Runnable hidePanelRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playAnimatorFloat(contentLayout, "x", 0, -(AppSettings.screenWidth - AppSettings.barsHeight), 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if(activityInterface!=null) {
                        activityInterface.onFragmentBack();
                    }
                }
            });
        }
    };

    @Override
    public void reload() {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Posted rather than run directly, so the slide-in starts after the view from onCreateView
        // is in place.
        handler.post(showPanelRunnable);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other context fails right here with a
        // RuntimeException.
        if (context instanceof MainActivity) {
            this.activityRef = new WeakReference<>((MainActivity) context);
            this.activityInterface = this.activityRef.get();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every layout, id and colour is looked up by name through AppUtils with the activity, so
        // this depends on onAttach having set activityRef.
        View view = inflater.inflate(AppUtils.getIDLayout("creations_fragment", activityRef.get()), container, false);
        // Giving the root a click listener makes it clickable, so taps on it do not reach views
        // behind the fragment.
        view.setOnClickListener(AppSettings.emptyClick);

        View panelEmpty = view.findViewById(AppUtils.getID("panelEmpty", activityRef.get()));
        mainLayout = (FrameLayout)view.findViewById(AppUtils.getID("main", activityRef.get()));
        // Tapping the dimmed area around the panel closes it.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(hidePanelRunnable);
            }
        });
        contentLayout = (LinearLayout)view.findViewById(AppUtils.getID("content", activityRef.get()));

        // Both action buttons start disabled and half transparent. After that, updateButtonStates
        // keeps them in step with the selection.
        deleteButton = (ImageButton)view.findViewById(AppUtils.getID("btDelete", activityRef.get()));
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(onDeleteClick);
        deleteButton.setAlpha(0.5f);
        shareButton = (ImageButton)view.findViewById(AppUtils.getID("btShare", activityRef.get()));
        shareButton.setEnabled(false);
        shareButton.setOnClickListener(onShareClick);
        shareButton.setAlpha(0.5f);
        RecyclerView mainRecyclerView = view.findViewById(AppUtils.getID("recyclerView", activityRef.get()));
        mainRecyclerView.setLayoutManager(new GridLayoutManager(activityRef.get(), columnCount));
        adapter = new RecycleAdapter(activityRef.get());
        mainRecyclerView.setAdapter(adapter);

        // Only onFling acts: any fling on the grid closes the panel. Every callback returns false,
        // so the detector does not consume the events.
        gestureDetector = new GestureDetectorCompat(activityRef.get(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                forceHideClose();
                return false;
            }
        });

        // Touches go to the detector, but returning false lets the RecyclerView still scroll and
        // lets items still receive taps.
        mainRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // The panel width is screen width minus one bar height, matching the offset the slide
        // animations use. The bar is one barsHeight tall, and the grid fills contentHeight minus
        // that bar.
        AppUtils.setLayoutParams(contentLayout.getLayoutParams(), AppSettings.screenWidth - AppSettings.barsHeight, -1, -1, -1, -1, -1);
        AppUtils.setLayoutParams(view.findViewById(AppUtils.getID("bar", activityRef.get())).getLayoutParams(), -1, AppSettings.barsHeight, -1, -1, -1, -1);
        AppUtils.setLayoutParams(mainRecyclerView.getLayoutParams(), -1, AppSettings.contentHeight-AppSettings.barsHeight, -1, -1, -1, -1);

        Button buttonEmpty = (Button)view.findViewById(AppUtils.getID("btNewEmpty", activityRef.get()));
        buttonEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(hidePanelRunnable);
            }
        });
        // The empty-state button and text are scaled by appScale, e.g. appScale 0.5 gives a 350 x
        // 69 button and a 27.5 text size.
        AppUtils.setLayoutParams(buttonEmpty.getLayoutParams(), 700 * AppSettings.appScale, 138 * AppSettings.appScale, -1, -1, -1, -1);
        AppUtils.setTextProperties(buttonEmpty, AppSettings.fontLight, 55*AppSettings.appScale);

        TextView txtEmpty = (TextView)view.findViewById(AppUtils.getID("txtEmpty", activityRef.get()));
        AppUtils.setTextProperties(txtEmpty, AppSettings.fontBold, 65*AppSettings.appScale);

        // Loaded once each time the view is created; the list is otherwise replaced only after a
        // delete.
        creations = ScenariosManager.getMyCreations();
        // With no creations the empty panel shows instead of the grid.
        panelEmpty.setVisibility(creations.size() == 0 ? View.VISIBLE : View.GONE);

        return view;
    }

    /**
     * Starts a save only when the first requested permission was granted and the request code is
     * 259. The selection is read at this moment, not when Save was tapped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
            if(requestCode == 259) {
                // shareAfterSave is false, so the task asks getMyFileImage with true and ends in a
                // done alert.
                new SaveCreationTask(activityRef.get(), selectedCreations, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 259) {
            if(AppUtils.checkIsPermissionGranted(activityRef.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new SaveCreationTask(activityRef.get(), selectedCreations, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, the slide-out's end skips onFragmentBack.
        activityInterface = null;
    }

    /**
     * Copies one selected creation image into a new file from getMyFileImage on a pool thread,
     * then either opens the share chooser or shows a done alert; any failure ends in an error
     * alert. The context and the selection are held weakly.
     */
    public static class SaveCreationTask extends AsyncTask<Void, Void, Boolean> {
        public WeakReference<HashMap<Integer, Creation>> creationsRef;
        public boolean shareAfterSave = false;
        public AlertDialog progressDialog;
        public MyFile savedFile;
        public final WeakReference<Context> contextRef;

        /**
         * Callers pass the fragment's live selection map, so the task copies whatever the map
         * holds when doInBackground runs.
         */
        public SaveCreationTask(Context context, HashMap<Integer, Creation> selectedCreations, boolean shareAfterSave) {
            super();
            this.contextRef = new WeakReference<>(context);
            this.creationsRef = new WeakReference<>(selectedCreations);
            this.shareAfterSave = shareAfterSave;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                // Share asks getMyFileImage with false and save asks with true. A null result ends
                // the task as failed before any copy.
                if (shareAfterSave) {
                    savedFile = AppUtils.getMyFileImage(contextRef.get(), false, null, null);
                } else {
                    savedFile = AppUtils.getMyFileImage(contextRef.get(), true, null, null);
                }
                if (savedFile == null) return false;
                // Only the last selected creation is copied
                File sourceFile = null;
                // With an empty selection, sourceFile stays null and Files.copy throws. The catch
                // block then turns that into a false result, which shows the error alert.
                for (Creation creation: creationsRef.get().values()) {
                    // HashMap iteration is not insertion order, so with several entries the copied
                    // one is whichever comes last. The share button is enabled only when exactly
                    // one item is selected.
                    sourceFile = new File(creation.path);
                }
                // Any exception from here on, including one raised when the context or the
                // selection map has been collected, is caught below and reported as false.
                Files.copy(sourceFile, savedFile.file);
                // The new file is announced twice: directly through MediaScannerConnection with an
                // empty completion callback, and again by broadcast through notifyMediaScanner.
                MediaScannerConnection.scanFile(contextRef.get(), new String[]{savedFile.file.getAbsolutePath()}, null, (path, uri) -> {
                });
                notifyMediaScanner(contextRef.get(), savedFile.file);
                return true;
            } catch (Exception e) {
                // Every failure becomes false and the cause is not kept; onPostExecute then shows
                // the error alert.
                return false;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is built and shown only while the context is alive. It cannot be
            // cancelled, so the user waits for the copy to finish.
            if (contextRef.get() != null) {
                progressDialog = new SpotsDialog.Builder()
                        .setContext(contextRef.get())
                        .setCancelable(false)
                        .setMessage(contextRef.get().getResources().getString(AppUtils.getIDString("STR_IMAGE_SAVING", contextRef.get())))
                        .build();
                progressDialog.show();
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressDialog.dismiss();
            progressDialog = null;
            // On success, share builds an ACTION_SEND for the copied file's uri as image/jpeg
            // inside a chooser, and save shows a done alert. On failure the error alert appears.
            // Nothing is shown once the context is gone.
            if (contextRef.get() != null && success) {
                if (shareAfterSave) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setDataAndType(savedFile.fileUri, "image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, savedFile.fileUri);
                    contextRef.get().startActivity(Intent.createChooser(shareIntent, contextRef.get().getResources().getString(AppUtils.getIDString("STR_SHARE", contextRef.get()))));
                } else {
                    AppUtils.showOKAlert(contextRef.get(), "", AppSettings.screenWidth, contextRef.get().getResources().getString(AppUtils.getIDString("STR_DONE", contextRef.get())), null);
                }
            } else if(contextRef.get()!=null) {
                AppUtils.showOKAlert(contextRef.get(), contextRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR", contextRef.get())), AppSettings.screenWidth, contextRef.get().getResources().getString(AppUtils.getIDString("STR_MSG_SCENARIORECORD_ERROR", contextRef.get())), null);
            }
        }
    }

    /**
     * Thin wrapper that sends the scan broadcast for the file.
     */
    public static void notifyMediaScanner(Context context, File file) {
        sendMediaScanBroadcast(context, file);
    }

    public static void sendMediaScanBroadcast(Context context, File file) {
        Uri fileUri = Uri.fromFile(file);
        // The file uri is given both to the constructor and to setData; both set the same data.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
        intent.setData(fileUri);
        context.sendBroadcast(intent);
    }

    /**
     * Asks for confirmation, then deletes each selected creation's file and its ScenariosManager
     * record. It then clears the selection, reloads the list and refreshes the buttons and the
     * grid.
     */
    public View.OnClickListener onDeleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(activityRef.get())
                    .setMessage(getResources().getString(AppUtils.getIDString("STR_DELETE_CONFIRM", activityRef.get())))
                    .setPositiveButton(getResources().getString(AppUtils.getIDString("STR_YES", activityRef.get())), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            for (Creation creation: selectedCreations.values()) {
                                File fileToDelete = new File(creation.path);
                                fileToDelete.delete();
                                ScenariosManager.delCreation(creation);
                            }
                            selectedCreations.clear();
                            // The list is reloaded from the manager rather than pruned locally, so
                            // adapter positions match the new list.
                            creations = ScenariosManager.getMyCreations();
                            updateButtonStates();
                            adapter.notifyDataSetChanged();
                        }
                    })
                    .setNegativeButton(getResources().getString(AppUtils.getIDString("STR_NO", activityRef.get())), new DialogInterface.OnClickListener() {
                        // No just closes the dialog and keeps the selection.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    };

    /**
     * Offers two choices. Item 0 (Save) goes through the write-storage permission check; item 1
     * (Share) starts the task at once with no permission check.
     */
    public View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String shareStr = getResources().getString(AppUtils.getIDString("STR_SHARE", activityRef.get()));
            final CharSequence[] items = {getResources().getString(AppUtils.getIDString("STR_SAVE", activityRef.get())), shareStr};
            AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
            builder.setItems(items, (dialog, pos) -> {
                if (pos == 0) {
                    // From here PermissionUtil and the listener drive the flow. The fragment's own
                    // save starts in onRequestPermissionsResult or onActivityResult for code 259.
                    PermissionUtil.checkPermission(activityRef.get(), Manifest.permission.WRITE_EXTERNAL_STORAGE, new CreationsPermissionListener(new CreationsPermissions(CreationsFragment.this)));
                } else {
                    new SaveCreationTask(activityRef.get(), selectedCreations, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            builder.show();
        }
    };

    /**
     * Resets both buttons to disabled, then re-enables: delete for any selection, share only for
     * exactly one. For example, two selected items enable delete alone, and an empty selection
     * leaves both dimmed at 0.5.
     */
    public final void updateButtonStates() {
        shareButton.setEnabled(false);
        shareButton.setAlpha(0.5f);
        deleteButton.setEnabled(false);
        deleteButton.setAlpha(0.5f);
        if (selectedCreations.size() > 0) {
            deleteButton.setEnabled(true);
            deleteButton.setAlpha(1f);
            if (selectedCreations.size() == 1) {
                shareButton.setEnabled(true);
                shareButton.setAlpha(1f);
            }
        }
    }

    /**
     * Declared as an inner class, so it reads the fragment's current creations and
     * selectedCreations fields directly.
     */
    public class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;

        public RecycleAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View elementView = LayoutInflater.from(context).inflate(AppUtils.getIDLayout("creation_grid_element", context), parent, false);
            return new ViewHolder(elementView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderGeneric, int position) {
            Creation element = creations.get(position);

            ViewHolder holder = (ViewHolder)holderGeneric;
            // Stores the adapter position so the click handler set up in the constructor can find
            // this element. It is refreshed on every bind.
            holder.position = holder.getAdapterPosition();

            // Width is screenWidth / columnCount and height keeps previewRefSize's aspect. For
            // example, 1080 px and 3 columns give 360 wide, a 9:16 reference gives 640 tall, and
            // the check icon is a quarter of the width, 90 px.
            int squareSize =  AppSettings.screenWidth/columnCount;
            android.graphics.Point thumbSize = new android.graphics.Point();
            thumbSize.x = AppSettings.screenWidth/columnCount;
            thumbSize.y = (thumbSize.x * AppSettings.previewRefSize.y)/AppSettings.previewRefSize.x;

            AppUtils.setLayoutParams(holder.image.getLayoutParams(), thumbSize.x, thumbSize.y, -1, -1, -1, -1);
            AppUtils.setLayoutParams(holder.checkIcon.getLayoutParams(), (int)(squareSize*0.25), (int)(squareSize*0.25), -1, -1, -1, -1);

            Glide.with(context)
                    .load(Uri.parse("file://" + element.path))
                    .into(holder.image);

            // The check icon shows whether this element's id is in the selection.
            if (selectedCreations.containsKey(element.id)) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return creations.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public ImageView checkIcon;
            public String id;
            public int position;

            public ViewHolder(View view) {
                super(view);

                image = view.findViewById(AppUtils.getID("preview", context));
                // A tap toggles the creation's id in the selection, refreshes the buttons, then
                // rebinds every cell so the check icons update.
                image.setOnClickListener(v -> {
                    Creation creation = creations.get(position);
                    if (selectedCreations.containsKey(creation.id)) {
                        selectedCreations.remove(creation.id);
                    } else {
                        selectedCreations.put(creation.id, creation);
                    }
                    updateButtonStates();
                    adapter.notifyDataSetChanged();
                });

                checkIcon = view.findViewById(AppUtils.getID("check", context));
            }
        }
    }
}
