/*
 * Shows a grid of scenarios loaded from the server page by page, plus a second grid for search,
 * shuffle, filter and favourite results that replaces the first while the filtering flag is true.
 * Requests go out through WSManager with this fragment as listener, and replies are handled in
 * ServerEvent, which parses the JSON, appends or replaces list items and posts every view change
 * through the shared handler. Reaching the bottom of either grid appends a LOADING cell, bumps the
 * page and requests more; a failed or empty reply undoes this through endFailedLoad. The chips in
 * the filter header and updateFilters keep filterParams and the visible grid in step, and
 * activityRef, set in onAttach, is read by almost every view lookup.
 */
package com.belberex.fih.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FragmentInterface;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.MainInterface;
import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.core.SupportHelpers;
import com.belberex.fih.common.core.WSManager;
import com.belberex.fih.common.core.WSTask;
import com.belberex.fih.common.helpers.FilterViewHolder;
import com.belberex.fih.common.model.Scenario;
import com.belberex.fih.common.model.ScenarioBrowse;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyRecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScenariosFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface {
    /**
     * Grid column count: 3 on phones, 5 when AppSettings flags a tablet or Kindle. It also sizes
     * each page, because rows is set to columnCount * 10.
     */
    public int columnCount = 3;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the many
     * activityRef.get() calls made while building views find the activity.
     */
    public WeakReference<MainActivity> activityRef;

    /**
     * Shared handler that UI work from listeners and server replies is posted to, so these changes
     * run in order on the looper of the thread that built the fragment.
     */
    public Handler handler = new Handler();

    public MyRecyclerView scenariosRecycler;
    public MyRecyclerView filteredRecycler;
    public ScenariosAdapter scenariosAdapter;
    public ScenariosAdapter filteredAdapter;
    public GridLayoutManager gridLayout;
    public GridLayoutManager filteredGridLayout;
    /**
     * Parameters for the unfiltered grid. After onCreate only its page changes: onBottomReached
     * raises it and endFailedLoad lowers it.
     */
    public ScenarioBrowse browseParams;
    /**
     * Parameters for the filtered grid. Search and shuffle replace it, updateFilters adopts
     * whatever it is given, and chip clicks edit it in place. The values cat 0, holes 100, skin
     * 200, gender 300 and random 0 are what updateFilters treats as no filter.
     */
    public ScenarioBrowse filterParams;
    public FilterViewHolder filterHolder;
    public ProgressBar progressBar;
    /**
     * Items of the main grid: Scenario objects, plus a trailing "LOADING" string while the next
     * page is being fetched.
     */
    public ArrayList<Object> scenarios = new ArrayList<>();
    /**
     * Items of the filtered grid: filterHolder at index 0 once results arrive, then Scenario
     * objects, plus an optional trailing "LOADING" string.
     */
    public ArrayList<Object> filteredScenarios = new ArrayList<>();

    public FrameLayout searchBar;
    public EditText searchText;
    public View invisibleView;
    public RelativeLayout noMatchPanel;
    /**
     * Copied from the has_more field of the last main-grid reply. It starts false, so no paging
     * happens until a reply reports more pages.
     */
    public boolean hasMore = false;
    public boolean filteredHasMore = false;
    /**
     * Chooses which list, adapter and parameters are used by ServerEvent, onBottomReached,
     * endFailedLoad, getNextScenarios and item clicks. Search, shuffle and non-default filters set
     * it to true; only updateFilters with all-default values sets it back to false.
     */
    public boolean filtering = false;

    /**
     * The host activity used as navigation target. It is null after onDetach, which is why each
     * click handler checks it first.
     */
    public MainInterface mListener;

    public ScenariosFragment() {
        // This runs at construction, so the AppSettings device flags must already be set when
        // newInstance is called.
        if (AppSettings.isTablet || AppSettings.isKindle) columnCount = 5;
    }

    public static ScenariosFragment newInstance() {
        return new ScenariosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both parameter sets start at page 1 with the no-filter values, so the first browse
        // returns the unfiltered list. Pages hold whole rows: 3 columns give 30 items and 5
        // columns give 50.
        browseParams = new ScenarioBrowse();
        browseParams.holes = 100;
        browseParams.safe = 1;
        browseParams.cat = 0;
        browseParams.page = 1;
        browseParams.rows = columnCount * 10;
        browseParams.mobile = 1;

        filterParams = new ScenarioBrowse();
        filterParams.holes = 100;
        filterParams.safe = 1;
        filterParams.cat = 0;
        filterParams.page = 1;
        filterParams.rows = columnCount * 10;
        filterParams.mobile = 1;
        filterParams.random = 0;

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(AppUtils.getIDLayout("scenarios_fragment", activityRef.get()), container, false);

        AppUtils.setLayoutParams(((FrameLayout) v.findViewById(AppUtils.getID("topBar", activityRef.get()))).getLayoutParams(), ViewGroup.LayoutParams.MATCH_PARENT, AppSettings.appScale * 172f, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, -1, -1);

        progressBar = (ProgressBar) v.findViewById(AppUtils.getID("progress", activityRef.get()));

        // The filter header is inflated once with no parent and kept. It is passed to the filtered
        // adapter and inserted as item 0 of filteredScenarios by ServerEvent and by the favourites
        // path.
        View rootView = inflater.inflate(AppUtils.getIDLayout("cell_filters", activityRef.get()), null, false);
        filterHolder = new FilterViewHolder(rootView, activityRef.get());
        filterHolder.setFilterClick(filterClickListener);

        scenariosRecycler = (MyRecyclerView) v.findViewById(AppUtils.getID("recyclerView", activityRef.get()));
        scenariosRecycler.setOnBottomReachedListener(this);
        // The main adapter gets null where the filtered one gets filterHolder.
        scenariosAdapter = new ScenariosAdapter(activityRef.get(), scenarios, columnCount, AppSettings.screenWidth, null);
        scenariosAdapter.setItemClickListener(scenarioClickListener);
        scenariosRecycler.setAdapter(scenariosAdapter);
        gridLayout = new GridLayoutManager(activityRef.get(), columnCount);
        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The trailing LOADING cell fills a whole row while a page loads. For example,
                // with 3 columns, 30 scenarios and LOADING at position 30, that position spans 3
                // and every other spans 1.
                if (scenariosAdapter.isLoading() && (position == scenarios.size() - 1)) return columnCount;
                return 1;
            }
        });
        scenariosRecycler.setLayoutManager(gridLayout);

        filteredRecycler = (MyRecyclerView) v.findViewById(AppUtils.getID("recyclerViewFiltered", activityRef.get()));
        filteredRecycler.setOnBottomReachedListener(this);
        filteredAdapter = new ScenariosAdapter(activityRef.get(), filteredScenarios, columnCount, AppSettings.screenWidth, filterHolder);
        filteredAdapter.setItemClickListener(scenarioClickListener);
        filteredRecycler.setAdapter(filteredAdapter);
        filteredGridLayout = new GridLayoutManager(activityRef.get(), columnCount);
        filteredGridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 of the filtered list is the filterHolder header, added by
                // ServerEvent and by the favourites list. It always spans the full row.
                if (position == 0) return columnCount;
                if (filteredAdapter.isLoading() && (position == filteredScenarios.size() - 1)) return columnCount;
                return 1;
            }
        });
        filteredRecycler.setLayoutManager(filteredGridLayout);

        // Toolbar buttons are square, 80% of the bar height on each side; a barsHeight of 150
        // gives 120.
        int bsize =(int)(AppSettings.barsHeight*0.8);
        v.findViewById(AppUtils.getID("btGallery", activityRef.get())).setOnClickListener(galleryListener);
        v.findViewById(AppUtils.getID("btFilter", activityRef.get())).setOnClickListener(filterListener);
        v.findViewById(AppUtils.getID("btShuffle", activityRef.get())).setOnClickListener(shuffleListener);
        v.findViewById(AppUtils.getID("btSearch", activityRef.get())).setOnClickListener(searchListener);
        AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("btGallery", activityRef.get())).getLayoutParams(), bsize, bsize,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("btFilter", activityRef.get())).getLayoutParams(), bsize, bsize,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("btShuffle", activityRef.get())).getLayoutParams(), bsize, bsize,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("btSearch", activityRef.get())).getLayoutParams(), bsize, bsize,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        searchBar = (FrameLayout) v.findViewById(AppUtils.getID("barSearch", activityRef.get()));
        searchText = (EditText) v.findViewById(AppUtils.getID("txtSearch", activityRef.get()));
        // Tapping the right-hand drawable clears the search text
        searchText.setOnTouchListener((View view, MotionEvent event) -> {
            // Index 2 is the right drawable in the left, top, right, bottom order that
            // getCompoundDrawables uses.
            final int DRAWABLE_RIGHT = 2;
            if (event.getAction() == MotionEvent.ACTION_UP && (searchText.getCompoundDrawables()[DRAWABLE_RIGHT] != null)) {
                if (searchText.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                    // A tap counts when its raw x lies past the field width minus the drawable
                    // width. Returning true consumes it; every other touch returns false and
                    // editing proceeds normally.
                    if (event.getRawX() > (searchText.getWidth() - searchText.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {
                        searchText.setText("");
                        return true;
                    }
                }
            }
            return false;
        });
        searchText.setOnEditorActionListener(editorActionListener);
        AppUtils.setTextProperties(searchText, AppSettings.fontLight, AppSettings.appScale * 60f);
        invisibleView = v.findViewById(AppUtils.getID("invisibleView", activityRef.get()));
        // This view is visible only while the search bar is shown. It catches taps outside the bar
        // and hides the bar.
        invisibleView.setOnClickListener((View view) -> {
            handler.post(hideBarRunnable);
        });

        // Shown when a reply leaves a grid empty, or holding only the header. It offers the create
        // screen instead.
        noMatchPanel = (RelativeLayout) v.findViewById(AppUtils.getID("panelNoMatch", activityRef.get()));
        Button createYourOwn = (Button) v.findViewById(AppUtils.getID("btCreate", activityRef.get()));
        AppUtils.setTextProperties((TextView) v.findViewById(AppUtils.getID("txtNoMatch", activityRef.get())), AppSettings.fontLight, AppSettings.appScale * 55f);
        AppUtils.setLayoutParams(((ImageView) v.findViewById(AppUtils.getID("sad", activityRef.get()))).getLayoutParams(), AppSettings.screenWidth / 3, AppSettings.screenWidth / 3, -1, -1, -1, -1);
        AppUtils.setLayoutParams(createYourOwn.getLayoutParams(), 700f * AppSettings.appScale, 138f * AppSettings.appScale, -1, -1, -1, -1);
        AppUtils.setTextProperties(createYourOwn, AppSettings.fontLight, AppSettings.appScale * 55f);
        createYourOwn.setOnClickListener((View view) -> {
            if (mListener != null) mListener.goCreateYourOwn();
        });


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a MainActivity is accepted as host, because it serves both as the MainInterface
        // listener and as the context for lookups; any other context throws.
        if (context instanceof MainActivity) {
            activityRef = new WeakReference<>((MainActivity) context);
            mListener = activityRef.get();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only mListener is cleared here; activityRef is left as it is.
        mListener = null;
    }

    public TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            // Accepts either a hardware Enter key event or the IME Done action. An empty query
            // does nothing.
            if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                if (!searchText.getText().toString().equals("")) {
                    // Hiding the bar and keyboard is queued before the search block, so it runs
                    // first.
                    handler.post(hideBarRunnable);
                    AppUtils.hideKeyboard(activityRef.get(), searchText.getWindowToken());
                    handler.post(() -> {
                        // A search starts from a fresh parameter set with every filter at its
                        // no-filter value and only search set. Its page size is 51 rather than
                        // columnCount * 10.
                        filterParams = new ScenarioBrowse();
                        filterParams.holes = 100;
                        filterParams.cat = 0;
                        filterParams.skin.clear();
                        filterParams.skin.add(200);
                        filterParams.gender.clear();
                        filterParams.gender.add(300);
                        filterParams.safe = 1;
                        filterParams.page = 1;
                        filterParams.rows = 51;
                        filterParams.mobile = 1;
                        filterParams.random = 0;
                        filterParams.search = searchText.getText().toString();
                        filtering = true;
                        // The filtered grid scrolls back to the top before its old items are
                        // cleared.
                        filteredGridLayout.smoothScrollToPosition(filteredRecycler, null, 0);
                        filteredScenarios.clear();
                        filterHolder.buttons.get(0).setVisibility(View.INVISIBLE);
                        filterHolder.buttons.get(1).setVisibility(View.GONE);
                        filterHolder.buttons.get(2).setVisibility(View.GONE);
                        filterHolder.buttons.get(3).setVisibility(View.GONE);
                        Button b = filterHolder.buttons.get(0);
                        b.setText(filterParams.search);
                        b.setVisibility(View.VISIBLE);
                        // Tag -99 marks the search chip. filterClickListener has no branch for it,
                        // so tapping it passes all-default values to updateFilters, which returns
                        // to the main grid.
                        b.setTag(-99);
                        filterHolder.setRows(1);
                        WSManager.doBrowseScenarios(ScenariosFragment.this, filterParams);
                        noMatchPanel.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        scenariosRecycler.setVisibility(View.GONE);
                        filteredRecycler.setVisibility(View.VISIBLE);
                        filteredAdapter.notifyDataSetChanged();
                    });
                }
                // handled is false on every path, so the event is never reported as consumed.
                handled = false;
            }
            return handled;
        }
    };

    public View.OnClickListener galleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) mListener.goMyCreations();
        }
    };

    public View.OnClickListener filterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The filter screen receives the current filterParams.
            if (mListener != null) mListener.goFilter(filterParams);
        }
    };

    public View.OnClickListener shuffleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shuffle builds the same default set but with random = 1, so updateFilters keeps
            // filtering until the random chip (tag -100) sets random back to 0.
            filterParams = new ScenarioBrowse();
            filterParams.holes = 100;
            filterParams.cat = 0;
            filterParams.skin.clear();
            filterParams.skin.add(200);
            filterParams.gender.clear();
            filterParams.gender.add(300);
            filterParams.safe = 1;
            filterParams.page = 1;
            filterParams.rows = 51;
            filterParams.mobile = 1;
            filterParams.random = 1;
            filtering = true;
            filteredGridLayout.smoothScrollToPosition(filteredRecycler, null, 0);
            filteredScenarios.clear();
            filterHolder.buttons.get(0).setVisibility(View.INVISIBLE);
            filterHolder.buttons.get(1).setVisibility(View.GONE);
            filterHolder.buttons.get(2).setVisibility(View.GONE);
            filterHolder.buttons.get(3).setVisibility(View.GONE);
            Button b = filterHolder.buttons.get(0);
            b.setText(getResources().getString(AppUtils.getIDString("STR_RANDOM", activityRef.get())));
            b.setVisibility(View.VISIBLE);
            b.setTag(-100);
            filterHolder.setRows(1);
            // This request is sent with no parameter set. ServerEvent parses WS_GET_RANDOM replies
            // on the same path as browse replies.
            WSManager.doGetRandomScenarios(ScenariosFragment.this);
            handler.post(() -> {
                noMatchPanel.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                scenariosRecycler.setVisibility(View.GONE);
                filteredRecycler.setVisibility(View.VISIBLE);
                filteredAdapter.notifyDataSetChanged();
            });
        }
    };

    public View.OnClickListener searchListener = (View v) -> {
        handler.post(ScenariosFragment.this.showBarRunnable);
    };

    public View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A chip's tag names the filter it clears: 0 category, 100 holes, 200 skin, 300
            // gender, -100 random. Each branch resets that field to its no-filter value and reruns
            // updateFilters; clearing the last active filter this way makes every field default
            // and shows the main grid. A tag with no branch changes nothing before the call.
            int tag = (Integer) v.getTag();
            if (tag == 0) filterParams.cat = 0;
            else if (tag == 100) filterParams.holes = 100;
            else if (tag == 200) {
                filterParams.skin.clear();
                filterParams.skin.add(200);
            } else if (tag == 300) {
                filterParams.gender.clear();
                filterParams.gender.add(300);
            } else if (tag == -100) {
                filterParams.random = 0;
            }
            updateFilters(filterParams);
        }
    };

    public View.OnClickListener scenarioClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is read as an index into whichever list filtering selects, so in the
            // filtered grid it counts the header at index 0. Cells without a tag are ignored.
            if (v.getTag() != null) {
                int pos = (Integer) v.getTag();
                Scenario sc;
                if (filtering) sc = (Scenario) filteredScenarios.get(pos);
                else sc = (Scenario) scenarios.get(pos);
                // The scenarios after the clicked one are passed to the editor along with its id.
                ArrayList<Scenario> scens = getNextScenarios(sc.scenarioId);
                if (mListener != null) mListener.goEditScenario(false, sc.scenarioId, scens);
            }
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests the first page of the main grid; ServerEvent fills scenarios from the reply.
        WSManager.doBrowseScenarios(this, browseParams);
    }

    @Override
    public void reload() {

    }

    @Override
    public void reloadPurchaseStatus() {
        // Only the main adapter is rebound, and only while the fragment is added.
        if (isAdded() && scenariosAdapter != null)
            scenariosAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBottomReached(RecyclerView recyclerView) {
        if (!filtering) {
            // Paging needs has_more from the last reply and an adapter that is not already
            // loading. setLoading(true) blocks further bottom hits until ServerEvent or
            // endFailedLoad clears it.
            if (hasMore && !scenariosAdapter.isLoading()) {
                handler.post(() -> {
                    scenariosAdapter.setLoading(true);
                    // The "LOADING" string is the placeholder cell, which ServerEvent and
                    // endFailedLoad remove.
                    scenarios.add("LOADING");
                    // The page is raised before the request is sent, so page 2 follows page 1.
                    // endFailedLoad lowers it again if no page arrives.
                    browseParams.page++;
                    scenariosAdapter.notifyDataSetChanged();
                    WSManager.doBrowseScenarios(ScenariosFragment.this, browseParams);
                });
            }
        } else {
            if (filteredHasMore && !filteredAdapter.isLoading()) {
                handler.post(() -> {
                    filteredAdapter.setLoading(true);
                    filteredScenarios.add("LOADING");
                    filterParams.page++;
                    filteredAdapter.notifyDataSetChanged();
                    // Same steps for the filtered grid, using filterParams and filteredHasMore.
                    WSManager.doBrowseScenarios(ScenariosFragment.this, filterParams);
                });
            }
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // Replies are dropped with no UI change once the activity is gone or finishing.
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            if (entry.getResponseCode() != 200) {
                // Code 408 shows the retry message and every other non-200 code shows the generic
                // error; both then end the load as failed.
                if (entry.getResponseCode() == 408) {
                    String errorMessage = getString(AppUtils.getIDString("STR_NETWORK_ERROR_RETRY_MESSAGE", activityRef.get()));
                    handler.post(() -> AppUtils.showOKAlert(activityRef.get(), errorMessage, AppSettings.screenWidth, null, null));
                } else {
                    String errorMessage = getString(AppUtils.getIDString("STR_ERROR", activityRef.get()));
                    handler.post(() -> AppUtils.showOKAlert(activityRef.get(), errorMessage, AppSettings.screenWidth, null, null));
                }
                handler.post(this::endFailedLoad);
            } else {
                // These two literal replies are not JSON. They only end the load as failed, and
                // the lists are otherwise left unchanged.
                if (entry.getResponse().equals("TIMEOUT") || entry.getResponse().equals("NORESULTS")) {
                    handler.post(this::endFailedLoad);
                } else {
                    // Only browse and random replies are parsed here.
                    if (entry.getMethod() == WSManager.WS_BROWSE_SCENARIOS || entry.getMethod() == WSManager.WS_GET_RANDOM) {
                        JsonParser parser = new JsonParser();
                        // The reply must contain err.code, plus data.has_more and data.scenarios
                        // when code is 0, because each is read with no presence check.
                        JsonObject jsonObject = parser.parse(entry.getResponse()).getAsJsonObject();
                        JsonObject error = jsonObject.getAsJsonObject("err");
                        int errorCode = error.getAsJsonPrimitive("code").getAsInt();
                        // Only a reply whose err.code is 0 is parsed. Any other code is dropped
                        // with no message, and the load ends as failed.
                        if (errorCode != 0) {
                            handler.post(this::endFailedLoad);
                        } else {
                            JsonObject data = jsonObject.get("data").getAsJsonObject();
                            // has_more goes to whichever grid filtering selects when the reply
                            // arrives; 1 means more pages, and any other value stops paging.
                            if (!filtering)
                                hasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;
                            else
                                filteredHasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;
                            JsonArray jsonArray = data.getAsJsonArray("scenarios");
                            ArrayList<Scenario> nextScen = new ArrayList<Scenario>();
                            // Parsing runs before the post; only list edits and view changes go
                            // through the handler.
                            SupportHelpers.parseScenariosJson(activityRef.get(), nextScen, jsonArray);
                            handler.post(() -> {
                                progressBar.setVisibility(View.GONE);
                                if (filtering) {
                                    // A next-page reply replaces the trailing LOADING cell with
                                    // the new items, while a first-page reply rebuilds the list as
                                    // header plus results. For example, header, 51 results and
                                    // LOADING, followed by 51 more results, gives header plus 102.
                                    if (filteredAdapter.isLoading()) {
                                        if ((filteredScenarios.size() - 1) >= 0) {
                                            if (filteredScenarios.get(filteredScenarios.size() - 1) instanceof String && filteredScenarios.get(filteredScenarios.size() - 1).equals("LOADING"))
                                                filteredScenarios.remove(filteredScenarios.size() - 1);
                                        }
                                        filteredScenarios.addAll(nextScen);
                                        filteredAdapter.setLoading(false);
                                    } else {
                                        filteredScenarios.clear();
                                        filteredScenarios.add(filterHolder);
                                        filteredScenarios.addAll(nextScen);
                                    }
                                    // A size of 1 means only the header is left, so there are no
                                    // results.
                                    if (filteredScenarios.size() == 1) noMatchPanel.setVisibility(View.VISIBLE);
                                } else {
                                    if (scenariosAdapter.isLoading()) {
                                        // For the main grid, the last item is taken to be the
                                        // LOADING cell and is replaced by the new page.
                                        scenarios.remove(scenarios.size() - 1);
                                        scenarios.addAll(nextScen);
                                        scenariosAdapter.setLoading(false);
                                    } else {
                                        scenarios.clear();
                                        scenarios.addAll(nextScen);
                                    }
                                    if (scenarios.size() == 0) noMatchPanel.setVisibility(View.VISIBLE);
                                }
                                // The grid that matches filtering is shown and rebound, and the
                                // other is hidden.
                                if (filtering) {
                                    scenariosRecycler.setVisibility(View.GONE);
                                    filteredRecycler.setVisibility(View.VISIBLE);
                                    filteredAdapter.notifyDataSetChanged();
                                } else {
                                    scenariosRecycler.setVisibility(View.VISIBLE);
                                    filteredRecycler.setVisibility(View.GONE);
                                    scenariosAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }
    }


    /**
     * A reply that brings no page hides the progress bar. If it answered a next-page request, the
     * LOADING cell goes and the page number goes back, so the next scroll asks for that page again.
     */
    public void endFailedLoad() {
        progressBar.setVisibility(View.GONE);
        // Adapter, list and parameters are chosen by filtering at the time this runs. A failed
        // first page leaves the list and page number as they are.
        ScenariosAdapter adapter = filtering ? filteredAdapter : scenariosAdapter;
        ArrayList<Object> items = filtering ? filteredScenarios : scenarios;
        if (adapter.isLoading()) {
            if (items.size() > 0 && "LOADING".equals(items.get(items.size() - 1))) items.remove(items.size() - 1);
            (filtering ? filterParams : browseParams).page--;
            adapter.setLoading(false);
            adapter.notifyDataSetChanged();
        }
    }

    public ArrayList<Scenario> getNextScenarios(String currentScenId) {
        // The scenarios after the given one in the list on screen (cells that are no Scenario are skipped).
        ArrayList<Scenario> next = new ArrayList<>();
        boolean found = false;
        // Example: with [header, A, B, C] and B's id the result is [C]. An id that is not in the
        // list, or the last item's id, gives an empty list.
        for (Object o : filtering ? filteredScenarios : scenarios) {
            if (!(o instanceof Scenario)) continue;
            if (found) next.add((Scenario) o);
            else found = ((Scenario) o).scenarioId.equals(currentScenId);
        }
        return next;
    }

    public void updateFilters(ScenarioBrowse params) {
        // skin and gender must each hold at least one value, because the check below reads element
        // 0 of each.
        filterParams = params;
        noMatchPanel.setVisibility(View.GONE);
        // When all five fields hold their no-filter values, filtered mode ends and the main grid,
        // whose items are kept, is shown. search is not checked, so a search set with otherwise
        // default fields also lands here.
        if (filterParams.cat == 0 && filterParams.holes == 100 && filterParams.skin.get(0) == 200 && filterParams.gender.get(0) == 300 && filterParams.random == 0) {
            filtering = false;
            filteredScenarios.clear();
            handler.post(() -> {
                scenariosRecycler.setVisibility(View.VISIBLE);
                filteredRecycler.setVisibility(View.GONE);
                scenariosAdapter.notifyDataSetChanged();
            });
        } else {
            // Any active filter clears a search query and restarts at page 1.
            filterParams.search = "";
            filterParams.page = 1;
            filtering = true;
            filteredScenarios.clear();
            // Chips are packed from slot 0 in the order category, holes, skin, gender. Each is
            // labelled from the matching AppSettings label map, keyed by the field value, and
            // tagged with the field it clears. For example, with category and gender set, slot 0
            // is category, slot 1 is gender, and slots 2 and 3 stay invisible.
            filterHolder.buttons.get(0).setVisibility(View.INVISIBLE);
            filterHolder.buttons.get(1).setVisibility(View.INVISIBLE);
            filterHolder.buttons.get(2).setVisibility(View.INVISIBLE);
            filterHolder.buttons.get(3).setVisibility(View.INVISIBLE);
            int index = 0;
            if (filterParams.cat != 0) {
                Button b = filterHolder.buttons.get(index);
                b.setText(AppSettings.catsLabels.get(filterParams.cat));
                b.setVisibility(View.VISIBLE);
                b.setTag(0);
                index++;
            }
            if (filterParams.holes != 100) {
                Button b = filterHolder.buttons.get(index);
                b.setText(AppSettings.holesLabels.get(filterParams.holes));
                b.setVisibility(View.VISIBLE);
                b.setTag(100);
                index++;
            }
            if (filterParams.skin.size() > 0 && filterParams.skin.get(0) != 200) {
                Button b = filterHolder.buttons.get(index);
                b.setText(AppSettings.skinLabels.get(filterParams.skin.get(0).intValue()));
                b.setVisibility(View.VISIBLE);
                b.setTag(200);
                index++;
            }
            if (filterParams.gender.size() > 0 && filterParams.gender.get(0) != 300) {
                Button b = filterHolder.buttons.get(index);
                b.setText(AppSettings.genderLabels.get(filterParams.gender.get(0).intValue()));
                b.setVisibility(View.VISIBLE);
                b.setTag(300);
                index++;
            }
            // Three or four chips need a second row; one or two fit in one row.
            if (index > 2) filterHolder.setRows(2);
            else filterHolder.setRows(1);
            // Category 99 lists ScenariosManager.getMyFavourites after the header, with no server
            // request.
            if (filterParams.cat == 99) {
                handler.post(() -> {
                    filteredScenarios.clear();
                    filteredScenarios.add(filterHolder);
                    filteredScenarios.addAll(ScenariosManager.getMyFavourites());
                    filtering = true;
                    scenariosRecycler.setVisibility(View.GONE);
                    filteredRecycler.setVisibility(View.VISIBLE);
                    if (filteredScenarios.size() == 1) noMatchPanel.setVisibility(View.VISIBLE);
                    else noMatchPanel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    filteredAdapter.notifyDataSetChanged();
                });
            } else {
                // Other filters show the empty filtered grid with the progress bar; ServerEvent
                // fills it when the reply comes. The request is sent at once, while the view
                // changes are posted.
                handler.post(() -> {
                    scenariosRecycler.setVisibility(View.GONE);
                    filteredRecycler.setVisibility(View.VISIBLE);
                    filteredGridLayout.smoothScrollToPosition(filteredRecycler, null, 0);
                    noMatchPanel.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    filteredAdapter.notifyDataSetChanged();
                });
                WSManager.doBrowseScenarios(this, filterParams);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void updateUISize() {
        // The main grid gets the content height minus two bar heights; for example, 1800 - 2 * 150
        // = 1500. The filtered grid is not resized here.
        AppUtils.setLayoutParams(scenariosRecycler.getLayoutParams(), ViewGroup.LayoutParams.MATCH_PARENT, AppSettings.contentHeight - AppSettings.barsHeight * 2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, -1, -1);
    }

    public Runnable showBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The bar starts one bar height above its place and slides to y 0 over 300 ms. The
            // search field gets focus and the keyboard, and the tap catcher is shown.
            searchBar.setY(-AppSettings.barsHeight);
            searchBar.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(searchBar, "y", searchBar.getY(), 0, 300, null, null);
            searchText.requestFocus();
            invisibleView.setVisibility(View.VISIBLE);
            AppUtils.showKeyboard(activityRef.get());
        }
    };

    public Runnable hideBarRunnable = new Runnable() {
        @Override
        public void run() {
            // The bar slides from 0 to one bar height above and becomes GONE only when the
            // animation ends, so it stays visible while it moves; the keyboard and tap catcher go
            // at once.
            searchBar.setY(0);
            AppUtils.playAnimatorFloat(searchBar, "y", 0, -AppSettings.barsHeight, 300, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    searchBar.setVisibility(View.GONE);
                }
            });
            AppUtils.hideKeyboard(activityRef.get(), searchText.getWindowToken());
            invisibleView.setVisibility(View.GONE);
        }
    };
}
