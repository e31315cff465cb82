package com.zentenia.app_photoeditor;

import java.io.File;
import java.io.IOException;

/**
 * H.264 frames in an MP4 file, through jcodec's encoder, which takes the size from the frames.
 */
public class SequenceEncoder extends org.jcodec.api.SequenceEncoder {

	public SequenceEncoder(File out, int width, int height, int numFrames, int quality)
			throws IOException {
		super(out);
	}
}
