/*
 * Rebuilds the same image set as ScenarioFetcherTask from files already on disk, with no network.
 * Downloaded scenarios are read from scenarioscache by the md5 of each URL, and scenarios with
 * isMine==1 are read from MyScenarios by the md5 of generated keys. Hole rects come from the ones
 * stored in ScenariosManager when present, or are measured from the mask otherwise. Progress is
 * reported once per file to the weakly held listener.
 */
package com.belberex.fih.common.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.model.Scenario;
import com.belberex.fih.common.model.ScenarioImageSet;
import com.belberex.utils.AppUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ScenarioLoaderTask extends AsyncTask<Scenario,Integer,Boolean> {

	public final WeakReference<Context> contextRef;
	public final WeakReference<ScenariosManager.ScenariosManagerInterface> listenerRef;
	public File cacheDir;
	public ScenarioImageSet imageSet;

	public ScenarioLoaderTask(Context c, ScenariosManager.ScenariosManagerInterface listener) {
		contextRef = new WeakReference<>(c);
		listenerRef = new WeakReference<>(listener);

		cacheDir = c.getFilesDir();
		cacheDir = new File(cacheDir,"scenarioscache");
	}

	@Override
	public Boolean doInBackground(Scenario... params) {

		Scenario scenario = params[0];
		imageSet = new ScenarioImageSet();
		ArrayList<String>urls = new ArrayList<>();
		// For a scenario with isMine==1, scenarioId "s" and 2 holes, the keys are "s", "s_1" and
		// "s_2", and each is md5-hashed to find its file.
		if(scenario.isMine==1){
			cacheDir = contextRef.get().getFilesDir();
			cacheDir = new File(cacheDir,"MyScenarios");
			urls.add(scenario.scenarioId);
			for(int hole=1;hole<=scenario.holes;hole++){
				urls.add(scenario.scenarioId+"_"+hole);
			}
		}else {
			urls = ScenariosManager.getScenarioUrls(scenario);
		}
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;
		Paint p = new Paint(); p.setAntiAlias(true);
		ArrayList<Rect> rects = new ArrayList<>();
		Bitmap b=null;
		Bitmap m=null;
		int count = 0;
		// Progress moves in whole-file steps: 4 files report 25, 50, 75 and 100. An empty list
		// throws ArithmeticException here.
		int baseProgress = 100/ urls.size();
		int nextProgress = baseProgress;
		for(String s:urls) {
			 try {
				 File f = new File(cacheDir, AppUtils.md5(s));
				 if (count == 0) {
					 // The decoded base is copied into imageSet.image and then recycled, so all
					 // later steps use imageSet.image.
					 b = BitmapFactory.decodeFile(f.getAbsolutePath(),opt);
					 imageSet.image = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
					 Canvas c = new Canvas(imageSet.image);
					 c.drawBitmap(b,0,0,p);
					 b.recycle();

			 		imageSet.holesMasks.add(null);
			 		rects.add(new Rect());
				 }else{
					 m = BitmapFactory.decodeFile(f.getAbsolutePath(),opt);
					 if (m.getWidth() != imageSet.image.getWidth()) {
						 m = Bitmap.createScaledBitmap(m, imageSet.image.getWidth(), imageSet.image.getHeight(), true);
					 }
					 Rect rect;
					 if(scenario.isMine==1){
						 // count is the hole number, from 1 upward, because index 0 is the base
						 // image.
						 rect = ScenariosManager.geMyScenarioHoleRect(scenario.scenarioId,count);
					 }else{
						 rect = ScenariosManager.getHoleRect(scenario.scenarioId,count);
					 }
					 // When no stored rect exists, the rect is measured from the mask before
					 // maskFix changes it.
					 if(rect==null) rect = ScenariosManager.getMaskRect(m);

					 // fix the mask
					 ScenariosManager.maskFix(m);
					 // apply the hole mask to the image
					 ScenariosManager.maskScenario(imageSet.image,m);

					 rects.add(rect);
					 if(! m.isRecycled()) m.recycle();
					 m=BitmapFactory.decodeFile(f.getAbsolutePath(),opt);
					 if (m.getWidth() != imageSet.image.getWidth()) {
						 m = Bitmap.createScaledBitmap(m, imageSet.image.getWidth(), imageSet.image.getHeight(), true);
					 }
					 ScenariosManager.maskTransparent(m);
					 imageSet.holesMasks.add(m);
				 }
				 publishProgress(nextProgress);
				 nextProgress=nextProgress+baseProgress;
				 count++;

			} catch (Exception e) {
				 e.printStackTrace();
				 if(m != null && ! m.isRecycled()) m.recycle();
				 // On failure the base image is recycled and the listener receives false.
				 if(imageSet.image != null && ! imageSet.image.isRecycled()) imageSet.image.recycle();
				 return false;
			}
		}
		imageSet.holesRects = rects;
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean result) {
		if(listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().scenarioLoaded(result,imageSet);
		}
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		if(listenerRef != null && listenerRef.get() != null) {
			// The message is looked up on every update, so the context must still be alive while
			// progress is reported.
			listenerRef.get().scenarioProgress(values[0],contextRef.get().getString(AppUtils.getIDString("STR_PROCESS_PREPARE_SCENARIO", contextRef.get())));
		}
	}
}
