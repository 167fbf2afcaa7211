/*
 * Writes one bitmap as a JPEG at quality 100 to a new file from AppUtils.getMyFileImage and
 * registers it through ScenariosManager.addCreation, with its absolute path and the current time
 * in milliseconds. No UI is shown. imageFile holds the written file after success, and
 * onPostExecute sets it to null on any failure.
 */
package com.belberex.fih.common.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.belberex.fih.common.core.ScenariosManager;
import com.belberex.fih.common.model.Creation;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;
import com.belberex.utils.MyLog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

public class SaveImageToLib extends AsyncTask<Bitmap, Void, Boolean> {

	public final WeakReference<Context> contextRef;
	public MyFile imageFile;

    public SaveImageToLib(Context c) {
		contextRef = new WeakReference<>(c);
	}

	@Override
	public Boolean doInBackground(Bitmap... params) {

		try {
			imageFile = AppUtils.getMyFileImage(contextRef.get(),false,null,null);

			if(imageFile == null) return false;
			Bitmap image = params[0];
			OutputStream fileOutputStream = new FileOutputStream(imageFile.file);

			boolean written = image.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.close();
			if (!written) return false;
			// A Creation is recorded only after compress reports success, so a failed write is
			// never registered.
			Creation creation = new Creation(); creation.path=imageFile.file.getAbsolutePath(); creation.dateCreate=System.currentTimeMillis();
			ScenariosManager.addCreation(creation);

			return true;

		} catch (Exception e) {
			// The stack trace is printed only when MyLog.LEVEL equals Log.ERROR.
			if(MyLog.LEVEL==Log.ERROR) e.printStackTrace();
		}

		return false;
	}

	@Override
	public void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(! result) imageFile =null;
	}
}
