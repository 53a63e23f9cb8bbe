/*
 * Robolectric tests that drive MainActivity against a live RecordService bound through Launcher,
 * with shadow classes standing in for the recorder, the frame decoder and the capture grant.
 * Before each test a fresh service is bound and the activity opened; after each test any recording
 * is stopped. record() clicks the button, answers the consent with allow, and reads the settings
 * the service applied from its recorder's shadow. Time moves on the paused main looper's clock,
 * and titleAfter also waits in real time for the notification's timer.
 */
package com.evsalio.screenrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.util.Base64;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private RecordService service;
    private MainActivity activity;

    @Before
    public void open() {
        // Binding must come first: the activity's bindService only connects because Launcher.bind
        // has already registered this service's binder.
        service = Launcher.bind();
        activity = Launcher.open(new Intent());
    }

    @After
    public void stopTimer() {
        // This also runs when nothing is recording; a stop with no recording returns null, as
        // recordButtonStopsAndStoresTheVideo shows.
        service.stopRecord();
    }

    private ShadowEncodingMediaRecorder record() {
        activity.findViewById(R.id.btn_record).performClick();
        Launcher.allow(activity);
        // Reads the service's private field by the name mediaRecorder, so renaming that field
        // breaks every test that records.
        return Shadow.extract(ReflectionHelpers.getField(service, "mediaRecorder"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Notification notification() {
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private String titleAfter(int seconds) throws InterruptedException {
        // The title follows the looper's clock, not the sleep: 125 s shows 02:05, and a further
        // 3600 s gives 3725 s, shown as 01:02:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(1100); // the Timer runs on real time
        shadowOf(Looper.getMainLooper()).idle();
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void opensBoundToRecordServiceWithStartLabel() {
        assertSame(service, ReflectionHelpers.getField(activity, "recordService"));
        assertEquals(activity.getString(R.string.record_start), text(R.id.btn_record));
    }

    @Test
    public void recordButtonStartsAConfiguredRecording() {
        ShadowEncodingMediaRecorder recorder = record();

        assertEquals(activity.getString(R.string.toast_record_start), ShadowToast.getTextOfLatestToast());
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(activity.getString(R.string.record_stop), text(R.id.btn_record));
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.getVideoEncoder());
        // 5 * 1024 * 1024 is 5242880 bits per second.
        assertEquals(5 * 1024 * 1024, recorder.getVideoEncodingBitRate());
        assertEquals(24, recorder.getVideoFrameRate());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(application.getResources().getDisplayMetrics().widthPixels, recorder.getVideoWidth());
        assertEquals(application.getResources().getDisplayMetrics().heightPixels, recorder.getVideoHeight());
        String folder = new File(Environment.getExternalStorageDirectory(), "XMRecord").getPath();
        // Expects XMRecord/Record_, then 8 digits, an underscore, 6 digits and .mp4.
        assertTrue(recorder.getOutputPath().matches(folder + "/Record_\\d{8}_\\d{6}\\.mp4"));
        // A second start while a recording runs returns false.
        assertFalse(service.startRecord());
    }

    @Test
    public void unwritableFolderLeavesTheRecordingStopped() throws Exception {
        // A plain file named XMRecord takes the folder's place, so the recording cannot start and
        // the label stays on start.
        new File(Environment.getExternalStorageDirectory(), "XMRecord").createNewFile();
        record();
        assertEquals(activity.getString(R.string.record_start), text(R.id.btn_record));
    }

    @Test
    public void notificationTitleShowsElapsedTime() throws InterruptedException {
        record();
        assertTrue(titleAfter(125).endsWith("...02:05"));
        assertTrue(titleAfter(3600).endsWith("...01:02:05"));
    }

    @Test
    public void recordButtonStopsAndStoresTheVideo() {
        SharedPreferences thumbnails = application.getSharedPreferences("videoFile", Context.MODE_PRIVATE);
        record();
        // No clock time passes here, so the shadow recorder's duration is 0 and it adds no frame
        // to make a thumbnail from.
        activity.findViewById(R.id.btn_record).performClick(); // at once: no frame, so no thumbnail
        assertTrue(thumbnails.getAll().isEmpty());
        record();
        // One second on the looper's clock gives a positive duration, so the shadow adds one
        // frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.btn_record).performClick();

        String path = text(R.id.tv_path);
        assertTrue(new File(path).exists());
        String thumbnail = thumbnails.getString(path, null);
        // Thumbnails are stored under the video path as Base64 PNG; bytes 1 to 3 of the PNG
        // signature spell PNG.
        assertEquals("PNG", new String(Base64.decode(thumbnail, Base64.DEFAULT), 1, 3));
        Intent scan = shadowOf(application).getBroadcastIntents().get(1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(path)), scan.getData());
        assertNull(notification());
        assertNull(service.stopRecord());
    }

    @Test
    public void notificationTapStopsTheRecording() throws Exception {
        record();
        // Sends the notification's PendingIntent as a tap would, and idle then lets the activity
        // start.
        notification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("notify", 0));
        // Starting an activity from outside an activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        activity = Launcher.open(opened);
        assertFalse(service.isRunning());
        assertTrue(text(R.id.tv_path).endsWith(".mp4"));
    }

    @Test
    public void settingsChangeTheNextRecording() {
        activity.findViewById(R.id.btn_settings).performClick();
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        ((SwitchPreference) settings.findPreference("audio_switch")).setChecked(false);
        ((ListPreference) settings.findPreference("frame_rate")).setValue("30");
        ((ListPreference) settings.findPreference("resolution")).setValue("1280x720");

        ShadowEncodingMediaRecorder recorder = record();
        assertNotEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(30, recorder.getVideoFrameRate());
        // The value 1280x720 gives width 720 and height 1280, so the preference is applied as
        // height by width.
        assertEquals(720, recorder.getVideoWidth());
        assertEquals(1280, recorder.getVideoHeight());
    }
}
