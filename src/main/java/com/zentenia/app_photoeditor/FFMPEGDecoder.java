/*
 * Builds a short video by reading frames of a fixed movie in the app's external files folder and
 * finding a dark spot in the matching frame of a mask movie. It draws a head picture centred on
 * that spot and passes each finished frame to a SequenceEncoder. As an AsyncTask, it runs the
 * frame loop in doInBackground and reports to the OnEncoding listener on the main thread. The
 * listener gets onStart before the work, onAddFrame with each encoded frame's index, and onFinish
 * with the output path on success or an empty string on failure or cancel. The listener must be
 * set before startEncoding for any callback to arrive.
 */
package com.zentenia.app_photoeditor;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

public class FFMPEGDecoder extends AsyncTask<Void, Integer, Integer> implements IEncoder{
	
	private static final String TAG = "DECODER";
	/**
	 * Folder and file name of the output video; they are also joined with a slash to form the path
	 * passed to onStart and onFinish.
	 */
	private String path; 
	private String name;
	private Context context;
	/**
	 * Optional listener; every callback checks it for null before using it.
	 */
	private OnEncoding onEncoding;
	
	@Override
	public void setOnEncoding(OnEncoding onEncoding) {
		this.onEncoding = onEncoding;
	}		
	
	public FFMPEGDecoder(Context context, String path, String name) {
		this.path = path;
		this.name = name;
		this.context = context;
	}
		
	@Override
	protected void onPreExecute() {
		if(onEncoding != null){
			onEncoding.onStart(path + "/" + name);
		}
	}
	
	/**
	 * Decodes one frame with jcodec, converts it to RGB, and packs the plane-0 samples three at a
	 * time into opaque ARGB ints for a new ARGB_8888 bitmap. Returns null when reading or decoding
	 * throws.
	 */
	private Bitmap getBitmapFrame(File file, int frame) {
		Bitmap bitmap = null;
	    try {
	        Picture picture = FrameGrab.getNativeFrame(file, frame);
	        Transform t = ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB);
		    Picture pic1 = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		    t.transform(picture, pic1);		    
		    int[][] data = pic1.getData();
		    int[] rgbBuf = new int[pic1.getWidth()*pic1.getHeight()];
			for (int i = 0, j = 0; i < pic1.getWidth()*pic1.getHeight()*3; i += 3, j++) {
		        int r, g, b;
		        // jcodec holds each pixel as B, G, R, so r is blue here and goes in the low byte.
		        // The byte cast followed by adding 256 keeps only the low 8 bits as 0..255. For
		        // example, 300 becomes 44.
		        r = (byte) data[0][i];
		        r = r >= 0 ? r : r + 256;
		        g = (byte) data[0][i + 1];
		        g = g >= 0 ? g : g + 256;
		        b = (byte) data[0][i + 2];
		        b = b >= 0 ? b : b + 256;
		        // Alpha is forced to 0xff. For example, samples 10, 20, 30 give 0xff1e140a, with
		        // the first sample in the low byte.
		        int argb = 0xff000000 | (b << 16) | (g << 8) | r;
		        rgbBuf[j] = argb;
		    }		    
		    bitmap = Bitmap.createBitmap(pic1.getWidth(), pic1.getHeight(), Bitmap.Config.ARGB_8888);	     
		    bitmap.setPixels(rgbBuf, 0, pic1.getWidth(), 0, 0, pic1.getWidth(), pic1.getHeight());		    			     
	    } catch (IOException e) {
	        Log.e(TAG, "IO", e);
	    } catch (JCodecException e) {
			e.printStackTrace();
		}
	    
