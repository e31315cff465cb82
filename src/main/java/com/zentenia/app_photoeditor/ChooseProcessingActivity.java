/*
 * Builds the whole screen in code: a stage that stacks the preview image, the face in hole editor,
 * the gates animator and a scrolling three-column grid, with the remove-ads button above it and
 * the bars panel and the Photo, Gallery and Video buttons below it. On creation it asks for a
 * photo, and the loaded file's path goes into originalFileNames and the preview. Photo fills the
 * photo panel with templates and shows it through the panel manager. Gallery loads an image for
 * the photo service, and Video lists clips in the grid. Tapping a clip builds an encoder whose
 * OnEncoding callbacks drive the progress dialog, while processImage runs the filters of every
 * queued service off the UI thread and reports to the processing callback.
 */
package com.zentenia.app_photoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zentenia.controlls.CircleGatesAnimator;
import com.zentenia.core.Filter;
import com.zentenia.core.Preset;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.service.FaceInHolePhotoService;
import com.zentenia.service.base.IService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's screen: the photo, the face in hole editor over it, the grid of templates or clips, and
 * the panels of the bottom bar.
 */
public class ChooseProcessingActivity extends Activity implements ImageLoadTask.OnCompleteListener, OnEncoding {

	/**
	 * Request codes for pickImage: REQUEST_TEMPLATE results go to the photo service, and any other
	 * code goes to this activity's onBitmapReady.
	 */
	private static final int REQUEST_PHOTO = 1;
	private static final int REQUEST_TEMPLATE = 2;

