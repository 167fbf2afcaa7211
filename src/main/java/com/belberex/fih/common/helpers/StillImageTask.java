/*
 * Loads a picture from a content Uri into a bitmap downsampled toward 70% of a given view size.
 * When asked, it also looks for a face and records its eye positions, then reports back on the UI
 * thread. onPreExecute shows a blocking progress dialog, doInBackground fills the bitmap and
 * faceInfo fields, and onPostExecute dismisses the dialog. It then either hands both fields to the
 * callback or shows an error alert. Only the first Uri passed to execute is read.
 */
package com.belberex.fih.common.helpers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.model.MyFaceInfo;
import com.belberex.utils.AppUtils;
import com.belberex.utils.MyLog;

import dmax.dialog.SpotsDialog;

import java.io.InputStream;
import java.lang.ref.WeakReference;

public class StillImageTask extends AsyncTask<Uri,Void,Boolean> {

    /**
     * Held weakly so the running task does not keep the context or callback from being collected;
     * each use dereferences again, and onPostExecute does nothing once the context is gone.
     */
    public final WeakReference<Context> contextRef;
    public final WeakReference<StillImageInterface> callbackRef;

    /**
     * Target display size; both decode targets are 70% of its axes.
     */
    public Point viewSize;

    /**
     * Written by doInBackground and read by onPostExecute; faceInfo stays null unless detection
     * ran and found both eyes.
     */
    public Bitmap bitmap = null;
    public MyFaceInfo faceInfo = null;

    /**
     * Created in onPreExecute, dismissed and cleared in onPostExecute.
     */
    public AlertDialog dialog = null;

    public boolean detectFaces = false;

    /**
     * Only stores references and settings; nothing is decoded until execute runs.
     */
    public StillImageTask(Context context,boolean choose,Point vs,boolean detect, StillImageInterface callBack) {
        contextRef = new WeakReference<Context>(context);

        viewSize = vs;
        detectFaces = detect;

        callbackRef = new WeakReference<StillImageInterface>(callBack);

    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        // Not cancelable, so the user waits until onPostExecute dismisses it; the message is a
        // string resource looked up by name.
        dialog = new SpotsDialog.Builder()
                .setContext(contextRef.get())
                .setCancelable(false)
                .setMessage(contextRef.get().getResources().getString(AppUtils.getIDString("STR_PROCESS_IMAGE",contextRef.get())))
                .build();
        dialog.show();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public Boolean doInBackground(Uri... uris) {

        Boolean res = false;

        Uri imageUri = uris[0];
        // A null Uri or one without a path returns false, which leads to the error alert.
        if (imageUri == null || imageUri.getPath() == null)
            return res;

        try {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // First pass decodes only the bounds into options, so the sample size can be chosen
            // before any pixels are allocated.
            options.inJustDecodeBounds = true;
            InputStream OptionsStream = contextRef.get().getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(OptionsStream, null, options);
            if (OptionsStream!=null)
                OptionsStream.close();

            // The bounds and the two 70% targets go to AppUtils.calculateInSampleSize; for a
            // 1080x1920 view the targets are 756x1344.
            options.inSampleSize = AppUtils.calculateInSampleSize(options, (int)(viewSize.x*0.7f), (int)(viewSize.y*0.7f));

            options.inJustDecodeBounds = false;
            // A fresh stream is needed because the bounds pass consumed and closed the first one.
            InputStream fillArrayStream = contextRef.get().getContentResolver().openInputStream(imageUri);
            bitmap = BitmapFactory.decodeStream(fillArrayStream, null, options);
            if (fillArrayStream!=null)
                fillArrayStream.close();

            // A null result from decoding or rotating ends the task with false.
            bitmap = AppUtils.rotateImageIfRequired(contextRef.get().getContentResolver(), bitmap, imageUri);
            if (bitmap == null) {
                return res;
            }

            if (detectFaces) {
                FaceDetector detector = null;
                try {
                    // ALL_LANDMARKS is required to get eye landmarks; tracking is off because only
                    // one still frame is analysed.
                    detector = new FaceDetector.Builder(contextRef.get())
                            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                            .setMode(FaceDetector.FAST_MODE)
                            .setTrackingEnabled(false)
                            .build();
                    // When the detector is not operational, detection is skipped and the load
                    // still succeeds with faceInfo null.
                    if (detector.isOperational()) {
                        Frame frame = new Frame.Builder().setBitmap(bitmap).build();
                        SparseArray<Face> faces = detector.detect(frame);
                        detector.release();
                        // Only the face at key 0 is used; if there is none, the exception that
                        // follows is caught below and the image load still counts as success.
                        Face thisFace = faces.get(0);
                        PointF righteye = null;
                        PointF lefteye = null;
                        for (Landmark landmark : thisFace.getLandmarks()) {
                            switch (landmark.getType()) {
                                case Landmark.LEFT_EYE:
                                    lefteye = landmark.getPosition();
                                    MyLog.d(String.format("LEFT EYE: %fx%f",lefteye.x,lefteye.y));
                                    break;
                                case Landmark.RIGHT_EYE:
                                    righteye = landmark.getPosition();
                                    MyLog.d(String.format("RIGHT EYE: %fx%f",righteye.x,righteye.y));
                                    break;
                            }
                        }
                        // Coordinates are in the pixel space of the downsampled, rotated bitmap,
                        // since detection ran on that bitmap.
                        if (lefteye != null && righteye != null) {
                            faceInfo = new MyFaceInfo();
                            faceInfo.lefteye = lefteye;
                            faceInfo.righteye = righteye;
                            faceInfo.x = thisFace.getPosition().x;
                            faceInfo.y = thisFace.getPosition().y;
                            faceInfo.width = thisFace.getWidth();
                            faceInfo.height = thisFace.getHeight();
                        }
                    }
                } catch (Exception ex) {
                    // Stack traces are printed only when MyLog.LEVEL is ERROR; this inner catch
                    // keeps a detection failure from failing the whole load.
                    if (MyLog.LEVEL == Log.ERROR)
                        ex.printStackTrace();
                } finally {
                    // Runs on every path, including exceptions, so the detector is released.
                    if (detector != null) {
                        detector.release();
                        detector = null;
                    }
                }
            }

            // Success depends only on having a bitmap, not on whether a face was found.
            if (bitmap != null)
                res = true;

        } catch (Exception ex) {
            if (MyLog.LEVEL == Log.ERROR)
                ex.printStackTrace();
        }
        return res;
    }

    @Override
    public void onPostExecute(Boolean returnValue) {
        // When the context has been collected, nothing here runs, including dismissing the dialog.
        if (contextRef.get() != null) {

            dialog.dismiss();
            dialog = null;

            if (returnValue) {
                if (callbackRef.get() != null)
                    callbackRef.get().onStillImageProcessed(bitmap,faceInfo);
            } else {
                // On failure the callback is not invoked; an OK alert with error title and
                // could-not-load message is shown, sized with AppSettings.screenWidth.
                AppUtils.showOKAlert(contextRef.get(),
                        contextRef.get().getResources().getString(AppUtils.getIDString("STR_ERROR",contextRef.get())),
                        AppSettings.screenWidth,
                        contextRef.get().getResources().getString(AppUtils.getIDString("STR_IMAGE_COULDNTLOAD",contextRef.get())),
                        null);
            }

        }
    }

    /**
     * Receives the bitmap and a faceInfo that may be null, on the UI thread.
     */
    public interface StillImageInterface {
        void onStillImageProcessed(Bitmap bitmap,MyFaceInfo faceInfo);
    }
}
