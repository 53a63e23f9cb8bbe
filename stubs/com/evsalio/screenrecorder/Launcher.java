package com.evsalio.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stand-in for Android, the host: binds RecordService, opens MainActivity and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        bind();
        MainActivity activity = open(new Intent());
        System.out.println(activity.getTitle());
        for (int id : new int[]{R.id.btn_record, R.id.btn_settings, R.id.tv_path}) {
            System.out.println("[" + ((TextView) activity.findViewById(id)).getText() + "]");
        }
    }

    static RecordService bind() {
        Application application = RuntimeEnvironment.getApplication();
        RecordService service = Robolectric.setupService(RecordService.class);
        ComponentName name = new ComponentName(application, RecordService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        return service;
    }

    static MainActivity open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The user's "allow" on the screen-capture consent. */
    static void allow(MainActivity activity) {
        // No consent dialog is shown: the result comes back at once as RESULT_OK carrying a
        // ProjectionGrant, where a device waits for the user's choice.
        Intent grant = new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new ProjectionGrant());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, grant);
    }
}