	    return bitmap;
	 }
	
	// Center of the bounding box of the dark (low red) pixels in the mask frame
	private Point getMaskCoords(File mask, int frameNumber) {
		Bitmap bitmap = getBitmapFrame(mask, frameNumber);
		int xMin = Integer.MAX_VALUE, xMax = 0;
		int yMin = Integer.MAX_VALUE, yMax = 0;
		for (int i = 0; bitmap != null && i < bitmap.getWidth(); i++) {
			for (int j = 0; j < bitmap.getHeight(); j++) {
				int pixel = bitmap.getPixel(i, j);
				// Only the red channel is tested. For example, dark pixels spanning x 10 to 30 and
				// y 40 to 60 give a center of (20, 50).
				if (Color.red(pixel) < 10){
					xMin = Math.min(i, xMin);
					yMin = Math.min(j, yMin);
					xMax = Math.max(i, xMax);
					yMax = Math.max(j, yMax);
				}
			}								
		}
		
		// If no pixel has red below 10, or the frame can't be read, the minima stay at
		// Integer.MAX_VALUE and the maxima at 0, so the center comes out as (1073741823, 1073741823).
		Point center = new Point((xMax + xMin)/2, (yMax + yMin)/2);
		return center;
	}
	
	/**
	 * Writes the bitmap as lossless PNG and then recycles it, so the caller must not use the
	 * bitmap afterwards. Errors are only printed.
	 */
	private void saveBitmap(String path, Bitmap bitmap){
		try {
			
			try (OutputStream fout = new FileOutputStream(path)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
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
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected Integer doInBackground(Void... params) {
		// The input and mask movies have fixed names; frame i of the mask locates the head for
		// frame i of the input.
		String pathInput = context.getExternalFilesDir(null).toString() 
				+ "/" + "assets/movies/" + "mp4.mp4";
		String pathMask = context.getExternalFilesDir(null).toString() 
				+ "/" + "assets/movies/" + "r_mp4.mp4";
		// Only the first 45 frames are read, and the encoder is given the same count.
		int numFrames = 45;
		File input = new File(pathInput);		
		// Frame 0 is read once only to learn the output size, then recycled.
		Bitmap bitmap = getBitmapFrame(input, 0);
		if(bitmap == null){
			// A movie that can't be read gives no file.
			return -1;
		}
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		bitmap.recycle();
		Log.d("GRAB_MOVIE", "width = " + width + " height = " + height);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Decodes the head at half its width and height.
		opt.inSampleSize = 2;
		Bitmap bitmapHead = BitmapFactory.decodeFile(context.
				getExternalFilesDir(null).toString() 
				+ "/" + "assets/movies/" + "head.png", opt);
				
		try {
	        SequenceEncoder sequenceEncoder = new SequenceEncoder(
	        		new File(path, name), width, height, numFrames, 80);	         
	        for (int i = 0; i < numFrames; i++) {
	        	if(isCancelled()){
	        		return -1;
	        	}
	        	bitmap = getBitmapFrame(input, i);	
	        	// A frame that fails to decode is skipped and reports no progress, so the output
	        	// can hold fewer than 45 frames.
	        	if(bitmap == null){
	        		Log.d("GRAB_MOVIE", "ERROR: Bitmap is NULL!!!!!!!!!!");
	        		continue;
	        	}
	        	
	        	Point center = getMaskCoords(new File(pathMask), i); 
	        	Log.d("GRAB_MOVIE", "center.x = " + center.x + " center.y = " + center.y);
	        	
	        	Canvas canvas = new Canvas(bitmap);
	        	// Subtracting half the head size centers the head on the mask point. For a center
	        	// of (200, 150) and a 100 by 80 head, the top left is (150, 110).
	        	canvas.drawBitmap(bitmapHead, 
	        			center.x - bitmapHead.getWidth()/2, 
	        			center.y - bitmapHead.getHeight()/2, null);
	        	
	        	// The frame bitmap is recycled only after fromBitmap has copied its pixels into
	        	// the picture.
	        	sequenceEncoder.encodeNativeFrame(fromBitmap(bitmap));    	
	        	bitmap.recycle();
	        	publishProgress(i);
	        }    	
	        // Reached only once the loop completes; a cancel returns before this call.
	        sequenceEncoder.finish();	        	
	    } catch (IOException e) {
	        Log.e(TAG, "IO", e);
	        return -1;
	    }
		bitmapHead.recycle();
		return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		if(onEncoding != null){
			// A result of 0 means success; -1, from an unreadable movie or an IO error, sends an
			// empty string.
			onEncoding.onFinish(result == 0 ? path + "/" + name : "");	
		}		
	}
	
	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute after a cancel, so the listener still gets
		// an onFinish.
		if(onEncoding != null){
			onEncoding.onFinish("");	
		}
		super.onCancelled();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		if(onEncoding != null){
			// values[0] is the index of the frame just encoded, not a percentage.
			Log.d("GRAB_MOVIE", "progress = " + values[0]);
			onEncoding.onAddFrame(values[0]);	
		}		
	}
	 
	/**
	 * Allocates an RGB picture the size of the bitmap and fills it through the two-argument
	 * overload.
	 */
	public static Picture fromBitmap(Bitmap src) {

		Picture dst = Picture.create(src.getWidth(), src.getHeight(),
				ColorSpace.RGB);
		fromBitmap(src, dst);
		return dst;
	}

	public static void fromBitmap(Bitmap src, Picture dst) {
		Log.d("MOVIE", "before fromBitmap");
		// Plane 0 of an RGB picture holds three ints per pixel, row by row, which matches the
		// offsets stepped below.
		int[] dstData = dst.getPlaneData(0);

		int[] packed = new int[src.getWidth() * src.getHeight()];

		src.getPixels(packed, 0, src.getWidth(), 0, 0,
				src.getWidth(), src.getHeight());

		for (int i = 0, srcOff = 0, dstOff = 0; i < src.getHeight(); i++) {
			for (int j = 0; j < src.getWidth(); j++, srcOff++, dstOff += 3) {
				int rgb = packed[srcOff];
				// Writes red, green, blue in that order and drops alpha; 0xff102030 becomes 16,
				// 32, 48.
				dstData[dstOff] = (rgb >> 16) & 0xff;
				dstData[dstOff + 1] = (rgb >> 8) & 0xff;
				dstData[dstOff + 2] = rgb & 0xff;
			}
		}
		Log.d("MOVIE", "after fromBitmap");
		
	} 	

	@Override
	public void cancelEncoding(boolean mayInterruptIfRunning) {
		// doInBackground notices the cancel at the start of the next frame.
		cancel(mayInterruptIfRunning);		
	}


	@Override
	public void startEncoding() {
		// An AsyncTask can be executed only once, so each encoding needs a new instance.
		execute();		
	}	
}
