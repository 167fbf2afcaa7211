/*
 * The three phases share state, and the task relies on their order. onPreExecute shows a
 * non-cancelable spinner dialog on the UI thread, doInBackground builds and writes the image on a
 * worker thread and keeps the target in imageFile, and onPostExecute dismisses that dialog and
 * acts on imageFile. The share flag picks the dialog text, the second argument given to
 * getMyFileImage, and the final step.
 */
package com.belberex.fih.common.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;

import com.belberex.fih.common.AppSettings;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyFile;
import com.belberex.utils.MyLog;

import dmax.dialog.SpotsDialog;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

/**
 * Draws the overlay bitmap over the image, writes the result as a JPEG and then either offers it for
 * sharing or reports that it was saved.
 */
public class SaveImageDiskTask extends AsyncTask<Bitmap, Void, Boolean> {

	public final WeakReference<Context> contextRef;
	public AlertDialog progressDialog;
	public MyFile imageFile;
	/**
	 * The share flag is set once in the constructor and read in all three phases.
	 */
	public boolean share=false;


	public SaveImageDiskTask(Context c, boolean shareIt) {
		contextRef = new WeakReference<>(c);
		share=shareIt;
	}

	@Override
	public void onPreExecute(){
		super.onPreExecute();
		// The saving text is the default and is replaced when share is set. The context must still
		// be alive here, because getResources on a cleared reference throws.
		String text=contextRef.get().getResources().getString(AppUtils.getIDString("STR_IMAGE_SAVING", contextRef.get()));
		if(share){
			text=contextRef.get().getResources().getString(AppUtils.getIDString("STR_IMAGE_SHARING", contextRef.get()));
		}
		progressDialog = new SpotsDialog.Builder().setContext(contextRef.get()).setCancelable(false).setMessage(text).build();
		progressDialog.show();
	}

	@Override
	public Boolean doInBackground(Bitmap... params) {
		if(share){
			// The two branches differ only in the second argument, false for sharing and true for
			// saving.
			imageFile = AppUtils.getMyFileImage(contextRef.get(),false,null,null);
		}else{
			imageFile = AppUtils.getMyFileImage(contextRef.get(),true,null,null);
		}

		

		try {
			Bitmap image = params[0];
			// Callers must pass both the image and the overlay; the overlay is drawn at 0,0 on top
			// of the image, so it should be the same size.
			Bitmap overlay = params[1];
			// A null file makes the task return false, which leads to the error alert.
			if(imageFile == null) return false;

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// The result is sized from the image alone, so any part of the overlay beyond the
			// image's width or height is clipped by the canvas.
			Bitmap resultBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawBitmap(image, 0, 0, paint);
			canvas.drawBitmap(overlay, 0, 0, paint);

			OutputStream fileOutputStream = new FileOutputStream(imageFile.file);
			// The stream is closed before the compress result is checked, so a failed write does
			// not leave it open.
			boolean written = resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.close();
			if (!written) return false;
			// The scan runs asynchronously and its callback only logs, so the task returns true
			// without waiting for it.
			MediaScannerConnection.scanFile(contextRef.get(),new String[]{imageFile.file.getAbsolutePath()},null,(path,uri)-> {
				MyLog.d("ExternalStorage Scanned " + path + ":");
				MyLog.d("ExternalStorage-> uri=" + uri);
			});

			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		
		// The dialog is dismissed before the context check, so it is closed even when the context
		// is gone.
		progressDialog.dismiss();
		progressDialog = null;
		// The success path needs both a live context and a true result. A true result with a
		// cleared context falls into the else branch, where the inner check shows nothing.
		if(contextRef.get() != null && result) {
			
			if(share){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				// The same fileUri serves as the data, with type image/jpeg, and as EXTRA_STREAM,
				// and the chooser title is the STR_SHARE string.
				shareIntent.setDataAndType(imageFile.fileUri,"image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_STREAM,imageFile.fileUri);
				contextRef.get().startActivity(Intent.createChooser(shareIntent, contextRef.get().getResources().getString(AppUtils.getIDString("STR_SHARE", contextRef.get()))));
				
			}else{
				String okText = contextRef.get().getResources().getString(AppUtils.getIDString("STR_DONE", contextRef.get()));
				AppUtils.showOKAlert(contextRef.get(),"", AppSettings.screenWidth,okText, null);
			}
		}else{
			if(contextRef.get() != null) {
				String errorText = contextRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR", contextRef.get()));
				String okText = contextRef.get().getResources().getString(AppUtils.getIDString("STR_MSG_SCENARIORECORD_ERROR", contextRef.get()));
				AppUtils.showOKAlert(contextRef.get(),errorText, AppSettings.screenWidth,okText, null);
			}
		}
	}
}
