/*
 * Downloads every URL from getScenarioUrls into a scenarioscache folder under the app's files dir,
 * naming each file by the md5 of its URL. The first file becomes the base image. Each later file
 * is a hole mask: its rect is measured, it is passed with the base to maskFix and maskScenario,
 * and it is then decoded again, passed through maskTransparent and stored. Rects are saved through
 * addScenarioRects under scenarioId, and the set goes to the weakly held listener through
 * scenarioLoaded on the UI thread.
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
import com.belberex.utils.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ScenarioFetcherTask extends AsyncTask<Scenario,Integer,Boolean> {

	public final WeakReference<ScenariosManager.ScenariosManagerInterface> listenerRef;
	public File cacheDir;
	public ScenarioImageSet imageSet;
	public String progressMessage;

	public ScenarioFetcherTask(Context c, ScenariosManager.ScenariosManagerInterface listener) {
		listenerRef = new WeakReference<>(listener);

		cacheDir = c.getFilesDir();
		cacheDir = new File(cacheDir,"scenarioscache");
		// The progress text is resolved once here because the task keeps no Context, and every
		// progress update reuses it.
		progressMessage = c.getString(AppUtils.getIDString("STR_PROCESS_DOWNLOAD_SCENARIO", c));
		
		if(! cacheDir.exists()){
			cacheDir.mkdir();
		}
	}

	@Override
	public Boolean doInBackground(Scenario... params) {

		Scenario scenario = params[0];
		imageSet = new ScenarioImageSet();

		ArrayList<String>urls = ScenariosManager.getScenarioUrls(scenario);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inMutable = true;
		Paint p = new Paint(); p.setAntiAlias(true);
		ArrayList<Rect> rects = new ArrayList<>();
		Bitmap b=null;
		Bitmap m=null;
		int count = 0;
		HttpURLConnection urlConnection = null;
		InputStream input = null;
		FileOutputStream fos = null;
		// Each file gets an equal integer share: 3 URLs give 33, so progress tops out at 99. An
		// empty list throws ArithmeticException here, outside any try block.
		int baseProgress = 100/ urls.size();
		int nextProgress = baseProgress;
		for(String s:urls) {

			try {
				URL url = new URL(s);
				MyLog.d("DOWNLOADING: " + s);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				int fileLenght = urlConnection.getContentLength();
				input = urlConnection.getInputStream();

				// The same URL always maps to the same file, which is overwritten on a refetch and
				// is where ScenarioLoaderTask looks for it.
				File f = new File(cacheDir, AppUtils.md5(s));

				fos = new FileOutputStream(f);
				long total = 0;
				if (count == 0) {
					byte data[] = new byte[1024];
					int bytesRead;
					while ((bytesRead = input.read(data)) != -1) {
						total += bytesRead;
						// Progress goes on from the earlier files' shares through this file's slice;
						// with an unknown length (-1) it stays at the start of the slice.
						int progress = nextProgress - baseProgress + (fileLenght > 0 ? (int) (baseProgress * total / fileLenght) : 0);
						publishProgress(progress);
						fos.write(data, 0, bytesRead);

					}
					fos.close();

					// The decoded image is copied into a new ARGB_8888 bitmap, so the base has
					// that config whatever the decoder returned, and the decoded copy is recycled.
					Bitmap loaded = BitmapFactory.decodeFile(f.getAbsolutePath(),opt);
					b = Bitmap.createBitmap(loaded.getWidth(), loaded.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas c = new Canvas(b);
					c.drawBitmap(loaded,0,0,p);
					loaded.recycle();

					// A null mask and an empty Rect at index 0 keep both lists aligned with the
					// URLs, so index i is hole i.
					imageSet.holesMasks.add(null);
					rects.add(new Rect());

				} else {
					byte data[] = new byte[1024];
					int bytesRead;
					while ((bytesRead = input.read(data)) != -1) {
						total += bytesRead;
						// With 3 files, halfway through the second one gives 66 - 33 + 16 = 49.
						int progress = nextProgress - baseProgress + (fileLenght > 0 ? (int) (baseProgress * total / fileLenght) : 0);
						publishProgress(progress);
						fos.write(data, 0, bytesRead);
					}
					fos.close();

					m = BitmapFactory.decodeFile(f.getAbsolutePath(),opt);
					// Only the widths are compared, but when they differ the mask is scaled to
					// both the width and the height of the base.
					if (m.getWidth() != b.getWidth()) {
						m = Bitmap.createScaledBitmap(m, b.getWidth(), b.getHeight(), true);
					}
					// The rect is measured before maskFix changes the mask.
					Rect rect = ScenariosManager.getMaskRect(m);
					// fix the mask
					ScenariosManager.maskFix(m);
					// apply the hole mask to b
					ScenariosManager.maskScenario(b,m);

					rects.add(rect);
					if(! m.isRecycled()) m.recycle();
					// The file is decoded a second time because the first copy was changed and
					// recycled above, and this fresh copy is what gets stored.
					m= BitmapFactory.decodeFile(f.getAbsolutePath(),opt);
					if (m.getWidth() != b.getWidth()) {
						m = Bitmap.createScaledBitmap(m, b.getWidth(), b.getHeight(), true);
					}
					ScenariosManager.maskTransparent(m);
					imageSet.holesMasks.add(m);
				}
				input.close();
				count++;
				nextProgress=nextProgress+baseProgress;

			} catch (Exception e) {
				// On any failure the current mask and the base are recycled and the task reports
				// false. No rects are saved in that case.
				e.printStackTrace();
				if(m != null && ! m.isRecycled()) m.recycle();
				if(b != null && ! b.isRecycled()) b.recycle();
				return false;
			} finally {
				// Streams and the connection are released whether the file came whole or not.
				try {
					if (fos != null) fos.close();
					if (input != null) input.close();
				} catch (IOException ignored) {
				}
				if (urlConnection != null) urlConnection.disconnect();
			}
		}
		// Rects are saved only after every file has succeeded, in the same order as the masks.
		ScenariosManager.addScenarioRects(scenario.scenarioId, rects);
		imageSet.holesRects = rects;
		imageSet.image = b;
		return true;
	}
	
	@Override
	public void onPostExecute(Boolean result) {
		// If the listener has been collected, the result is dropped.
		if(listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().scenarioLoaded(result,imageSet);
		}
	}

	@Override
	public void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		if(listenerRef != null && listenerRef.get() != null) {
			listenerRef.get().scenarioProgress(values[0],progressMessage);
		}
	}
}
