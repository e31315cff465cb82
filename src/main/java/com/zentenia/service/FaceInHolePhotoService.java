/*
 * Lets the user pick a template image with a hole, fits their photo into it, and turns the
 * placement into a sticker filter for processing. Picking from the grid first removes any queued
 * face-in-hole service and reprocesses the image, then runs prepareFaceInHole from the processing
 * callback. Otherwise it runs prepareFaceInHole directly. prepareFaceInHole resolves the template
 * files, loads both images into the shared face-in-hole view and opens the OK/Cancel panel. Slider
 * changes adjust the view. On OK the service is queued, and getFilterPreset converts the view
 * geometry into StickerFilter coordinates.
 */
package com.zentenia.service;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.zentenia.app_photoeditor.ChooseProcessingActivity;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Filter;
import com.zentenia.core.Image2;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.StickerFilter;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.bars.BarTypes;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.panels.okcancel.OKCancelPanel;
import com.zentenia.service.base.IService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.views.FaceInHoleView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FaceInHolePhotoService extends ShapeService implements ImageLoadTask.OnCompleteListener{

	/**
	 * Set true when the template comes from a loaded bitmap, and false when it is picked from the
	 * grid.
	 */
	private boolean algBlend = false;
	private String faceInHoleName;
	/**
	 * getFilterPreset reuses this when it is non-null; onOK clears it so the next preset is
	 * rebuilt from the current placement.
	 */
	private StickerFilter filter;
	/**
	 * Item count of the FaceInHolePhoto panel, recorded at the end of prepareFaceInHole; onOK goes
	 * up a panel level only when it is above one.
	 */
	private int categoryCount = 0;
	// parameters for blending algorithm
	private float brightness = 50; // brightness
	private float hue = 0; // hue
	private float saturation = 1; // saturation
	private float temperature = 0; // temperature

	public FaceInHolePhotoService(ChooseProcessingActivity chooseProcessing,
			PanelManager panelManager, String action, String actionGroup) {
		super(chooseProcessing, panelManager, action, actionGroup);
	}

	/**
	 * Items whose name ends with "00.png" are never prepared, on either the direct path or the
	 * callback path.
	 */
	final GridPagerPanel.OnGridItemClickListener onGridItemClickListener = new GridPagerPanel.OnGridItemClickListener() {
		@Override
		public void onClick(final String buttonName, final LauncherItemView item, final boolean locked) {
			chooseProcessing.faceInHole.useAngle(true);
			chooseProcessing.setOnProcessingCallback(new ProcessingCallback() {

						@Override
						public void onSuccess(String outFileName) {
							if (!(buttonName.endsWith("00.png"))) {
								algBlend = false;
								prepareFaceInHole(buttonName, item, locked);
							}
						}

						@Override
						public void onStart() {

						}

						@Override
						public void onFail(Throwable e) {

						}

						@Override
						public void onCancelled() {

						}

						@Override
						public void onBitmapCreatedOpenCV() {

						}

						@Override
						public void onBitmapCreated(Image2 bitMap) {

						}

						@Override
						public void onBitmapCreated(Bitmap secondBitmap) {

						}
					});

			boolean needProcessing = false;

			List<IService> list = ServicesManager.getServicesQueue();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getActionGroup().equals("faceinholephoto")
						||
					list.get(i).getActionGroup().equals("faceinhole")
					) {
					// Only the first matching service is removed, and the loop stops at once so
					// the removal cannot shift the indices it is still walking. The success
					// callback registered above then continues once processImage finishes.
					list.remove(i);
					needProcessing = true;
					break;
				}
			}
			if (needProcessing)
				chooseProcessing.processImage();
			else if (!(buttonName.endsWith("00.png"))) {
				algBlend = false;
				prepareFaceInHole(buttonName, item, locked);
			}

		}
	};

	@Override
	public ButtonPanel.OnStateListener getOnStateListener() {
		return onStateListener;
	}

	ButtonPanel.OnStateListener onStateListener = new ButtonPanel.OnStateListener() {

		@Override
		public void onShow(List<LauncherItemView> items) {
			// If the panel is not a ButtonPanel, the cast fails, the trace is printed and no grid
			// is shown.
			try {
				ButtonPanel grid = (ButtonPanel) panelManager
						.getPanel("FaceInHolePhoto");
				chooseProcessing.showGrid(grid, getActionGroup(),
						items, onGridItemClickListener);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onHide() {
			chooseProcessing.hideGrid();
		}

	};

	private void prepareFaceInHole(String filePath, LauncherItemView item, boolean locked) {
		try {
			// Clearing the callback stops later processing runs from calling this method again.
			chooseProcessing.setOnProcessingCallback(null);
			chooseProcessing.enableFaceInHole();
			faceInHoleName = filePath;
			{ // Face in hole photo real
				// For "/d/frame.jpg" this gives "/d/frame-alpha.png". A name that contains no
				// ".jpg" is left unchanged and fails the suffix check, so the alpha merge is
				// skipped.
				String alphaFilePath = faceInHoleName.replace(".jpg","-alpha.png");

				if (alphaFilePath.endsWith("-alpha.png")) {
					File alphaFile = new File(alphaFilePath);

					if (alphaFile.exists()) {

						File tmpFaceInHole = new File(faceInHoleName.replace(".jpg", ".png"));
						String mask = faceInHoleName.replace(".jpg", "-mask.png");
						String alpha = faceInHoleName.replace(".jpg", "-alpha.png");
						String result = faceInHoleName.replace(".jpg", ".png");
						// The merged PNG is built from the jpg, alpha and mask only once and is
						// reused on later picks. If it is still missing, an analytics event is
						// reported, but the name switches to .png either way.
						if (!tmpFaceInHole.exists()) {
							AllocationMemory.addAlphaChannel(faceInHoleName,
									alpha, mask, result);
							File tmpFaceInHoleTest = new File(faceInHoleName.replace(".jpg", ".png"));
							if (!tmpFaceInHoleTest.exists()) {
								Utils.reportFlurryEvent("addAlphaChannelFailed", result);
							}
						}
						faceInHoleName = faceInHoleName.replace(".jpg", ".png");
					}

				}

				String holeFilePath = faceInHoleName.replace(".png", "-overlay.png");
				File holeFile = new File(holeFilePath);
				double hole[] = null;
				// When an -overlay.png sibling exists, no hole is detected, so hole stays null
				// when it is passed to addPhoto. Otherwise defineHole returns at least four
				// values, which are logged, and the template is added to the view.
				if (!(holeFile.exists() && holeFilePath.endsWith("-overlay.png"))) {
					hole = ImageProcessing.defineHole(faceInHoleName);
					Log.d("FaceInHole", "hole = " + hole[0] + " " + hole[1]
							+ " " + hole[2] + " " + hole[3]);
					chooseProcessing.faceInHole.addFaceInHole(faceInHoleName);
				}

				// The already-processed temp file is used when it is ready, so earlier edits carry
				// over. Otherwise the first original file is used.
				if (chooseProcessing.faceInHoleProcessedFileReady) {
					chooseProcessing.faceInHole.addPhoto(chooseProcessing
							.getTempProcessedFileName2(), hole);
				} else {
					chooseProcessing.faceInHole
							.addPhoto(chooseProcessing.originalFileNames.get(0),
									hole);
				}

				// In app purchase start
				if (item != null) {
					stickerProductIds = item.getProductIds();
				} else {
					stickerProductIds = null;
				}

				// The reported name is the template path relative to the app's assets/sd folder.
				Utils.reportFlurryEvent("FaceInHoleChoosed", filePath.replace(chooseProcessing.getExternalFilesDir(null).toString()+ "/assets/sd/", ""));
				chooseProcessing.hideRemoveAdsButton();
				ServicesManager.instance().setCurrentService(this);
				chooseProcessing.hideGrid();
				// When not locked, the product ids are dropped, so onLocked never shows the buy
				// dialog.
				if (!locked) {
					stickerProductIds = null;
				}
				IPanel panel = panelManager.getPanel("OKCancelFaceInHole2");
				if (panel != null) {
					((OKCancelBarsPanel) panel).hideColorBar();

					// The panel shows as locked only when both the item and the click report
					// locked.
					if ((item != null) && item.locked && locked) {
						((OKCancelPanel) panel).setLocked(true);
					} else {
						((OKCancelPanel) panel).setLocked(false);
					}
					final ButtonPanel faces = (ButtonPanel) panelManager.getPanel("FaceInHole");
					if (faces.getItems().size() != 1) {
						panel.setRootPanel(panelManager.getCurrPanel());
						panelManager.ShowPanel("OKCancelFaceInHole2", panelManager.getCurrPanel());
					}
					else {
						panel.setRootPanel(panelManager.getCurrPanel());
						panelManager.ShowPanel("OKCancelFaceInHole2", panelManager.getCurrPanel());
					}
				}

			}
			final ButtonPanel faces = (ButtonPanel) panelManager.getPanel("FaceInHolePhoto");
			categoryCount = faces.getItems().size();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IOkCancelListener getOkCancelListener() {
		return new IOkCancelListener() {
			@Override
			public void onRestore() {

			}

			@Override
			public void onStop(Object... params) {

			}

			@Override
			public void onOK() {
				Utils.reportFlurryEvent("Action","Sticker");
				Log.d("FaceInHole","onOK()");
				// Clearing the cached filter makes getFilterPreset rebuild it from the current
				// photo placement when this service's preset is requested.
				filter=null;
				ServicesManager.instance().addToQueue(FaceInHolePhotoService.this.self());
				chooseProcessing.usephoto = true;
				chooseProcessing.processImage();
				if(categoryCount>1)
				panelManager.upLevel();
				chooseProcessing.hideGrid();
			}
			@Override
			public void onLocked(boolean locked_) {
				// The buy dialog appears only when the panel is locked, product ids are present
				// and none of them is purchased. Otherwise the result is applied through onOK and
				// the panel goes up one more level.
				if (locked_ && (stickerProductIds != null) && stickerProductIds.size() != 0) {
					boolean locked = true;
					if(stickerProductIds!=null)
						for (String p : stickerProductIds) {
							if (ChooseProcessingActivity.isItemPurchased(chooseProcessing, p)) {
								locked = false;
								break;
							}
						}
					if (locked) {
						chooseProcessing.showBuyDialog(stickerProductIds);
					} else {
						onOK();
						panelManager.upLevel();
					}
				} else {
					onOK();
					panelManager.upLevel();
				}
			}

			@Override
			public void onChange(Object... params) {
				try{
					// The parameters are the bar index, its type and the slider value. If one has
					// the wrong type, the cast fails and the whole change is ignored.
					int index = (Integer) params[0];
					BarTypes barType = (BarTypes) params[1];
					int delta = (Integer) params[2];
					if (index == 0 && barType == BarTypes.OPACITY && chooseProcessing.faceInHole!=null) {
						// A slider value of 60 gives brightness 1.0 and 0 gives 0.4.
						brightness = (delta + 40) / 100f ;
						chooseProcessing.faceInHole.setBrightness(brightness);
					}
					if (index == 1 && barType == BarTypes.OPACITY && chooseProcessing.faceInHole!=null) {
						// A value of 180 gives hue 0; the range is centred on 180.
						hue =  delta - 180;
						chooseProcessing.faceInHole.setHue(hue);
					}
					if (index == 2 && barType == BarTypes.OPACITY && chooseProcessing.faceInHole!=null) {
						// A value of 100 gives saturation 1.0.
						saturation = (float) (delta ) / 100 ;
						chooseProcessing.faceInHole.setSaturation(saturation);
					}
					if (index == 3 && barType == BarTypes.OPACITY && chooseProcessing.faceInHole!=null) {
						// A value of 100 gives temperature 0; 200 gives 1.0.
						temperature =  (float) (delta - 100) / 100  ;
						chooseProcessing.faceInHole.setTemperature(temperature);
					}
				} catch (ClassCastException e){}
			}

			@Override
			public void onCancel() {
				// Cancel leaves the queue untouched; it only turns the face-in-hole view off and
				// returns to the previous panel.
				chooseProcessing.disableFaceInHole();
				panelManager.upLevel();
			}

			@Override
			public void onShow() {
				IPanel panel = panelManager.getPanel("OKCancelFaceInHole2");
				if (panel != null) {
					OKCancelBarsPanel okCancelPanel = (OKCancelBarsPanel) panel;
					// The sliders are reset each time the panel appears. The stored fields keep
					// their last values until a slider changes.
					okCancelPanel.setToDefaultValues();
				}
			}

			@Override
			public void onChangeFromUser(Object... params) {

			}

		};
	}

	@Override
	public ArrayList<Preset> getFilterPreset() {
		Log.d("FaceInHole","getFilterPreset");
		ArrayList<Preset> PresetArray = new ArrayList<Preset>();

		Preset mPreset = null;

		ArrayList<Filter> filterAry = null;

		// A filter that already exists is returned as is, so repeated calls before onOK share one
		// placement.
		if (filter != null) {

			filterAry = new ArrayList<Filter>();
			filterAry.add(filter);
			Filter[] filterArray = new Filter[filterAry.size()];
			filterAry.toArray(filterArray);

                /* init new preset */
			mPreset = new Preset();
                /* set filters */
			mPreset.setFilters(filterArray);
                /* add preset to array */
			PresetArray.add(mPreset);
		} else if (chooseProcessing != null) {

			filterAry = new ArrayList<Filter>();
			FaceInHoleView.Img ImgPhoto = chooseProcessing.faceInHole.getPhoto();
			FaceInHoleView.Img ImgWithHole = chooseProcessing.faceInHole.getFaceInHole();

			double minX = ImgWithHole.getMinX();
			double minY = ImgWithHole.getMinY();
			double maxX = ImgWithHole.getMaxX();
			double maxY = ImgWithHole.getMaxY();
			Log.d("FaceInHole","minX = "+minX+ " minY = " +minY+" maxX = "+maxX+" maxY = "+maxY);
			// This is the photo centre as a fraction of the template's scaled box. With centerX
			// 300, minX 100 and scaled width 400, photoX is 0.5.
			double photoX = (ImgPhoto.getCenterX() - minX)
					/ ImgWithHole.getScaledWidth();
			double photoY = (ImgPhoto.getCenterY() - minY)
					/ ImgWithHole.getScaledHeight();
			Log.d("FaceInHole","ImgPhoto.getWidth() = "+ImgPhoto.getWidth()+" ImgPhoto.getHeight() = "+ImgPhoto.getHeight());

			Log.d("FaceInHole","ImgPhoto.getCenterX() = "+ImgPhoto.getCenterX()+" photoX = "+photoX);
			Log.d("FaceInHole","ImgPhoto.getCenterY() = "+ImgPhoto.getCenterY()+" photoY = "+photoY);
			Log.d("FaceInHole","ImgPhoto.getScaleX() = "+ImgPhoto.getScaleX()+" ImgPhoto.getScaleY() = "+ImgPhoto.getScaleY());
			Log.d("FaceInHole","ImgPhoto.getRealScaleX() = "+ImgPhoto.getRealScaleX()+" ImgPhoto.getRealScaleY = "+ImgPhoto.getRealScaleY());
			Log.d("FaceInHole","ImgPhoto.getScaledWidth() = "+ImgPhoto.getScaledWidth()+" ImgPhoto.getScaledHeight() = "+ImgPhoto.getScaledHeight());

			// This is the photo's size in template pixels. A photo scale of 0.5 over a template
			// scale of 0.25, with a source width of 800, gives 1600.
			double stickerScaleW = ImgPhoto.getScaleX()
					/ ImgWithHole.getScaleX() * ImgPhoto.getSrcWidth();
			double stickerScaleH = ImgPhoto.getScaleY()
					/ ImgWithHole.getScaleY() * ImgPhoto.getSrcHeight();

			Log.d("FaceInHole","ImgWithHole.getScaledWidth() = "+ImgWithHole.getScaledWidth()+" ImgWithHole.getScaledHeight() = "+ImgWithHole.getScaledHeight());
			Log.d("FaceInHole","stickerScaleW = "+stickerScaleW+" stickerScaleH = "+stickerScaleH);

			double stickerAngle = ImgPhoto.getAngle();

			filter = new StickerFilter();
			// A prepared -ready.png variant is used when present. Either way the path is stored
			// relative to the assets/sd folder.
			File file = new File(faceInHoleName.replace(".png", "-ready.png"));
			if (file.exists()) {
				filter.setPath(faceInHoleName.replace(
						chooseProcessing.getExternalFilesDir(null).toString() + "/assets/sd/",
						"").replace(".png", "-ready.png"));
			} else {
				filter.setPath(faceInHoleName.replace(
						chooseProcessing.getExternalFilesDir(null).toString() + "/assets/sd/",
						""));
			}

			filter.setX(photoX);
			filter.setY(photoY);
			filter.setScaleH(stickerScaleH);
			filter.setScaleW(stickerScaleW);
			filter.setAngle(stickerAngle);
			filter.setAlpha(255);
			filter.setColor(Color.TRANSPARENT);
			filter.setBrightness(brightness);

			filter.setReverseBlend(true);

			filterAry.add(filter);
			Filter[] filterArray = new Filter[filterAry.size()];
			filterAry.toArray(filterArray);

                /* init new preset */
			mPreset = new Preset();
                /* set filters */
			mPreset.setFilters(filterArray);
                /* add preset to array */
			PresetArray.add(mPreset);
		}

		return PresetArray;
	}


	@Override
	public void onStartLoad() {

	}

	@Override
	public void onBitmapReady(String strPath) {
		// A loaded bitmap is used as the template with no item and unlocked, so the purchase check
		// never shows the buy dialog for it.
		algBlend = true;
		prepareFaceInHole(strPath, null, false);
	}


	@Override
	public void onBitmapLoadError(String path, boolean oom, String errCode) {

	}

}