	public FaceInHoleView faceInHole;
	/**
	 * Loaded photo paths in load order. processImage and the clip listener read only the first
	 * entry, so both need at least one.
	 */
	public List<String> originalFileNames = new ArrayList<String>();
	/**
	 * Set only after a processImage run succeeds; this class never resets it.
	 */
	public boolean faceInHoleProcessedFileReady = false;
	/**
	 * Gate for clip taps: while false, a tap only shows a toast. It is public and this class does
	 * not set it.
	 */
	public boolean usephoto = false;
	PanelManager panelManager;
	private FaceInHolePhotoService faceInHolePhotoService;
	private ProcessingCallback processingCallback;
	private ImageView preview;
	private CircleGatesAnimator gates;
	private ScrollView gridScroll;
	private GridLayout grid;
	private Button removeAds;
	/**
	 * The encoder of the last clip tap; the progress dialog's Cancel button acts on whichever
	 * encoder this holds at that moment.
	 */
	private IEncoder encoder;
	/**
	 * Created in onStart, so onProgress, onAddFrame, onCreateMP4 and onFinish rely on onStart
	 * having run first.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preview = new ImageView(this);
		faceInHole = new FaceInHoleView(this);
		gates = new CircleGatesAnimator(this);
		grid = new GridLayout(this);
		grid.setColumnCount(3);
		gridScroll = new ScrollView(this);
		gridScroll.addView(grid);
		// Later children draw on top: the grid covers the gates, the gates cover the editor, and
		// the editor covers the preview.
		FrameLayout stage = new FrameLayout(this);
		stage.addView(preview);
		stage.addView(faceInHole);
		stage.addView(gates);
		stage.addView(gridScroll);
		// Every overlay starts hidden so that only the preview shows; the editor is made
		// invisible, not gone.
		disableFaceInHole();
		gates.hide();
		hideGrid();

		panelManager = new PanelManager();
		final ButtonPanel photos = new ButtonPanel();
		final ButtonPanel clips = new ButtonPanel();
		OKCancelBarsPanel bars = new OKCancelBarsPanel(this);
		panelManager.addPanel("FaceInHolePhoto", photos);
		panelManager.addPanel("FaceInHole", clips);
		panelManager.addPanel("OKCancelFaceInHole2", bars);
		// The service gets the panel manager and the photo panel's name, and that panel's state
		// listener comes from the service, so showing the panel hands its items to the service.
		faceInHolePhotoService = new FaceInHolePhotoService(this, panelManager, "FaceInHolePhoto", "faceinholephoto");
		photos.setOnStateListener(faceInHolePhotoService.getOnStateListener());

		// The list holds the one product id that the buy dialog names.
		removeAds = button("Remove ads", v -> showBuyDialog(Arrays.asList("remove_ads")));
		LinearLayout buttons = new LinearLayout(this);
		buttons.addView(button("Photo", v -> {
			// Cleared before each fill so that repeated taps don't add the templates twice.
			photos.getItems().clear();
			// A null product id marks the top-level templates unlocked and lets addTemplates go
			// one level down into subfolders.
			addTemplates(photos.getItems(), new File(getExternalFilesDir(null), "assets/sd/faceinhole"), null);
			panelManager.ShowPanel("FaceInHolePhoto", null);
		}));
		buttons.addView(button("Gallery", v -> pickImage(REQUEST_TEMPLATE)));
		buttons.addView(button("Video", v -> {
			clips.getItems().clear();
			File[] files = new File(getExternalFilesDir(null), "assets/movies").listFiles();
			// listFiles returns null when the folder is missing or can't be read; the empty array
			// then gives an empty grid.
			for (File file : files == null ? new File[0] : files) {
				// A clip is either a folder holding points.json or a file named mp4.mp4.
				if (new File(file, "points.json").exists() || file.getName().equals("mp4.mp4")) {
					clips.getItems().add(new LauncherItemView(this, file.getPath(), null));
				}
			}
			// Puts the clips in the grid, and onClipClickListener handles their taps.
			showGrid(clips, "faceinhole", clips.getItems(), onClipClickListener);
		}));
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(removeAds);
		// Zero height with weight 1 lets the stage take all the height the other rows leave.
		root.addView(stage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(bars);
		root.addView(buttons);
		setContentView(root);

		// The list is created with the activity and nothing adds to it before this point, so every
		// onCreate opens the picker.
		if (originalFileNames.isEmpty()) {
			pickImage(REQUEST_PHOTO);
		}
	}

	private Button button(String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		return button;
	}

	// The files named background_* (not their -alpha, -mask, -overlay and -ready companions), and
	// those of each product's subfolder, locked.
	private void addTemplates(List<LauncherItemView> items, File folder, String productId) {
		// A missing or unreadable folder adds nothing.
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		// Sorting by path fixes the grid's order, for example background_a before background_b.
		Arrays.sort(files);
		for (File file : files) {
			// Recursion happens only at the top level, tagging a subfolder's files with that
			// folder's name, so faceinhole/pack1/background_a.png gets product id pack1 and shows
			// locked.
			if (file.isDirectory() && productId == null) {
				addTemplates(items, file, file.getName());
			} else if (file.getName().startsWith("background_") && !file.getName().contains("-")) {
				items.add(new LauncherItemView(this, file.getPath(), productId));
			}
		}
	}

	private void pickImage(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a result with no data loads nothing.
		if (resultCode == RESULT_OK && data != null) {
			new ImageLoadTask(this, requestCode == REQUEST_TEMPLATE ? faceInHolePhotoService : this)
					.execute(data.getData());
		}
	}

	@Override
	public void onStartLoad() {
	}

	@Override
	public void onBitmapReady(String strPath) {
		// Appending keeps the first photo in the place that processImage reads.
		originalFileNames.add(strPath);
		preview.setImageBitmap(BitmapFactory.decodeFile(strPath));
	}

	@Override
	public void onBitmapLoadError(String path, boolean oom, String errCode) {
		Toast.makeText(this, "Can't load " + path, Toast.LENGTH_LONG).show();
	}

	public void showGrid(ButtonPanel panel, String actionGroup, List<LauncherItemView> items,
			final GridPagerPanel.OnGridItemClickListener listener) {
		// Clearing first keeps the items of an earlier listing out of the grid.
		grid.removeAllViews();
		for (final LauncherItemView item : items) {
			item.setOnClickListener(v -> listener.onClick(item.getPath(), item, item.locked));
			grid.addView(item);
		}
		gridScroll.setVisibility(View.VISIBLE);
	}

	public void hideGrid() {
		gridScroll.setVisibility(View.GONE);
	}

	// Invisible rather than gone, so the editor keeps its size for the next template.
	public void enableFaceInHole() {
		faceInHole.setVisibility(View.VISIBLE);
	}

	public void disableFaceInHole() {
		faceInHole.setVisibility(View.INVISIBLE);
	}

	public void hideRemoveAdsButton() {
		removeAds.setVisibility(View.GONE);
	}

	public void setOnProcessingCallback(ProcessingCallback processingCallback) {
		this.processingCallback = processingCallback;
	}

	/**
	 * A fixed path in the internal files folder, so each processImage run overwrites the previous
	 * result.
	 */
	public String getTempProcessedFileName2() {
		return getFilesDir() + "/processed2.png";
	}

