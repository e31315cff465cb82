package com.zentenia.app_photoeditor;

import static com.zentenia.app_photoeditor.Screen.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FaceInHolePhotoTest {

	@Test
	public void opensOnAPickedPhoto() throws Exception {
		ChooseProcessingActivity activity = startWithPhoto(Color.RED);
		String photo = activity.originalFileNames.get(0);
		assertColor(Color.RED, BitmapFactory.decodeFile(photo).getPixel(25, 25));
		assertEquals("Face in Hole", activity.getTitle().toString());
	}

	@Test
	public void bakesThePhotoIntoTheTemplatesHole() throws Exception {
		ChooseProcessingActivity activity = startWithPhoto(Color.RED);
		png(activity, "assets/sd/faceinhole/background_1.png", 100, 100, Color.BLUE, 40, 60);
		click(activity, "Photo");
		click(activity, "background_1.png");
		assertEquals(View.VISIBLE, activity.faceInHole.getVisibility());
		click(activity, "OK");
		waitFor(() -> activity.faceInHoleProcessedFileReady);
		Bitmap result = BitmapFactory.decodeFile(activity.getTempProcessedFileName2());
		assertEquals(100, result.getWidth());
		assertColor(Color.RED, result.getPixel(50, 50));
		assertColor(Color.BLUE, result.getPixel(10, 90));
	}
}
