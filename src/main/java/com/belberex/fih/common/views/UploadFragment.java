/*
 * Shows a bottom panel where the user names a scenario and picks private or public, then either
 * simply closes or uploads the scenario's images. On a public upload, the done handler reads the
 * base image, the thumbnail and one mask per hole from the app's MyScenarios folder. It compresses
 * each to JPEG, Base64-encodes them and passes them to WSManager.doUploadScenario with this
 * fragment as listener, so the reply comes back through ServerEvent. The panel slides up after the
 * activity is created, and a decor-view layout listener lifts it above the soft keyboard. onAttach
 * must run before onCreateView, since every resource lookup goes through activityRef, and the
 * fragment must come from newInstance so onCreate finds its arguments.
 */
package com.belberex.fih.common.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belberex.fih.common.AppSettings;
import com.belberex.fih.common.FragmentInterface;
import com.belberex.fih.common.MainActivity;
import com.belberex.fih.common.MainInterface;
import com.belberex.fih.common.UploadInterface;
import com.belberex.fih.common.core.WSManager;
import com.belberex.fih.common.core.WSTask;
import com.belberex.fih.common.model.Scenario;
import com.belberex.utils.AppUtils;

import dmax.dialog.SpotsDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements WSServerListener so it can hand itself to WSManager and receive the upload result in
 * ServerEvent.
 */
public class UploadFragment extends Fragment implements FragmentInterface, WSManager.WSServerListener{
	
	/**
	 * The fragment framework recreates fragments through this no-argument constructor, so callers
	 * should build one with newInstance, which fills the arguments that onCreate reads.
	 */
	public UploadFragment() {
		
	}
	
	/**
	 * Set to the hosting MainActivity in onAttach and cleared in onDetach, so it is null whenever
	 * the fragment is detached.
	 */
	public MainInterface mainInterface;
	/**
	 * Receives uploadComplete with true after the private choice closes the panel, and with false
	 * once a public upload succeeds and its alert is confirmed.
	 */
	public UploadInterface uploadInterface;
	public WeakReference<MainActivity> activityRef;

	public View panel;
	public Button privateButton, publicButton;
	public EditText titleEditText;
	public TextView hintText;
	public Handler handler = new Handler();
	
	public View decorView;
	public ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
	/**
	 * Last measured height of the visible window frame; zero means no layout pass has been seen
	 * yet, so the first pass only records a value.
	 */
	public int visibleHeight;
	/**
	 * Filled in onCreateView and used by every panel animation to place the panel's top edge above
	 * the navigation bar.
	 */
	public int panelHeight = 0;
	
	/**
	 * Non-null only between a public done click and either the read-failure branch or ServerEvent.
	 */
	public AlertDialog progressDialog;
	
	public Scenario scenario;
	
	/**
	 * These accessors return the fields as they stand, so they are null before newInstance or
	 * onAttach fill them.
	 */
	public static MainInterface getNavigationListener(UploadFragment fragment) {
		return fragment.mainInterface;
	}

	public static UploadInterface getUploadListener(UploadFragment fragment) {
		return fragment.uploadInterface;
	}

	public static Scenario getUploadResult(UploadFragment fragment) {
		return fragment.scenario;
	}

	public static UploadFragment newInstance(UploadInterface uploadInterface, Scenario scenario) {
		UploadFragment fragment = new UploadFragment();
		fragment.uploadInterface = uploadInterface;
		fragment.scenario = scenario;
		// Kept in the arguments (and the callback as target fragment), so a fragment the system
		// recreates still has them.
		Bundle args = new Bundle();
		args.putSerializable("scenario", scenario);
		fragment.setArguments(args);
		// A callback that is not a Fragment lives only in the field and is not restored in
		// onCreate after recreation.
		if (uploadInterface instanceof Fragment) fragment.setTargetFragment((Fragment) uploadInterface, 0);
		return fragment;
	}
	
