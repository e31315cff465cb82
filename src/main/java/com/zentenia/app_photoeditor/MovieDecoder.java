/*
 * Turns a clip's extracted JPEG frames into a face-in-hole video, and setImgPhoto must run first.
 * setImgPhoto places the user photo under a mask with a hole to make the head bitmap.
 * doInBackground reads per-frame placement points for the clip, draws the head onto each numbered
 * frame with that frame's position, scale and rotation, and saves the results as numbered JPEGs in
 * a temp folder. onPostExecute then runs ffmpeg to join those frames with the clip's audio into an
 * MP4. Paths pass between the stages through the static Commons folders, and the OnEncoding
 * listener hears start, percentage progress, the switch to MP4 creation, and a final path or empty
 * string.
 */
package com.zentenia.app_photoeditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.zentenia.video.MaskInfo;
import com.zentenia.video.VideoPointsStructure;
import com.zentenia.views.FaceInHoleView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import record.video.Commons;

public class MovieDecoder extends AsyncTask<Void, Integer, Integer> implements IEncoder{
	
	private Context context;
	private String outputPath;
	private String outputFileName;
	/**
	 * Composite head from setImgPhoto, drawn onto every frame.
	 */
	private Bitmap bitmapHead;
	private Bitmap bitmapWithHole;
	private OnEncoding onEncoding;
	private FFmpeg ffmpeg;
	/**
	 * Nanosecond timestamps used only to log how long the frame drawing took.
	 */
	private Long startTime;
	private Long endTime;
	private String clipName;
	/**
	 * Prefix of every input frame path; a five-digit number and .jpg are appended, so frame 7 is
	 * frames/<clipName>00007.jpg.
	 */
	String inputPath;
	/**
	 * Path of the video ffmpeg is asked to write; the failure callback empties it before onFinish
	 * reads it.
	 */
	String resPath;
	/**
	 * Set once all frames are saved; from then on, progress updates call onCreateMP4 instead of
	 * onProgress.
	 */
	private boolean createMP4 = false;
	BitmapFactory.Options options = new BitmapFactory.Options();
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public MovieDecoder(Context context, String clipName, String outputPath, String outputFileName) {
		this.outputPath = outputPath;
		this.outputFileName = outputFileName;
		this.context = context;
		this.clipName = clipName;
		
		// Frames must decode as mutable bitmaps, because a Canvas cannot draw into an immutable
		// one.
		options.inMutable = true;
		
		inputPath = context.
				getExternalFilesDir(null).toString() + "/" + "assets/movies/"		
				+ clipName + "/" + "frames/" + clipName;
	}
	
	@Override
	public void setOnEncoding(OnEncoding onEncoding) {
		this.onEncoding = onEncoding;
	}
	
