/*
 * Central access point for scenario data and images: a lazily created singleton holds weak
 * references to a Context and a DataBaseHelper, and its static methods forward each storage call
 * to that helper. setDbHelper must be called on the instance from sharedInstance before any static
 * database method, since those read instance.dbHelperRef directly. fetchScenarioImages builds the
 * scenario's image URLs, checks a file cache keyed by the MD5 of each URL, and hands the scenario
 * to a fetcher or a loader task that reports back through ScenariosManagerInterface. Static bitmap
 * helpers find a mask's bounding box, turn mask pixels into alpha, and cut a scenario bitmap with
 * a mask.
 */
package com.belberex.fih.common.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.belberex.fih.common.helpers.ScenarioFetcherTask;
import com.belberex.fih.common.helpers.ScenarioLoaderTask;
import com.belberex.fih.common.model.Creation;
import com.belberex.fih.common.model.Scenario;
import com.belberex.fih.common.model.ScenarioImageSet;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScenariosManager {

    /**
     * Held weakly so the singleton does not keep an Activity alive; sharedInstance replaces it
     * only when it was never set or its Context has been collected.
     */
    public WeakReference<Context> contextRef;
    public WeakReference<DataBaseHelper> dbHelperRef;

    /**
     * Read by every static method below, so it stays null until sharedInstance is first called.
     */
    public static ScenariosManager instance = null;

    public static ScenariosManager sharedInstance(Context context) {
        if (instance == null) {
            instance = new ScenariosManager();
        }

        // A different live Context passed later is ignored; the stored one is kept until it is
        // collected.
        if (instance.contextRef == null || instance.contextRef.get() == null) {
            instance.contextRef = new WeakReference<>(context);
        }

        return instance;
    }


    /**
     * The helper is held weakly, so the caller must keep a strong reference to it for as long as
     * the static database methods are used.
     */
    public void setDbHelper(DataBaseHelper helper) {
        dbHelperRef = new WeakReference<>(helper);
    }

    public static void addScenarioRects(String id, ArrayList<Rect> rects) {
        instance.dbHelperRef.get().saveScenarioRects(id, rects);
    }

    public static void addMyScenarioRects(String id, ArrayList<Rect> rects) {
        instance.dbHelperRef.get().saveMyScenarioRects(id, rects);
    }


    public static Rect getHoleRect(String id, int hole) {
        return instance.dbHelperRef.get().getScenarioRect(id, hole);
    }

    public static Rect geMyScenarioHoleRect(String id, int hole) {
        return instance.dbHelperRef.get().getMyScenarioRect(id, hole);
    }

    public static void registerOpen(Scenario scenario) {
        instance.dbHelperRef.get().touchScenario(scenario);
    }

    public static void createScenario(Scenario scenario) {
        instance.dbHelperRef.get().insertScenario(scenario);
    }

    public static void createMyScenario(Scenario scenario) {
        instance.dbHelperRef.get().insertMyScenario(scenario);
    }

    public static void delMyScenario(Scenario scenario) {
        instance.dbHelperRef.get().deleteMyScenario(scenario);
    }

    public static ArrayList<Object> getMyFavourites() {
        return instance.dbHelperRef.get().getFavorites();
    }

    public static ArrayList<Scenario> getMyScenarios() {
        return instance.dbHelperRef.get().getMyScenarios();
    }

    public static Scenario getMyScenario(String id) {
        return instance.dbHelperRef.get().getMyScenario(id);
    }

    public static Scenario getScenario(String id) {
        return instance.dbHelperRef.get().getScenario(id);
    }

    public static void addCreation(Creation creation) {
        instance.dbHelperRef.get().insertCreation(creation);
    }

    public static void delCreation(Creation creation) {
        instance.dbHelperRef.get().deleteCreation(creation);
    }

    public static ArrayList<Creation> getMyCreations() {
        return instance.dbHelperRef.get().getCreations();
    }

    /**
     * The base image URL comes first, then one URL per hole with suffix _1 to _holes; e.g.
     * filename "beach" with 2 holes gives beach.jpg, beach_1.jpg and beach_2.jpg. folder is joined
     * as is, so it must already end in a slash.
     */
    public static ArrayList<String> getScenarioUrls(Scenario scenario) {

        ArrayList<String> result = new ArrayList<>();

        result.add(String.format("http://%s%s%s%s%s.jpg", scenario.server, ".faceinhole.com/", "scenarios-gen/", scenario.folder, scenario.filename));
        for(int i=1; i <= scenario.holes; i++) {
            String holeFilename = String.format("%s_%d", scenario.filename, i);
            result.add(String.format("http://%s%s%s%s%s.jpg", scenario.server, ".faceinhole.com/", "scenarios-gen/", scenario.folder, holeFilename));
        }


        return result;
    }


    public void fetchScenarioImages(Scenario scenario, ScenariosManagerInterface listener) {
        boolean cached = true;
        File filesDir = contextRef.get().getFilesDir();
        File cacheDir = new File(filesDir, "scenarioscache");

        ArrayList<String> urls = getScenarioUrls(scenario);

        for (String url : urls) {
            // Cache file names are the MD5 of the full URL, so a scenario counts as cached only
            // when the base image and every hole image are present.
            File cachedFile = new File(cacheDir, AppUtils.md5(url));
            if (!cachedFile.exists()) {
                cached = false;
                break;
            }
        }

        // Download only when something is missing from the cache and the scenario is not a local one
        if (!cached && (scenario.isMine == 0)) {

            ScenarioFetcherTask fetcherTask = new ScenarioFetcherTask(contextRef.get(), listener);
            // Runs on the shared thread pool so several scenarios can load in parallel instead of
            // queuing on the serial default executor.
            fetcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scenario);

        } else {

            // Also chosen for the user's own scenarios even when files are missing, since those
            // are never downloaded.
            ScenarioLoaderTask loaderTask = new ScenarioLoaderTask(contextRef.get(), listener);
            loaderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scenario);

        }

    }


    /* Bounding rect of the non-white pixels of a mask image, sampled every few pixels and padded by 10 */
    public static Rect getMaskRect(Bitmap bmp) {

        Rect result = new Rect();

        int minx = -1;
        int miny = -1;
        int maxx = -1;
        int maxy = -1;
        // Only every fifth column and row is tested, so the found box can fall short of the real
        // edge by up to 4 pixels before padding.
        int stepInc = 5;

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        for (int x = 0; x < w; x += stepInc) {
            if (x > w) {
                x = w - 1;
            }
            for (int y = 0; y < h; y += stepInc) {
                if (y > h) {
                    y = h - 1;
                }
                int pixel = bmp.getPixel(x, y);

                // Any pixel other than opaque white counts as mask content.
                if (pixel != 0xFFFFFFFF) {

                    if ((minx == -1) || minx > x) {
                        minx = x;
                    }
                    if ((maxx == -1) || maxx < x) {
                        maxx = x;
                    }

                    if ((miny == -1) || miny > y) {
                        miny = y;
                    }
                    if ((maxy == -1) || maxy < y) {
                        maxy = y;
                    }

                }

            }
        }

        // The padding of 10 covers the sampling gap; e.g. content sampled at x 20 to 45 gives left
        // 10 and right 55 before clamping.
        minx -= 10;
        maxx += 10;

        miny -= 10;
        maxy += 10;

        result.left = minx;
        result.right = maxx;

        result.top = miny;
        result.bottom = maxy;

        // Clamped to the bitmap; when no non-white pixel is found all bounds start at -1, so left
        // and top become 0 while right and bottom end at 9.
        if (result.left < 0) {
            result.left = 0;
        }
        if (result.right > w) {
            result.right = w - 1;
        }

        if (result.top < 0) {
            result.top = 0;
        }
        if (result.bottom > h) {
            result.bottom = h - 1;
        }

        return result;
    }


    /* Shifts every pixel left by 8 bits, so the red channel becomes the alpha channel */
    public static void maskFix(Bitmap bitmap) {
        // Rows are processed one at a time, so only one row of ints is held instead of the whole
        // image; the bitmap must be mutable for setPixels.
        for(int y = bitmap.getHeight()-1; y >=0; y--) {
            int[] row = new int[bitmap.getWidth()];
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            for(int p = row.length-1; p>=0; p--) {
                // Shifting 0xAARRGGBB left by 8 gives 0xRRGGBB00: red becomes alpha and blue
                // becomes 0; e.g. 0xFF804020 becomes 0x80402000.
                row[p] = row[p] << 8;
            }
            bitmap.setPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
        }

    }

    /* White pixels become transparent, all others opaque */
    public static void maskTransparent(Bitmap bitmap) {
        for(int y = bitmap.getHeight()-1; y >=0; y--) {
            int[] row = new int[bitmap.getWidth()];
            bitmap.getPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            for(int p = row.length-1; p>=0; p--) {
                if (row[p] == 0xFFFFFFFF) {
                    row[p] = 0x00000000;
                } else {
                    row[p] = 0xFFFFFFFF;
                }
                // After the shift, white (now 0) stays 0 and every other pixel (now 0xFFFFFFFF)
                // becomes 0xFFFFFF00, which has full alpha.
                row[p] = row[p] << 8;
            }
            bitmap.setPixels(row, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
        }
    }

    public static void maskScenario(Bitmap scenario, Bitmap mask) {
        Canvas canvas = new Canvas(scenario);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // DST_IN keeps each scenario pixel scaled by the mask's alpha at that spot, so areas where
        // the mask is transparent are cleared; the scenario bitmap is changed in place and must be
        // mutable.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Drawn unscaled at the origin, so the mask must line up with the scenario pixel for
        // pixel.
        canvas.drawBitmap(mask, 0, 0, paint);
    }

    /**
     * Implemented by callers of fetchScenarioImages and passed to the fetcher or loader task,
     * which report progress and the final image set through it.
     */
    public interface ScenariosManagerInterface {

        void scenarioProgress(int progress, String message);

        void scenarioLoaded(boolean success, ScenarioImageSet image);

    }

    public static boolean setFavourite(String id, int favourite) {
        return instance.dbHelperRef.get().setFavorite(id, favourite);
    }

    public static boolean isFavourite(String id) {
        return instance.dbHelperRef.get().isFavorite(id);
    }

    public void clearCache() {
        File filesDir = contextRef.get().getFilesDir();
        File cacheDir = new File(filesDir, "scenarioscache");
        // list returns null when the directory is missing or unreadable, which is treated as
        // nothing to clear; only direct children are deleted.
        String[] children = cacheDir.list();
        if (children != null) {
            for (String child : children) {
                File cached = new File(cacheDir, child);
                MyLog.d("DELETED: " + cached.getAbsolutePath());
                cached.delete();
            }
        }
    }

    public static boolean getAds(Activity context) {
        SharedPreferences settings = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        // Defaults to true when the flag was never stored in the private preferences file.
        return settings.getBoolean("a", true);
    }

    public static void setAds(Activity context, boolean b) {
        SharedPreferences settings = context.getSharedPreferences("info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("a", b);
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        editor.apply();
    }

}
