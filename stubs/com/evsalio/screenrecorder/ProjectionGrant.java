package com.evsalio.screenrecorder;

import android.app.ActivityOptions.LaunchCookie;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.RemoteException;

/** Stand-in for the system's screen-capture grant, which the consent's result carries on "allow". */
public class ProjectionGrant extends IMediaProjection.Stub {
    private IMediaProjectionCallback callback;

    @Override public void start(IMediaProjectionCallback callback) { this.callback = callback; }
    @Override public void stop() throws RemoteException {
        callback.onStop();
        callback = null;
    }
    @Override public boolean isValid() { return callback != null; }
    @Override public boolean canProjectAudio() { return false; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    /**
     * Callbacks passed here are dropped, unlike the system's grant, which keeps them and tells
     * them of a stop; only the callback given to start hears onStop.
     */
    @Override public void registerCallback(IMediaProjectionCallback callback) { }
    @Override public void unregisterCallback(IMediaProjectionCallback callback) { }
    @Override public LaunchCookie getLaunchCookie() { return null; }
    @Override public void setLaunchCookie(LaunchCookie launchCookie) { }
    @Override public int getTaskId() { return -1; }
    @Override public void setTaskId(int taskId) { }
    @Override public void notifyVirtualDisplayCreated(int displayId) { }
}
