package com.evsalio.screenrecorder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import java.io.FileOutputStream;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.Util;

/** Stand-in for the device's encoder: opens the file, and leaves its size, duration and any frame. */
@Implements(MediaRecorder.class)
public class ShadowEncodingMediaRecorder extends ShadowMediaRecorder {
    private long startTime;

    @Override
    @Implementation
    protected void prepare() {
        try {
            new FileOutputStream(getOutputPath()).close();
        } catch (IOException e) {
            throw Util.sneakyThrow(e);
        }
        super.prepare();
    }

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
        long duration = SystemClock.elapsedRealtime() - startTime;
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + getVideoWidth());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + getVideoHeight());
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
        // Stop always succeeds here, leaving an empty file plus one blank frame only if time
        // passed; the platform writes encoded video and throws from stop when no data arrived.
        if (duration > 0) {
            ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(getVideoWidth(), getVideoHeight(), Bitmap.Config.ARGB_8888));
        }
    }
}
