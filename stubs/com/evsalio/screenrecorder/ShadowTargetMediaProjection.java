package com.evsalio.screenrecorder;

import android.media.projection.MediaProjection;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the platform's switch: a device requires the projection callback from target 34. */
@Implements(MediaProjection.class)
public class ShadowTargetMediaProjection {
    @Implementation
    protected boolean shouldMediaProjectionRequireCallback() {
        return RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
    }
}
