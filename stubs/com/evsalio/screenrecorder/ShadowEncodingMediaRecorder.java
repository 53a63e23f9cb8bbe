package com.evsalio.screenrecorder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Stand-in for the device's encoder: stop() leaves the output file and records, for the retriever,
 * the video's width, height and duration and a blank first frame of that size.
 */
@Implements(MediaRecorder.class)
public class ShadowEncodingMediaRecorder extends ShadowMediaRecorder {
    private long startTime;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        String path = getOutputPath();
        try {
            new File(path).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + getVideoWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + getVideoHeight());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + (SystemClock.elapsedRealtime() - startTime));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888));
    }
}