	/**
	 * Decodes the head photo and the mask with alpha, then replaces bitmapHead with the composite
	 * from createHead; doInBackground needs this to have run. The two Img objects describe each
	 * picture's placement on screen.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void setImgPhoto(double holeInPng[], FaceInHoleView.Img imgPhoto, FaceInHoleView.Img imgFaceInHole,
			String pathHead, String pathWithHole){
				
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = false;
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		o.inMutable = true;
		
		bitmapHead = BitmapFactory.decodeFile(pathHead, o);
		bitmapWithHole = BitmapFactory.decodeFile(pathWithHole, o);	
		bitmapWithHole.setHasAlpha(true);
		bitmapHead.setHasAlpha(true);
				
		bitmapHead = createHead(bitmapHead, bitmapWithHole, imgPhoto, imgFaceInHole);	
	}

	// Places the photo under the mask and cuts out everything the mask covers
	private Bitmap createHead(Bitmap photo, Bitmap mask, FaceInHoleView.Img infoPhoto, FaceInHoleView.Img infoMask) {
		int iMaskWidth = mask.getWidth();
		int iMaskHeight = mask.getHeight();
		Bitmap bmpHead = Bitmap.createBitmap(iMaskWidth, iMaskHeight,
				Bitmap.Config.ARGB_8888);
		
		Paint maskPaint = new Paint();
		// DST_OUT keeps the existing pixels scaled by one minus the mask's alpha, so the photo
		// survives only where the mask is transparent.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		
		// The photo is scaled by the ratio of the two on-screen scales. dStepX and dStepY give
		// where the photo center sits, as a fraction of the mask's on-screen box.
		double dScaledValue = infoPhoto.getScaleX() / infoMask.getScaleX();
		double dStepX = (infoPhoto.getCenterX() - infoMask.getMinX()) 
				/ infoMask.getScaledWidth();
		double dStepY = (infoPhoto.getCenterY() - infoMask.getMinY()) 
				/ infoMask.getScaledHeight();
		Matrix m = new Matrix();
		m.postScale((float)dScaledValue, (float)dScaledValue);
		// Maps that fraction onto mask pixels and backs off half the scaled photo. For example,
		// mask min x 100, scaled width 400 and photo center 300 give 0.5; an 800 px mask, a 200 px
		// photo and a scale of 1.5 then give 400 - 150 = 250.
		float photoTranslateX = (float) (iMaskWidth * dStepX - photo.getWidth()
				/ 2 * (float)dScaledValue);
		float photoTranslateY = (float) (iMaskHeight * dStepY - photo.getHeight()
				/ 2 * (float)dScaledValue);
		m.postTranslate(photoTranslateX, photoTranslateY);

		// The photo is drawn first and the mask second, because DST_OUT cuts from whatever is
		// already drawn.
		Canvas maskCanvas = new Canvas(bmpHead);
		maskCanvas.drawBitmap(photo, m, null);
		maskCanvas.drawBitmap(mask, 0, 0, maskPaint);

		return bmpHead;		
	}
	
	@Override
	protected void onPreExecute() {
		if(onEncoding != null){
			onEncoding.onStart(outputPath + "/" + outputFileName);
		}
	}
			
	/**
	 * Saves as JPEG at quality 90, matching the .jpg names ffmpeg reads; the bitmap is recycled
	 * after writing.
	 */
	private void saveBitmap(String path, Bitmap bitmap){
		try {
			
			try (OutputStream fout = new FileOutputStream(path)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fout);
				fout.flush();
			}
			
			if(bitmap!=null && !bitmap.isRecycled())
			{
				 bitmap.recycle();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	 
	/**
	 * Left-pads the number with zeros to five digits, so 42 becomes 00042; numbers of five or more
	 * digits are left as they are. This matches the %05d pattern given to ffmpeg.
	 */
	private String appendNumberToFileName(String file, int number, String format){
		String numberString = "" + number;
		int numberLen = numberString.length();
		switch (numberLen){
			case 1:
				numberString = "0000" + numberString;
				break;
			case 2:
				numberString = "000" + numberString;
				break;
			case 3:
				numberString = "00" + numberString;
				break;
			case 4:
				numberString = "0" + numberString;
				break;
		}
		
		String result = file + numberString + format;
		return result;
	}
	
	/**
	 * Builds the same five-digit name as appendNumberToFileName and decodes it with the mutable
	 * options. A missing or unreadable file gives null.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private Bitmap getBitmapFrame(int numberOfFrame){
		String number = "" + numberOfFrame;
		int numberLen = number.length();
		switch (numberLen){
			case 1:
				number = "0000" + number;
				break;
			case 2:
				number = "000" + number;
				break;
			case 3:
				number = "00" + number;
				break;
			case 4:
				number = "0" + number;
				break;
		}
		
		String inputFileName = inputPath + number + ".jpg";
		Bitmap result = BitmapFactory.decodeFile(inputFileName, options);
				
		return result;
	}	
	
	public void loadFFMpegBinary(final Context context) {
        try {
            // Failure can arrive through this callback or as a thrown exception; both show the
            // same toast.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() { 	                	
                    Toast.makeText(context, "FFmpeg is not supported on your device", Toast.LENGTH_LONG).show();
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // This runs on the worker thread, and a toast needs the main one.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context, "FFmpeg is not supported on your device", Toast.LENGTH_LONG).show());
        }
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected Integer doInBackground(Void... params) {
		// With no points file no frames are made, and null tells onPostExecute to report an empty
		// result.
		VideoPointsStructure reader = VideoPointsStructure.readStructure(context, clipName);
		if (reader == null){
			Log.d("GRAB_MOVIE", "points file not found.");
			return null;
		}
		List<MaskInfo> infoList = reader.getPoints();
		
		// The number of point entries, not the number of frame files, sets how many frames are
		// tried.
		int numberOfFrames = infoList.size();
		startTime = System.nanoTime();
		
		Canvas canvas = new Canvas();
		int width = reader.width, height = reader.height;
		Log.d("GRAB_MOVIE", "width = " + width + " height = " + height);		

		// These static folders are read again in onPostExecute to find the frames and to place the
		// video.
		Commons.mediaDirectory = new File(outputPath);
		Commons.tempDirectory = new File(outputPath, "/temp");
		Commons.mediaDirectory.mkdirs();
		Commons.tempDirectory.mkdirs();
		
		// Frame files are named after the output name with .png removed, then the padded number
		// and .jpg.
		String nameWithValue = outputFileName.replace(".png", "");
		String formatFile = ".jpg";
		for (int i = 0; i < numberOfFrames; i++) {
        	if(isCancelled()){
        		return -1;
        	}
        	
        	// Percent done before this frame; frame 30 of 120 reports 25.
        	publishProgress(i*100/numberOfFrames); 
        	
        	Bitmap bitmap = getBitmapFrame(i);
        	if(bitmap == null){
        		// A missing frame is skipped, which leaves a gap in the numbered sequence.
        		continue;
        	}
        	else{
        		MaskInfo info = infoList.get(i);   
	        	canvas.setBitmap(bitmap);
	        	float scale = info.scale;
	        	Matrix mScale =  new Matrix();
    			// x and y are where the scaled head's top left must land so that its center sits
    			// on origin. A 200 px head at scale 0.5 around origin x 300 gives x = 250.
    			float x = info.origin.x - bitmapHead.getWidth()/2*info.scale;
    			float y = info.origin.y - bitmapHead.getHeight()/2*info.scale;
	        	mScale.postRotate(info.rotation, bitmapHead.getWidth()/2, bitmapHead.getHeight()/2);
	        	// Translating by x/scale before scaling by scale moves the rotated head by exactly
	        	// x, y in the end, while the rotation stays about the head's own center.
	        	mScale.postTranslate(1.0f/scale*x, 1.0f/scale*y);
	        	mScale.postScale(scale, scale);	        		        		        	
	        	canvas.drawBitmap(bitmapHead, mScale, null);
	        	
	        	Log.d("GRAB_MOVIE", "frame(" + i + ") dx = " + x + " dy = " + y);
	        	Log.d("GRAB_MOVIE", "frame(" + i + ") scale = " + scale);
	        	
	        	saveBitmap(Commons.tempDirectory + "/"+ 
	        			appendNumberToFileName(nameWithValue, i, formatFile), bitmap);
	        	bitmap.recycle();
        	}
        	
        	
        }
		
		// From here on, onProgressUpdate routes to onCreateMP4; publishing 0 triggers that call.
		createMP4 = true;
		
		publishProgress(0);
		// ffmpeg is only assigned here, and onPostExecute depends on this line having run.
		ffmpeg = FFmpeg.getInstance(context);
		loadFFMpegBinary(context);
		
	    endTime = System.nanoTime();
	    Log.d("GRAB_MOVIE", "Elapsed time: " + (endTime - startTime));
				
		bitmapHead.recycle();
		bitmapHead = null;
		
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(result == null){
			// Without points no frames were made, so there is no video.
			if(onEncoding != null){
				onEncoding.onFinish("");
			}
			return;
		}
		// Rebuilds the frame file pattern used above, with %05d standing for the padded number.
		String frames = outputFileName.replace(".png", "");
	    String formatFile = ".jpg";
	    String cmdFramesOut = "%05d";
	    String cmdFramesIn = frames + cmdFramesOut + formatFile;
	    
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        // The video name begins with a dot and carries the local date and time, to the second.
        String outputVideoFileName = Commons.mediaDirectory + "/.faceinhole_" + sdf.format(new Date())+ "_" + "video"+ ".mp4";
        // Both the audio and the frames are read at 15 per second, and the result is encoded as
        // MPEG-4 at 1500k.
        String finalCommand = "-r 15 -i " + context.getExternalFilesDir(null).toString()
		+ "/assets/movies/" + clipName + "/audio.mp3"
		+ " -f image2 -r 15"				                    		
		+" -i "+Commons.tempDirectory + "/" + cmdFramesIn
		+" -b 1500k -vcodec mpeg4 -strict -2 -r 15 "
		+ outputVideoFileName;
        resPath = outputVideoFileName;
        // Arguments are split on single spaces, so no path in the command may contain a space.
        String[] command = finalCommand.split(" ");
        
	    try {
	    		
			// ffmpeg runs after this method returns; the listener learns of the end through
			// onFinish below.
			ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {				
				
				@Override
				public void onStart() {}
				
				@Override
				public void onSuccess(String message) {
					Log.d("ffmpeg", "success = " + message);
				}
				
				@Override
				public void onProgress(String message) {
					Log.d("ffmpeg", message);
				}
				
				@Override
				public void onFailure(String message) {
					Log.d("ffmpeg", "fail = " + message);
					// An empty path tells the listener that no video was made.
					resPath = "";
				}
				
				@Override
				public void onFinish() {
					Log.d("ffmpeg", "finish!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

					if(onEncoding != null){
						// This runs after ffmpeg succeeds or fails; a failure has emptied resPath.
						onEncoding.onFinish(resPath);	
					}
				}
			});
		} catch (FFmpegCommandAlreadyRunningException e) {}
		
	}
	
	@Override
	protected void onCancelled() {
		if(onEncoding != null){
			onEncoding.onFinish("");	
		}
		super.onCancelled();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		// Before createMP4 is set, values[0] is a percentage; afterwards the value is ignored.
		if(onEncoding != null && !createMP4){
			onEncoding.onProgress(values[0]);	
		}
		
		if(onEncoding != null && createMP4){
			onEncoding.onCreateMP4();	
		}
	}
	
	/**
	 * Uses the same RGB packing as FFMPEGDecoder: three ints per pixel, red first, alpha dropped.
	 */
	public static Picture fromBitmap(Bitmap src) {

		Picture dst = Picture.create(src.getWidth(), src.getHeight(),
				ColorSpace.RGB);
		fromBitmap(src, dst);
		return dst;
	}

	public static void fromBitmap(Bitmap src, Picture dst) {
		int[] dstData = dst.getPlaneData(0);

		int width = src.getWidth();
		int height = src.getHeight();
		
		int[] packed = new int[width * height];
		src.getPixels(packed, 0, src.getWidth(), 0, 0, width, height);

		for (int i = 0, srcOff = 0, dstOff = 0; i < height; i++) {
			for (int j = 0; j < width; j++, srcOff++, dstOff += 3) {
				int rgb = packed[srcOff];
				dstData[dstOff] = (rgb >> 16) & 0xff;
				dstData[dstOff + 1] = (rgb >> 8) & 0xff;
				dstData[dstOff + 2] = rgb & 0xff;
			}
		}
		
	} 

	@Override
	public void cancelEncoding(boolean mayInterruptIfRunning) {
		// doInBackground checks for a cancel before each frame; once cancelled, onCancelled sends
		// an empty path.
		cancel(mayInterruptIfRunning);		
	}


	@Override
	public void startEncoding() {
		// An AsyncTask runs only once, so each video needs a new instance.
		execute();		
	}	
}
