package com.zentenia.core;

/**
 * The image type that ProcessingCallback.onBitmapCreated(Image2) names.
 */
public class Image2 {
}
