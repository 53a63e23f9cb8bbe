package com.evsalio.screenrecorder;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import java.util.Map;
import java.util.TreeMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** Stand-in for the device's decoder: scales the last frame at or before the time to fit the size. */
@Implements(MediaMetadataRetriever.class)
public class ShadowDecodingMetadataRetriever extends ShadowMediaMetadataRetriever {
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight, MediaMetadataRetriever.BitmapParams params) {
        Map<Object, Map<Long, Bitmap>> frames = ReflectionHelpers.getStaticField(ShadowMediaMetadataRetriever.class, "frames");
        // Ignores option and params and always takes the frame at or before timeUs, whereas the
        // platform picks the frame by option.
        Map.Entry<Long, Bitmap> entry = new TreeMap<>(frames.get(ReflectionHelpers.getField(this, "dataSource"))).floorEntry(timeUs);
        Bitmap frame = entry.getValue();
        float scale = Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
    }
}