	/**
	 * Runs the photo through the presets of every queued service into getTempProcessedFileName2(),
	 * then shows it.
	 */
	public void processImage() {
		// Filters are collected on the UI thread in queue order and then in each preset's order,
		// so an earlier service's filters run first.
		final List<Filter> filters = new ArrayList<Filter>();
		for (IService service : ServicesManager.getServicesQueue()) {
			for (Preset preset : service.getFilterPreset()) {
				filters.addAll(Arrays.asList(preset.getFilters()));
			}
		}
		// Captured so that a later setOnProcessingCallback doesn't change who hears about this
		// run.
		final ProcessingCallback callback = processingCallback;
		if (callback != null) {
			callback.onStart();
		}
		new AsyncTask<Void, Void, Throwable>() {
			@Override
			protected Throwable doInBackground(Void... params) {
				try {
					// With no photo loaded, get(0) throws; the exception is caught below and
					// reported through onFail.
					Bitmap bitmap = BitmapFactory.decodeFile(originalFileNames.get(0));
					for (Filter filter : filters) {
						// Each filter receives the previous filter's output, and with no filters
						// the decoded photo is written unchanged.
						bitmap = filter.apply(ChooseProcessingActivity.this, bitmap);
					}
					FileOutputStream out = new FileOutputStream(getTempProcessedFileName2());
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					return null;
				} catch (Exception e) {
					// The exception is returned rather than thrown, so onPostExecute can report it
					// on the UI thread.
					return e;
				}
			}

			@Override
			protected void onPostExecute(Throwable error) {
				if (error == null) {
					faceInHoleProcessedFileReady = true;
					preview.setImageBitmap(BitmapFactory.decodeFile(getTempProcessedFileName2()));
				}
				// The editor is hidden whether the run succeeded or failed.
				disableFaceInHole();
				// When a callback is set, exactly one of onSuccess or onFail is called.
				if (callback != null && error == null) {
					callback.onSuccess(getTempProcessedFileName2());
				} else if (callback != null) {
					callback.onFail(error);
				}
			}
		}.execute();
	}

	/**
	 * Stand-in for the store's billing: nothing in the app records a purchase.
	 */
	public static boolean isItemPurchased(Context context, String productId) {
		// Reads a flag from the private "purchases" preferences; a product with no entry counts as
		// not bought.
		return context.getSharedPreferences("purchases", MODE_PRIVATE).getBoolean(productId, false);
	}

	/**
	 * Stand-in for the store's buy dialog: nothing can be bought in this build.
	 */
	public void showBuyDialog(List<String> productIds) {
		new AlertDialog.Builder(this)
				.setTitle("Buy " + productIds)
				.setMessage("Purchases can't be made in this build.")
				.setPositiveButton("OK", null)
				.show();
	}

	/**
	 * Handles clip taps and does not use the item or its locked flag.
	 */
	private final GridPagerPanel.OnGridItemClickListener onClipClickListener = (path, item, locked) -> {
		if (!usephoto) {
			Toast.makeText(this, "Place a face in a hole first", Toast.LENGTH_LONG).show();
			return;
		}
		// Output goes to the app's external Movies folder.
		String outputPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
		// A path ending in mp4.mp4 uses FFMPEGDecoder writing face.mp4; any other clip, which is a
		// points.json folder, uses MovieDecoder named after the folder and writing face.png.
		if (path.endsWith("mp4.mp4")) {
			encoder = new FFMPEGDecoder(this, outputPath, "face.mp4");
		} else {
			MovieDecoder decoder = new MovieDecoder(this, new File(path).getName(), outputPath, "face.png");
			// The photo as picked: the processed file holds the baked template by now.
			decoder.setImgPhoto(null, faceInHole.getPhoto(), faceInHole.getFaceInHole(),
					originalFileNames.get(0), faceInHole.getFaceInHole().getPath());
			encoder = decoder;
		}
		// The listener is attached before encoding starts, so onStart and the later callbacks
		// reach this activity.
		encoder.setOnEncoding(this);
		encoder.startEncoding();
	};

	@Override
	public void onStart(String path) {
		// Each encoding run gets a new dialog, which can't be dismissed except through Cancel or
		// onFinish.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Making " + path);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
				(dialog, which) -> encoder.cancelEncoding(true));
		progressDialog.show();
		// The gates are shown and closed over the stage while encoding runs.
		gates.setVisibility(View.VISIBLE);
		gates.close();
	}

	@Override
	public void onProgress(int progress) {
		progressDialog.setProgress(progress);
	}

	@Override
	public void onAddFrame(int frameNumber) {
		// Frame numbers are shown one-based, so frame 0 reads "Frame 1".
		progressDialog.setMessage("Frame " + (frameNumber + 1));
	}

	@Override
	public void onCreateMP4() {
		progressDialog.setMessage("Making the MP4");
	}

	@Override
	public void onFinish(String results) {
		progressDialog.dismiss();
		gates.hide();
		// An empty result string counts as a cancelled run.
		Toast.makeText(this, results.isEmpty() ? "Video cancelled" : "Video saved: " + results,
				Toast.LENGTH_LONG).show();
	}
}
