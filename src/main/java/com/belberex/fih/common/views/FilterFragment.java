/*
 * Shows a full-screen filter panel with four single-choice button groups (category, holes, skin,
 * gender) and writes the chosen values into a ScenarioBrowse. Each button's tag holds the value it
 * stands for, and each group's list starts with its "all" button. onCreateView builds the groups
 * and preselects the buttons matching the current ScenarioBrowse, and the click listeners keep one
 * selection per group. updateApplyButton compares the selections with the ScenarioBrowse to decide
 * whether the bottom button reads back or apply. The apply listener copies the selections in,
 * tells the activity and closes, while posted runnables slide the top and bottom bars in and out.
 */
package com.belberex.fih.common.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FragmentInterface;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.MainInterface;
import com.belberex.fih.common.model.ScenarioBrowse;
import com.belberex.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FilterFragment extends Fragment implements FragmentInterface{

    /**
     * Set in onAttach and cleared in onDetach, so the apply listener checks it for null before
     * using it.
     */
    public MainInterface activityInterface;
    public WeakReference<MainActivity> activityRef;

    /**
     * The filter being edited; the apply listener writes selections into this same object before
     * passing it to the activity.
     */
    public ScenarioBrowse scenarioBrowse;

    /**
     * Bar animations go through this handler so they run after the lifecycle callback that posts
     * them has returned.
     */
    public Handler handler = new Handler();

    public FrameLayout topBar, bottomBar;
    public Button applyButton;
    /**
     * In each of the four lists, index 0 is the "all" button (tag 0, 100, 200 or 300); the click
     * listeners rely on that when they call get(0).performClick().
     */
    public ArrayList<Button> catButtons = new ArrayList<Button>();
    public ArrayList<Button> holeButtons = new ArrayList<Button>();
    public ArrayList<Button> skinButtons = new ArrayList<Button>();
    public ArrayList<Button> genderButtons = new ArrayList<Button>();

    /**
     * Starts true, so pressing the bottom button before any selection changes only goes back
     * without calling onUpdateFilter.
     */
    public boolean filterUnchanged = true;

    /**
     * A null argument is replaced by a new ScenarioBrowse, so the rest of the fragment can read
     * its fields without a null check.
     */
    public static FilterFragment newInstance(ScenarioBrowse scenarioBrowse) {

        FilterFragment fragment = new FilterFragment();
        fragment.scenarioBrowse = scenarioBrowse;
        if (fragment.scenarioBrowse == null){
            fragment.scenarioBrowse = new ScenarioBrowse();
        }
        // Kept in the arguments too, so a fragment the system recreates still has it.
        Bundle args = new Bundle();
        args.putSerializable("scenarioBrowse", fragment.scenarioBrowse);
        fragment.setArguments(args);

        return fragment;
    }

    public FilterFragment() {
        // Required empty public constructor
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void reloadPurchaseStatus() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        handler.post(showTopBarRunnable);
        handler.post(showBottomBarRunnable);
    }

    @Override
    public void updateUISize() {

    }

    @Override
    public void reload() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MainActivity) {
            activityRef = new WeakReference<>((MainActivity)context);
            // MainActivity is stored both as a weak reference, used for resource lookups, and as
            // the MainInterface that receives filter updates and back navigation.
            activityInterface = activityRef.get();
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activityInterface = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scenarioBrowse = (ScenarioBrowse) getArguments().getSerializable("scenarioBrowse");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(AppUtils.getIDLayout("filter_fragment", activityRef.get()), container, false);

        // A click listener makes the root view clickable, so taps on its background are consumed
        // by this panel.
        v.setOnClickListener(AppSettings.emptyClick);

        // Margin scaled with the app: with appScale 1.0 this is 40 px, and the cast truncates any
        // fraction.
        int sideMargins = (int)(AppSettings.appScale * 40);

        // -1 leaves the corresponding size or margin untouched
        topBar = v.findViewById(AppUtils.getID("topBar", activityRef.get()));
        AppUtils.setLayoutParams(topBar.getLayoutParams(),
                -1, AppSettings.barsHeight,
                -1,
                -1,
                -1,
                -1);

        bottomBar = v.findViewById(AppUtils.getID("bottomBar", activityRef.get()));
        AppUtils.setLayoutParams(bottomBar.getLayoutParams(),
                -1, AppSettings.barsHeight,
                -1,
                -1,
                -1,
                -1);

        ScrollView content = v.findViewById(AppUtils.getID("content", activityRef.get()));
        // The scroll area fills the height left between the bars and margins; for example,
        // contentHeight 1000, barsHeight 100 and sideMargins 40 give 1000 - 200 - 80 = 720.
        AppUtils.setLayoutParams(content.getLayoutParams(),
                ViewGroup.LayoutParams.MATCH_PARENT,
                AppSettings.contentHeight-AppSettings.barsHeight*2-sideMargins*2,
                sideMargins,
                sideMargins,
                sideMargins,
                sideMargins);
        // Moved down by one bar height so the content starts just below the top bar.
        content.setY(AppSettings.barsHeight);


        TextView title = v.findViewById(AppUtils.getID("title", activityRef.get()));
        AppUtils.setTextProperties(title, AppSettings.fontLight, AppSettings.appScale*68);

        TextView catsTitle = v.findViewById(AppUtils.getID("title_cats", activityRef.get()));
        AppUtils.setTextProperties(catsTitle, AppSettings.fontBold, AppSettings.appScale*50);

        TextView holesTitle = v.findViewById(AppUtils.getID("title_holes", activityRef.get()));
        AppUtils.setTextProperties(holesTitle, AppSettings.fontBold, AppSettings.appScale*50);

        TextView skinTitle = v.findViewById(AppUtils.getID("title_skin", activityRef.get()));
        AppUtils.setTextProperties(skinTitle, AppSettings.fontBold, AppSettings.appScale*50);

        TextView genderTitle = v.findViewById(AppUtils.getID("title_gender", activityRef.get()));
        AppUtils.setTextProperties(genderTitle, AppSettings.fontBold, AppSettings.appScale*50);

        applyButton = v.findViewById(AppUtils.getID("bt", activityRef.get()));
        AppUtils.setTextProperties(applyButton, AppSettings.fontLight,AppSettings.appScale * 60);
        // Only the width changes, to half the screen; the -1 values leave the other sizes and
        // margins as they are.
        AppUtils.setLayoutParams(applyButton.getLayoutParams(), AppSettings.screenWidth / 2, -1, -1, -1, -1, -1);
        applyButton.setOnClickListener(applyClickListener);

        Button bt_filter_cat_all = v.findViewById(AppUtils.getID("btCatAll", activityRef.get()));
        // This preselection is only a default; the loop over catButtons below sets every category
        // button's selected state from scenarioBrowse.
        bt_filter_cat_all.setSelected(true);
        // Each tag is the value written into scenarioBrowse.cat when this button is selected on
        // apply; tag 0 is the "all" entry.
        bt_filter_cat_all.setTag(0);
        catButtons.add(bt_filter_cat_all);

        Button bt_filter_cat_adv = v.findViewById(AppUtils.getID("btCatAdv", activityRef.get()));
        bt_filter_cat_adv.setTag(5);
        catButtons.add(bt_filter_cat_adv);

        Button bt_filter_cat_art = v.findViewById(AppUtils.getID("btCatArt", activityRef.get()));
        bt_filter_cat_art.setTag(8);
        catButtons.add(bt_filter_cat_art);

        Button bt_filter_cat_books = v.findViewById(AppUtils.getID("btCatBooks", activityRef.get()));
        bt_filter_cat_books.setTag(13);
        catButtons.add(bt_filter_cat_books);

        Button bt_filter_cat_costumes = v.findViewById(AppUtils.getID("btCatCostumes", activityRef.get()));
        bt_filter_cat_costumes.setTag(14);
        catButtons.add(bt_filter_cat_costumes);

        Button bt_filter_cat_film = v.findViewById(AppUtils.getID("btCatFilm", activityRef.get()));
        bt_filter_cat_film.setTag(1);
        catButtons.add(bt_filter_cat_film);

        Button bt_filter_cat_misc = v.findViewById(AppUtils.getID("btCatMisc", activityRef.get()));
        bt_filter_cat_misc.setTag(10);
        catButtons.add(bt_filter_cat_misc);

        Button bt_filter_cat_kids = v.findViewById(AppUtils.getID("btCatKids", activityRef.get()));
        bt_filter_cat_kids.setTag(11);
        catButtons.add(bt_filter_cat_kids);

        Button bt_filter_cat_music = v.findViewById(AppUtils.getID("btCatMusic", activityRef.get()));
        bt_filter_cat_music.setTag(2);
        catButtons.add(bt_filter_cat_music);

        Button bt_filter_cat_people = v.findViewById(AppUtils.getID("btCatPeople", activityRef.get()));
        bt_filter_cat_people.setTag(6);
        catButtons.add(bt_filter_cat_people);

        Button bt_filter_cat_sports = v.findViewById(AppUtils.getID("btCatSports", activityRef.get()));
        bt_filter_cat_sports.setTag(4);
        catButtons.add(bt_filter_cat_sports);

        Button bt_filter_cat_favs = v.findViewById(AppUtils.getID("btCatFavs", activityRef.get()));
        // Tag 99 is checked in catClickListener: choosing this category resets the other three
        // groups to "all".
        bt_filter_cat_favs.setTag(99);
        catButtons.add(bt_filter_cat_favs);

        Button bt_filter_hole_all = v.findViewById(AppUtils.getID("btHoleAll", activityRef.get()));
        // Tag 100 marks "all" for holes; holeClickListener resets the category only when a tag
        // other than 100 is chosen.
        bt_filter_hole_all.setTag(100);
        bt_filter_hole_all.setSelected(true);
        holeButtons.add(bt_filter_hole_all);

        Button bt_filter_hole_one = v.findViewById(AppUtils.getID("btHoleOne", activityRef.get()));
        bt_filter_hole_one.setTag(1);
        holeButtons.add(bt_filter_hole_one);

        Button bt_filter_hole_two = v.findViewById(AppUtils.getID("btHoleTwo", activityRef.get()));
        bt_filter_hole_two.setTag(2);
        holeButtons.add(bt_filter_hole_two);

        Button bt_filter_hole_three = v.findViewById(AppUtils.getID("btHoleThree", activityRef.get()));
        bt_filter_hole_three.setTag(3);
        holeButtons.add(bt_filter_hole_three);


        Button bt_filter_skin_all = v.findViewById(AppUtils.getID("btSkinAll", activityRef.get()));
        // An empty skin list in scenarioBrowse counts as 200, so this "all" button is preselected
        // when no skin is set.
        bt_filter_skin_all.setTag(200);
        bt_filter_skin_all.setSelected(true);
        skinButtons.add(bt_filter_skin_all);

        Button bt_filter_skin_light = v.findViewById(AppUtils.getID("btSkinLight", activityRef.get()));
        bt_filter_skin_light.setTag(1);
        skinButtons.add(bt_filter_skin_light);

        Button bt_filter_skin_dark = v.findViewById(AppUtils.getID("btSkinDark", activityRef.get()));
        bt_filter_skin_dark.setTag(2);
        skinButtons.add(bt_filter_skin_dark);

        Button bt_filter_gender_all = v.findViewById(AppUtils.getID("btGenderAll", activityRef.get()));
        // An empty gender list counts as 300, which selects this "all" button.
        bt_filter_gender_all.setTag(300);
        bt_filter_gender_all.setSelected(true);
        genderButtons.add(bt_filter_gender_all);

        Button bt_filter_gender_man = v.findViewById(AppUtils.getID("btGenderMan", activityRef.get()));
        bt_filter_gender_man.setTag(1);
        genderButtons.add(bt_filter_gender_man);

        Button bt_filter_gender_woman = v.findViewById(AppUtils.getID("btGenderWoman", activityRef.get()));
        bt_filter_gender_woman.setTag(2);
        genderButtons.add(bt_filter_gender_woman);

        Button bt_filter_gender_kid = v.findViewById(AppUtils.getID("btGenderKids", activityRef.get()));
        bt_filter_gender_kid.setTag(3);
        genderButtons.add(bt_filter_gender_kid);

        for (Button bt: catButtons){
            AppUtils.setTextProperties(bt, AppSettings.fontLight, AppSettings.appScale*45);
            AppUtils.setLayoutParams(bt.getLayoutParams(),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppSettings.appScale * 140,
                    -1,
                    -1,
                    -1,
                    -1);
            // Shared listener; it tells the buttons apart only by their tags.
            bt.setOnClickListener(catClickListener);

            // scenarioBrowse is never null after newInstance, so in practice this branch always
            // runs and each category button is selected only if its tag equals scenarioBrowse.cat.
            if (scenarioBrowse != null){
                if (scenarioBrowse.cat == (Integer)bt.getTag()){
                    bt.setSelected(true);
                }
                else{
                    bt.setSelected(false);
                }
            }
            else {
                bt.setSelected(false);
            }
        }

        for (Button bt: holeButtons){
            AppUtils.setTextProperties(bt, AppSettings.fontLight, AppSettings.appScale*45);
            AppUtils.setLayoutParams(bt.getLayoutParams(),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppSettings.appScale * 140,
                    -1,
                    -1,
                    -1,
                    -1);
            bt.setOnClickListener(holeClickListener);

            // Exactly one hole button ends up selected only when scenarioBrowse.holes equals one
            // of 100, 1, 2 or 3; any other value leaves the group with none selected.
            if (scenarioBrowse.holes == (Integer)bt.getTag()){
                bt.setSelected(true);
            }
            else{
                bt.setSelected(false);
            }
        }

        // Only the first skin value is shown; for example, a list [2, 1] selects the dark button,
        // and an empty list keeps 200 and selects "all".
        int skin = 200;
        if (scenarioBrowse.skin.size()>0){
            skin = scenarioBrowse.skin.get(0);
        }
        for (Button bt: skinButtons){
            AppUtils.setTextProperties(bt, AppSettings.fontLight, AppSettings.appScale*45);
            AppUtils.setLayoutParams(bt.getLayoutParams(),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppSettings.appScale * 140,
                    -1,
                    -1,
                    -1,
                    -1);
            bt.setOnClickListener(skinClickListener);

            // The tag is unboxed here, so this is a numeric comparison with the int skin.
            if (skin == (Integer)bt.getTag()){
                bt.setSelected(true);
            }
            else{
                bt.setSelected(false);
            }
        }

        // As with skin, only the first gender value matters and an empty list means 300, the "all"
        // button.
        int gender = 300;
        if (scenarioBrowse.gender.size()>0){
            gender = scenarioBrowse.gender.get(0);
        }
        for (Button bt: genderButtons){
            AppUtils.setTextProperties(bt, AppSettings.fontLight, AppSettings.appScale*45);
            AppUtils.setLayoutParams(bt.getLayoutParams(),
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    AppSettings.appScale * 140,
                    -1,
                    -1,
                    -1,
                    -1);
            bt.setOnClickListener(genderClickListener);

            if (gender == (Integer)bt.getTag()){
                bt.setSelected(true);
            }
            else{
                bt.setSelected(false);
            }
        }

        return v;
    }


    public View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // After onDetach there is no activity to notify, so the click does nothing.
            if (activityInterface == null)
                return;

            // When nothing differs from scenarioBrowse, nothing is written and the panel just
            // closes.
            if (!filterUnchanged){
                // Each loop takes the first selected button in its group; the listeners keep at
                // most one selected, so that is the user's choice.
                for (Button bt: catButtons){
                    if (bt.isSelected()) {
                        scenarioBrowse.cat = (int) bt.getTag();
                        break;
                    }
                }
                for (Button bt: holeButtons){
                    if (bt.isSelected()) {
                        scenarioBrowse.holes = (int) bt.getTag();
                        break;
                    }
                }

                for (Button bt: skinButtons){
                    if (bt.isSelected()) {
                        // Skin and gender are stored as lists, so a single choice replaces the
                        // list with one element; choosing "all" stores [200] rather than an empty
                        // list.
                        scenarioBrowse.skin.clear();
                        scenarioBrowse.skin.add((int)bt.getTag());
                        break;
                    }
                }

                for (Button bt: genderButtons){
                    if (bt.isSelected()) {
                        scenarioBrowse.gender.clear();
                        scenarioBrowse.gender.add((int)bt.getTag());
                        break;
                    }
                }
                // The activity receives the same object this fragment edited.
                activityInterface.onUpdateFilter(scenarioBrowse);
            }


            // Runs whether or not the filter was applied, so the bottom button always closes the
            // panel.
            activityInterface.onFragmentBack();
        }
    };

    public View.OnClickListener catClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (Button bt: catButtons){
                // Tags are compared by reference; the clicked view is itself in this list, so its
                // own tag always matches, and buttons with other tag values never do.
                if (bt.getTag() == v.getTag()){
                    bt.setSelected(true);
                }
                else{
                    bt.setSelected(false);
                }
            }
            // favourites category resets the other filters
            if ((int)v.getTag() == 99){
                holeButtons.get(0).performClick();
                skinButtons.get(0).performClick();
                genderButtons.get(0).performClick();
            }
            updateApplyButton();
        }
    };

    public View.OnClickListener holeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (Button bt: holeButtons){
                if (bt.getTag() == v.getTag()){
                    bt.setSelected(true);
                }
                else{
                    bt.setSelected(false);
                }
            }

            // Picking a specific hole count switches the category back to "all" (tag 0), which
            // also clears a favourites selection; tag 0 does not trigger the favourites reset.
            if ((int)v.getTag() != 100){
                catButtons.get(0).performClick();
            }

            // Runs after any nested category click, so the button text reflects the final state of
            // all groups.
            updateApplyButton();
        }
    };

    public View.OnClickListener skinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (Button bt: skinButtons){
                if (bt.getTag() == v.getTag()){
                    bt.setSelected(true);
                }
                else{
                    bt.setSelected(false);
                }
            }
            // Same rule as holes: any skin other than "all" (200) resets the category to "all".
            if ((int)v.getTag() != 200){
                catButtons.get(0).performClick();
            }
            updateApplyButton();
        }
    };

    public View.OnClickListener genderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            for (Button bt: genderButtons){
                if (bt.getTag() == v.getTag()){
                    bt.setSelected(true);
                }
                else{
                    bt.setSelected(false);
                }
            }
            // Any gender other than "all" (300) resets the category to "all".
            if ((int)v.getTag() != 300){
                catButtons.get(0).performClick();
            }
            updateApplyButton();
        }
    };

    public Runnable showTopBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Starts one bar height above the top, so the bar slides down to y = 0.
            topBar.setY(-AppSettings.barsHeight);

            AppUtils.playAnimatorFloat(topBar, "y", topBar.getY(), 0, 300, null, null);

        }
    };

    public Runnable showBottomBarRunnable = new Runnable() {
        @Override
        public void run() {
            bottomBar.setY(-AppSettings.barsHeight);

            // Animates y from contentHeight, just below the content, up to contentHeight -
            // barsHeight, where the bar rests.
            AppUtils.playAnimatorFloat(bottomBar, "y", AppSettings.contentHeight, AppSettings.contentHeight-AppSettings.barsHeight, 300, null, null);

        }
    };

    public Runnable hideTopBarRunnable = new Runnable() {
        @Override
        public void run() {
            // Reverse of the show animation: moves the top bar from 0 to one bar height above the
            // top.
            AppUtils.playAnimatorFloat(topBar, "y", 0, -AppSettings.barsHeight, 300, null, null);

        }
    };

    public Runnable hideBottomBarRunnable = new Runnable() {
        @Override
        public void run() {
            bottomBar.setY(-AppSettings.barsHeight);

            // Starts from the bar's resting place, as the show animation ends there.
            AppUtils.playAnimatorFloat(bottomBar, "y", AppSettings.contentHeight-AppSettings.barsHeight, AppSettings.contentHeight, 300, null, null);

        }
    };


    @Override
    public void onDestroyView () {
        // Posted before super so the hide animations run after this callback; they act on the bar
        // views still held in topBar and bottomBar.
        handler.post(hideTopBarRunnable);
        handler.post(hideBottomBarRunnable);

        super.onDestroyView();
    }

    /**
     * Recomputes filterUnchanged by comparing each group's selected tag with scenarioBrowse, then
     * sets the bottom button text to match.
     */
    public final void updateApplyButton() {
        // Reset to true first; any group whose selection differs sets it false, and a group with
        // no selection leaves it as is.
        filterUnchanged = true;

        for (Button bt: catButtons){
            if (bt.isSelected()) {
                // For example, scenarioBrowse.cat 5 with the tag 0 button selected makes
                // filterUnchanged false.
                if ((int)bt.getTag() != scenarioBrowse.cat){
                    filterUnchanged = false;
                }
                break;
            }
        }
        for (Button bt: holeButtons){
            if (bt.isSelected()) {
                if ((int)bt.getTag() != scenarioBrowse.holes){
                    filterUnchanged = false;
                }
                break;
            }
        }

        // Uses the same empty-list defaults as onCreateView, so an untouched skin group counts as
        // unchanged.
        int skin = 200;
        if (scenarioBrowse.skin.size()>0){
            skin = scenarioBrowse.skin.get(0);
        }
        for (Button bt: skinButtons){
            if (bt.isSelected()) {
                if ((int)bt.getTag() != skin){
                    filterUnchanged = false;
                }
                break;
            }
        }

        int gender = 300;
        if (scenarioBrowse.gender.size()>0){
            gender = scenarioBrowse.gender.get(0);
        }
        for (Button bt: genderButtons){
            if (bt.isSelected()) {
                if ((int)bt.getTag() != gender){
                    filterUnchanged = false;
                }
                break;
            }
        }

        // Unchanged filters show the back label; any difference shows the apply label, matching
        // what the apply listener will do.
        if (filterUnchanged){
            applyButton.setText(getResources().getString(AppUtils.getIDString("STR_FILTER_BACK", activityRef.get())));
        }
        else{
            applyButton.setText(getResources().getString(AppUtils.getIDString("STR_FILTER_APPLY", activityRef.get())));
        }

    }

}
