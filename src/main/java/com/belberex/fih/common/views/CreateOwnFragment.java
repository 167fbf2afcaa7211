/*
 * Shows the user's own scenarios in a grid whose first cell is a full-row create-new button, or an
 * empty-state panel when there are none. onCreateView sizes views by multiplying design values
 * with AppSettings.appScale and builds the adapter over the app's MyScenarios folder. It then
 * loads the list from ScenariosManager. reload refreshes that list and the panel visibility
 * through a Handler. The create buttons and taps on a thumbnail all go through MainInterface,
 * which is the attached MainActivity and is set to null on detach.
 */
package com.belberex.fih.common.views;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FragmentInterface;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.MainInterface;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.model.Scenario;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CreateOwnFragment extends Fragment implements FragmentInterface {

    /**
     * Same object as mainInterface, held weakly; mainInterface holds it strongly until onDetach.
     */
    public WeakReference<MainActivity> activityRef;
    public MainInterface mainInterface;

    /**
     * Bound to the looper of the thread that constructs the fragment; reload posts through it.
     */
    public Handler handler = new Handler();

    public RecycleAdapter adapter;
    /**
     * Read by the adapter; adapter positions are one higher than list indexes because position 0
     * is the create cell.
     */
    public ArrayList<Scenario> scenarios;

    public LinearLayout boughtPanel;
    public FrameLayout emptyPanel;

    /**
     * Grid columns: 3, or 5 when AppSettings.isTablet is set.
     */
    public int spanCount = 3;

    public CreateOwnFragment() {
        if (AppSettings.isTablet) {
            spanCount = 5;
        }
    }

    public static CreateOwnFragment newInstance() {
        return new CreateOwnFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity host is accepted; any other context throws, so activityRef is set
        // for the later lifecycle calls.
        if (context instanceof MainActivity) {
            activityRef = new WeakReference<>((MainActivity) context);
            mainInterface = activityRef.get();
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppUtils.getIDLayout("create_fragment", activityRef.get()), container, false);

        FrameLayout topBarMyOwn = (FrameLayout) view.findViewById(AppUtils.getID("topBarMyOwn",activityRef.get()));
        AppUtils.setLayoutParams(topBarMyOwn.getLayoutParams(),
                -1f, 172f * AppSettings.appScale,
                -1f,-1f,-1f,-1f);

        boughtPanel = (LinearLayout) view.findViewById(AppUtils.getID("panelBought",activityRef.get()));
        emptyPanel = (FrameLayout) view.findViewById(AppUtils.getID("panelEmpty",activityRef.get()));

        ImageView emptyIco = (ImageView) view.findViewById(AppUtils.getID("iconCreateEmpty",activityRef.get()));
        AppUtils.setLayoutParams(emptyIco.getLayoutParams(),
                540f * AppSettings.appScale, 540f * AppSettings.appScale,
                -1f,-1f,-1f,-1f);

        View emptyPan = view.findViewById(AppUtils.getID("panelEmp",activityRef.get()));
        AppUtils.setLayoutParams(emptyPan.getLayoutParams(),
                -1f, 1100f * AppSettings.appScale,
                -1f,-1f,-1f,-1f);

        TextView letsStart = (TextView) view.findViewById(AppUtils.getID("letsStart",activityRef.get()));
        AppUtils.setTextProperties(letsStart,AppSettings.fontBold,80f * AppSettings.appScale);

        TextView title = (TextView) view.findViewById(AppUtils.getID("title",activityRef.get()));
        AppUtils.setTextProperties(title,AppSettings.fontLight,68f * AppSettings.appScale);

        ImageButton newCreation = (ImageButton) view.findViewById(AppUtils.getID("btNewScenario",activityRef.get()));
        // Both new-scenario buttons do the same thing; the null check makes clicks after onDetach
        // do nothing.
        newCreation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goCreateScenario();
                }
            }
        });

        Button btNewEmpty = (Button) view.findViewById(AppUtils.getID("btNewEmpty",activityRef.get()));
        btNewEmpty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goCreateScenario();
                }
            }
        });
        AppUtils.setLayoutParams(btNewEmpty.getLayoutParams(),700f*AppSettings.appScale,138f*AppSettings.appScale,-1f,-1f,-1f,-1f);
        AppUtils.setTextProperties(btNewEmpty,AppSettings.fontLight,55f*AppSettings.appScale);

        MyRecyclerView recycler = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerView",activityRef.get()));
        // Files are read from MyScenarios under the app's internal files directory; the adapter
        // names them by MD5 of the scenario id.
        File storeDirectory = activityRef.get().getFilesDir();
        File directory = new File(storeDirectory,"MyScenarios");
        adapter = new RecycleAdapter(activityRef.get(),directory);

        recycler.setAdapter(adapter);
        GridLayoutManager glm = new GridLayoutManager(activityRef.get(),spanCount);
        // Position 0 takes all spanCount columns so the create cell fills a row; each scenario
        // takes one column.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0)
                    return spanCount;
                else
                    return 1;
            }
        });
        recycler.setLayoutManager(glm);

        scenarios = ScenariosManager.getMyScenarios();
        // The empty panel shows when the user has no scenarios, otherwise the list panel.
        if (scenarios.size() == 0) {
            emptyPanel.setVisibility(View.VISIBLE);
            boughtPanel.setVisibility(View.GONE);
        } else {
            emptyPanel.setVisibility(View.GONE);
            boughtPanel.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Set to null so click handlers that check it stop forwarding after detach.
        this.mainInterface = null;
    }

    @Override
    public void updateUISize() {}

    @Override
    public void reloadPurchaseStatus() {

    }

    @Override
    public void reload() {

        // Posting runs the refresh on the handler's looper thread, whichever thread calls reload.
        handler.post(new Runnable() {
            @Override
            public void run() {
                scenarios = ScenariosManager.getMyScenarios();
                if (scenarios.size() > 0) {
                    boughtPanel.setVisibility(View.VISIBLE);
                    emptyPanel.setVisibility(View.GONE);
                } else {
                    boughtPanel.setVisibility(View.GONE);
                    emptyPanel.setVisibility(View.VISIBLE);
                }
                // A full refresh, because the list object itself was replaced.
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so this fragment never consumes the back press.
        return false;
    }

    public class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context context;
        public File directory;

        public RecycleAdapter(Context context,File directory) {
            this.context = context;
            this.directory = directory;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the create cell, only at position 0; every other position is type 1, a
            // scenario.
            return position == 0 ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // One extra slot for the create cell: two scenarios give a count of 3.
            return scenarios.size() + 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (viewType == 0) {
                View itemView = inflater.inflate(AppUtils.getIDLayout("cell_createnew_element",context), parent, false);
                return new CreateNewHolder(itemView);
            } else {
                View itemView = inflater.inflate(AppUtils.getIDLayout("scenario_grid_element",context), parent, false);
                return new ViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            if (getItemViewType(position) == 0) {
                CreateNewHolder myHolder = (CreateNewHolder) holder;
                // The create cell is sized to the full screen width.
                AppUtils.setLayoutParams(myHolder.itemView.getLayoutParams(),
                        AppSettings.screenWidth, -1f, -1f, -1f, -1f, -1f);

                AppUtils.setLayoutParams(myHolder.button.getLayoutParams(), 700f * AppSettings.appScale, 138f * AppSettings.appScale,-1f,-1f,-1f,-1f);
                AppUtils.setTextProperties(myHolder.button, AppSettings.fontLight, 55f * AppSettings.appScale);

            } else {
                // Index shifted by one: adapter position 3 shows scenarios.get(2).
                Scenario scenario = scenarios.get(position-1);

                ViewHolder myHolder = (ViewHolder) holder;
                // Stored for the image click handler, which reads it later.
                myHolder.position = myHolder.getAdapterPosition();

                Point imageSize = new Point();
                // Example: screenWidth 1080 with 3 columns gives 360; with a 300x400 reference
                // size the height is 360*400/300 = 480, multiplied first so integer division
                // truncates only once.
                imageSize.x = AppSettings.screenWidth / spanCount;
                imageSize.y = imageSize.x * AppSettings.previewRefSize.y / AppSettings.previewRefSize.x;

                AppUtils.setLayoutParams(myHolder.image.getLayoutParams(),
                        imageSize.x, imageSize.y,
                        -1f, -1f, -1f, -1f);

                // The progress bar is always hidden in this grid.
                myHolder.progressBar.setVisibility(View.GONE);
                myHolder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                // Prefer the thumbnail, fall back to the full image
                File imageFile = new File(directory,AppUtils.md5(scenario.scenarioId+"_thumb"));
                // Thumbnail files are named by MD5 of the id plus "_thumb", full images by MD5 of
                // the id alone.
                if (!imageFile.exists()) {
                    imageFile = new File(directory,AppUtils.md5(scenario.scenarioId));
                }

                // Glide loads asynchronously into the recycled ImageView.
                Glide.with(context).load(imageFile).into(myHolder.image);

            }
        }

        public class CreateNewHolder extends RecyclerView.ViewHolder {

            public View itemView;
            public Button button;

            public CreateNewHolder(View itemView) {
                super(itemView);

                // This field shadows the holder's own itemView and holds the inner "theView"
                // child, which onBindViewHolder resizes.
                this.itemView = itemView.findViewById(AppUtils.getID("theView",context));
                button = (Button) itemView.findViewById(AppUtils.getID("bt",context));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same action as the two create buttons in the fragment layout.
                        mainInterface.goCreateScenario();
                    }
                });
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public ProgressBar progressBar;
            public String id;
            /**
             * Filled in onBindViewHolder from getAdapterPosition, so each recycled holder points
             * at its current row.
             */
            public int position;

            public ViewHolder(View itemView) {
                super(itemView);

                this.progressBar = (ProgressBar) itemView.findViewById(AppUtils.getID("loading",context));
                this.image = (ImageView) itemView.findViewById(AppUtils.getID("preview",context));

                this.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Only scenario cells react; position-1 maps back to the list index, and
                        // the scenario id goes to goEditScenario with true.
                        if (adapter.getItemViewType(position) == 1) {
                            Scenario scenario = scenarios.get(position-1);
                            if (mainInterface != null) {
                                mainInterface.goEditScenario(true, scenario.scenarioId, null);
                            }
                        }
                    }
                });
            }
        }
    }

}
