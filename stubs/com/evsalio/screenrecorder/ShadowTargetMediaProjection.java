package com.evsalio.screenrecorder;

import android.media.projection.MediaProjection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the platform's compatibility switch: Robolectric turns every compatibility change on,
 * while a device asks for a MediaProjection callback before capture only from target SDK 34.
 */
@Implements(MediaProjection.class)
public class ShadowTargetMediaProjection {
    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
    }
}