	public View.OnClickListener doneClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The selected button decides the path: public uploads, while anything else just
			// navigates back and reports completion.
			if(publicButton.isSelected()) {
				progressDialog = new SpotsDialog.Builder().setContext(activityRef.get()).setCancelable(false).setMessage(getResources().getString(AppUtils.getIDString("STR_SCENARIO_INFO_UPLOADING", activityRef.get()))).build();
				progressDialog.show();
				
				// Order matters because imageIndex maps positions to slots: with holes = 3 the
				// names are id, id_thumb, id_1, id_2, id_3, filling image, thumb and three masks.
				ArrayList<String> images = new ArrayList<String>();
				File assetDir = new File(activityRef.get().getFilesDir(), "MyScenarios");
				images.add(scenario.scenarioId);
				images.add(scenario.scenarioId + "_thumb");
				for (int i = 1; i <= scenario.holes; i++) {
					images.add(scenario.scenarioId + "_" + i);
				}
				Bitmap image = null, thumb = null;
				ArrayList<Bitmap> holes = new ArrayList<Bitmap>();
				
				int success = 1;
				int imageIndex = 0;
				// imageIndex tracks the position in the images list and must advance in step with it,
				// since it decides which bitmap slot a decoded file fills.
				for (String img: images) {
					try{
						// On disk each file is named by AppUtils.md5 of its logical name, not by
						// the name itself.
						File currentFile = new File(assetDir, AppUtils.md5(img));
						if (imageIndex == 0) {
							image = BitmapFactory.decodeFile(currentFile.getAbsolutePath());
						} else if (imageIndex == 1) {
							thumb = BitmapFactory.decodeFile(currentFile.getAbsolutePath());
						} else {
							holes.add(BitmapFactory.decodeFile(currentFile.getAbsolutePath()));
						}
					}
					catch(Exception e) {
						// Stops reading at the first exception and leaves the remaining slots
						// unfilled.
						success = 0;
						break;
					}
					imageIndex++;
				}
				
				// A file that is missing or unreadable decodes to null, which fails the upload too.
				if (image == null || thumb == null || holes.contains(null)) success = 0;

				HashMap<String, Object> params = new HashMap<String, Object>();
				// The progress dialog shown above is dismissed in ServerEvent, or here with the
				// error alert when the files could not be read.
				if (success == 1) {
					// Each bitmap is sent as JPEG at quality 90, Base64-encoded, and masks keep
					// hole order.
					params.put("title", titleEditText.getText().toString());
					params.put("scenarioactive", 1);
					ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
					image.compress(Bitmap.CompressFormat.JPEG, 90, baos); 
					byte [] b = baos.toByteArray(); 
					// Base64.DEFAULT wraps its output with line breaks, so the strings sent
					// contain newlines.
					String imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
					params.put("image", imageEncoded);
					baos = new ByteArrayOutputStream(); 
					thumb.compress(Bitmap.CompressFormat.JPEG, 90, baos); 
					b = baos.toByteArray(); 
					imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
					params.put("thumb", imageEncoded);
					ArrayList<String> masksEnc = new ArrayList<>();
					for (int m = 0; m < holes.size(); m++) {
						
						baos = new ByteArrayOutputStream(); 
						holes.get(m).compress(Bitmap.CompressFormat.JPEG, 90, baos); 
						b = baos.toByteArray(); 
						imageEncoded = Base64.encodeToString(b, Base64.DEFAULT);
						masksEnc.add(imageEncoded);
					}
					
					params.put("masks", masksEnc);
					params.put("tags", "");
					params.put("cat", 10);
					
					// The upload runs through WSManager; the progress dialog stays up until
					// ServerEvent is called on this fragment.
					WSManager.doUploadScenario(UploadFragment.this, params);
				} else {
					progressDialog.dismiss();
					progressDialog = null;
					AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), AppSettings.screenWidth, getResources().getString(AppUtils.getIDString("STR_SCENARIO_INFO_ERROR", activityRef.get())), null);
				}
				
			} else {
				// On the private path nothing is sent: the panel closes and the callback gets
				// true.
				if(null != mainInterface) {
					mainInterface.onFragmentBack();
				}
				if(null != uploadInterface) {
					uploadInterface.uploadComplete(scenario, true);
				}
			}
		}
	};
	
	public View.OnClickListener typeClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Keeps exactly one of the two buttons selected, since the done handler reads only
			// publicButton.isSelected().
			if(v==privateButton) {
				privateButton.setSelected(true);
				publicButton.setSelected(false);
				hintText.setText(getResources().getText(AppUtils.getIDString("STR_SCENARIO_PRIVATE_HINT", activityRef.get())));
			} else {
				privateButton.setSelected(false);
				publicButton.setSelected(true);
				hintText.setText(getResources().getText(AppUtils.getIDString("STR_SCENARIO_PUBLIC_HINT", activityRef.get())));
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout and view IDs are resolved by name through AppUtils with the attached activity,
		// which onAttach has set by this point.
		View view = inflater.inflate(AppUtils.getIDLayout("upload_fragment", activityRef.get()), container, false);
		
		panel = view.findViewById(AppUtils.getID("panelUpload", activityRef.get()));
		
		titleEditText = (EditText) view.findViewById(AppUtils.getID("txtTitle", activityRef.get()));
		privateButton = (Button) view.findViewById(AppUtils.getID("btPrivate", activityRef.get()));
		publicButton = (Button) view.findViewById(AppUtils.getID("btPublic", activityRef.get()));
		Button done = (Button) view.findViewById(AppUtils.getID("btDone", activityRef.get()));
		hintText = (TextView) view.findViewById(AppUtils.getID("txtHint", activityRef.get()));

		// With appScale 1.0, padding is 50 px and panelHeight below is 560 + 4 × 50 = 760 px.
		int padding = (int) (50 * AppSettings.appScale);
		
		AppUtils.setTextProperties(privateButton, AppSettings.fontLight, 45 * AppSettings.appScale);
		AppUtils.setLayoutParams(privateButton.getLayoutParams(), AppSettings.screenWidth / 3, 140 * AppSettings.appScale, -1, padding, -1, -1);
		privateButton.setSelected(true);
		privateButton.setOnClickListener(typeClickListener);
		
		AppUtils.setTextProperties(publicButton, AppSettings.fontLight, 45 * AppSettings.appScale);
		AppUtils.setLayoutParams(publicButton.getLayoutParams(), AppSettings.screenWidth / 3, 140 * AppSettings.appScale, -1, -1, -1, -1);
		publicButton.setOnClickListener(typeClickListener);

		AppUtils.setTextProperties(done, AppSettings.fontLight, 45 * AppSettings.appScale);
		AppUtils.setLayoutParams(done.getLayoutParams(), AppSettings.screenWidth / 3, 140 * AppSettings.appScale, -1, padding, -1, -1);
		done.setOnClickListener(doneClickListener);
		
		AppUtils.setTextProperties(titleEditText, AppSettings.fontLight, 60 * AppSettings.appScale);
		AppUtils.setLayoutParams(titleEditText.getLayoutParams(), -1, 140 * AppSettings.appScale, padding, padding, padding, padding);
		
		AppUtils.setTextProperties(hintText, AppSettings.fontLight, 50 * AppSettings.appScale);
		AppUtils.setLayoutParams(hintText.getLayoutParams(), -1, 140 * AppSettings.appScale, -1, -1, -1, -1);
		
		panelHeight = (int) (560 * AppSettings.appScale + padding * 4);
		AppUtils.setLayoutParams(panel.getLayoutParams(), -1, panelHeight, -1, -1, -1, -1);
		
		// AppSettings.emptyClick is set as the root view's click listener.
		view.setOnClickListener(AppSettings.emptyClick);
		
		decorView = activityRef.get().getWindow().getDecorView();
		// Moves the panel above the soft keyboard when the visible window frame shrinks, and back when it grows.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			private final Rect windowVisibleDisplayFrame = new Rect();

			@Override
				public void onGlobalLayout() {
					decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
					final int visibleHeight = windowVisibleDisplayFrame.height();
					if(UploadFragment.this.visibleHeight!=0) {
						if(UploadFragment.this.visibleHeight > visibleHeight) {
							// Example: visible height falling from 1920 to 1200 gives keyboardSize
							// 720, so the panel is raised by 720 px.
							final int keyboardSize = UploadFragment.this.visibleHeight - windowVisibleDisplayFrame.height();
							shiftPanel(keyboardSize);
						} else if(UploadFragment.this.visibleHeight < visibleHeight) {
							// A taller frame than before is treated as the keyboard closing, so
							// the panel returns to rest.
							resetPanel();
						}
					}
					
					// Stored after the comparison so the next layout pass measures its change
					// against this one.
					UploadFragment.this.visibleHeight = visibleHeight;
				}
		});
		
			
		titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is consumed; it hides the keyboard, which in turn makes the
				// layout listener reset the panel.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					AppUtils.hideKeyboard(activityRef.get(), v.getWindowToken());
					return true;
				}  
				return false;
			}
		});
		
		
		return view;
	}
	
	public final void resetPanel() {
		// Animates y over 200 ms to the rest position: with screenHeight 1920, panelHeight 760 and
		// no navigation bar, that is 1160.
		AppUtils.playAnimatorFloat(panel, "y", panel.getY(), AppSettings.screenHeight - panelHeight - AppSettings.navigationHeight, 200, null, null);
	}
	
	public final void shiftPanel(int keyboardSize) {
		// Same target minus the keyboard height, so for keyboardSize 720 the panel moves to 440 in
		// that example.
		AppUtils.playAnimatorFloat(panel, "y", panel.getY(), AppSettings.screenHeight - panelHeight - keyboardSize - AppSettings.navigationHeight, 200, null, null);
	}

	@Override
	public void updateUISize() {
		
	}
	
	/**
	 * Starts the panel at screenHeight, below the visible area, and slides it up to the rest
	 * position that resetPanel also uses.
	 */
	public Runnable slideRunnable = new Runnable() {
		
		@Override
		public void run() {
			AppUtils.playAnimatorFloat(panel, "y", AppSettings.screenHeight, AppSettings.screenHeight - panelHeight - AppSettings.navigationHeight, 200, null, null);
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Posting defers the slide until after onActivityCreated returns, so it runs in a later
		// pass of the handler's looper.
		handler.post(slideRunnable); 
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof MainActivity) {
			this.activityRef = new WeakReference<MainActivity>((MainActivity) context);
			mainInterface = activityRef.get();
		} else {
			// Any host other than MainActivity is rejected, because mainInterface and every
			// resource lookup depend on it.
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the scenario from the arguments written by newInstance; without those arguments
		// getArguments is null here.
		scenario = (Scenario) getArguments().getSerializable("scenario");
		// Recovers the callback after recreation from the target fragment that newInstance set.
		if (getTargetFragment() instanceof UploadInterface) uploadInterface = (UploadInterface) getTargetFragment();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The decor view outlives this fragment's view, so the keyboard listener must be removed
		// here or it would keep moving a stale panel.
		decorView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardListener);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mainInterface = null;
	}

	@Override
	public void reload() {
		
	}

	@Override
	public boolean onBackPressed() {
		// Always returns true to the caller, with no other action.
		return true;
	}

	@Override
	public void reloadPurchaseStatus() {
		
	}

	@Override
	public void ServerEvent(final WSTask.QueueEntry queueEntry) {
		// Does nothing while the activity is gone or finishing, so no dialog is touched or shown
		// then.
		if(null != activityRef.get() && !activityRef.get().isFinishing() ) {
			progressDialog.dismiss();
			progressDialog = null;
			// The result alert is posted through the fragment's handler rather than shown inline.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// Any response code other than 200 counts as a failed upload and shows the
					// error alert.
					if(queueEntry.getResponseCode()!=200) {
						AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_ERROR", activityRef.get())), AppSettings.screenWidth, getResources().getString(AppUtils.getIDString("STR_SCENARIO_INFO_ERROR", activityRef.get())), null);
					} else {
						AppUtils.showOKAlert(activityRef.get(), getResources().getString(AppUtils.getIDString("STR_DONE", activityRef.get())), AppSettings.screenWidth, getResources().getString(AppUtils.getIDString("STR_SCENARIO_INFO_UPLOADING_OK", activityRef.get())), new DialogInterface.OnClickListener() {
			        		
			        		@Override
			        		public void onClick(DialogInterface dialog, int which) {
			        			if(null != uploadInterface) {
			        				// Completion is reported only when the user taps OK on the
			        				// success alert, with false marking a public upload.
			        				uploadInterface.uploadComplete(scenario, false);
			        			}
			        			dialog.dismiss();
			        		}
			        	});
					}
					
				}
			});
		}
		
	}
}
