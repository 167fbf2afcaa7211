/*
 * Feeds a RecyclerView grid whose list mixes the string "LOADING", FilterViewHolder objects and
 * scenarios. getItemViewType maps these to types 0, 4 and 1, and onCreateViewHolder makes a
 * matching holder for each type. onBindViewHolder fills only scenario cells: it sizes them to the
 * preview size computed in the constructor and loads their thumbnail with Glide. Each cell carries
 * its position as a tag for the shared click listener set through setItemClickListener.
 */
package com.belberex.fih.common.views;

import android.content.Context;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.helpers.FilterViewHolder;
import com.belberex.fih.common.helpers.LoadingViewHolder;
import com.belberex.fih.common.helpers.ScenarioViewHolder;
import com.belberex.fih.common.model.Scenario;
import com.belberex.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScenariosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public ArrayList<Object> items;
    public int gridWidth;
    public Size previewSize;
    /**
     * Only stored by setLoading and read by isLoading; whether a loading cell appears depends on
     * the list holding a "LOADING" entry.
     */
    public boolean loading = false;
    public WeakReference<Context> contextRef;
    public FilterViewHolder filterHolder;

    public View.OnClickListener itemClickListener;


    public ScenariosAdapter(Context context, ArrayList<Object> objects, int nColumns, int gridWidth, FilterViewHolder filter) {
        this.contextRef = new WeakReference<>(context);
        this.items = objects;
        this.gridWidth = gridWidth;
        this.filterHolder = filter;
        //calculate preview size
        int previewWidth = gridWidth/nColumns;
        // Width is an equal share of the grid, and height keeps the reference aspect ratio by
        // multiplying before dividing in integers. For example, gridWidth 900, 3 columns and a
        // reference of x 3, y 4 give 300 by 400. An nColumns of zero throws ArithmeticException.
        int previewHeight = previewWidth * AppSettings.previewRefSize.y / AppSettings.previewRefSize.x;
        this.previewSize = new Size(previewWidth, previewHeight);
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any other entry falls through to type 1 and is then cast to Scenario in
        // onBindViewHolder, so items may hold only the "LOADING" string, FilterViewHolder objects
        // or Scenario objects.
        if(items.get(position) instanceof String && items.get(position).equals("LOADING")) {
            return 0;
        } else if(items.get(position) instanceof FilterViewHolder) {
            return 4;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position)==0) {
            return;
        } else if(getItemViewType(position)==4) {
            //filterHolder will run the code
            return;
        }
        Scenario holderItem = (Scenario)items.get(position);
        ScenarioViewHolder scenarioHolder = (ScenarioViewHolder)holder;
        // The tag is set again on every bind because holders are recycled, so the listener always
        // reads the current position of the tapped cell.
        scenarioHolder.all.setTag(position);
        scenarioHolder.all.setOnClickListener(itemClickListener);
        AppUtils.setLayoutParams(scenarioHolder.image.getLayoutParams(), previewSize.getWidth(), previewSize.getHeight(), -1, -1, -1, -1);
        AppUtils.setLayoutParams(scenarioHolder.all.getLayoutParams(), previewSize.getWidth(), previewSize.getHeight(), -1, -1, -1, -1);

        // The plain-HTTP thumbnail address joins the scenario's server, a fixed host suffix, a
        // fixed thumbnail directory, its folder and its filename, then ".jpg".
        String imgUrl = String.format("http://%s%s%s%s%s.jpg", holderItem.server, ".photoapp.example/", "scenarios-gen-tn/", holderItem.folder, holderItem.filename);

        Glide
                .with(contextRef.get())
                .load(imgUrl)
                .into(scenarioHolder.image);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(contextRef.get());
        // The loading cell stretches to the whole grid width, while type 4 always returns the one
        // filterHolder given to the constructor instead of inflating a new view.
        if (viewType == 0) {
            View scenarioView = mLayoutInflater.inflate(AppUtils.getIDLayout("cell_loading_element", contextRef.get()), parent, false);
            LoadingViewHolder loadingViewHolder = new LoadingViewHolder(scenarioView, contextRef);
            AppUtils.setLayoutParams(loadingViewHolder.all.getLayoutParams(), gridWidth, -1, -1, -1, -1, -1);
            return loadingViewHolder;
        } else if(viewType == 4) {
            //filter, return only the holder, it already have the code implemented
            return filterHolder;
        } else {
            View scenarioView = mLayoutInflater.inflate(AppUtils.getIDLayout("scenario_grid_element", contextRef.get()), parent, false);
            return new ScenarioViewHolder(scenarioView, contextRef);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }
}
