/*
 * Records the device screen into a timestamped MP4 file while a notification shows the elapsed
 * time. A client binds, takes the instance from RecordBinder, and must call setMediaProjection and
 * setConfig before startRecord, because the recorder size and the virtual display read those
 * fields. startRecord prepares a MediaRecorder, mirrors the screen into its input surface through
 * a virtual display, starts it and posts an ongoing notification. stopRecord tears these down in
 * turn, stores a PNG thumbnail and asks the media scanner to index the file. The running flag
 * guards both calls and the timer's notification updates.
 */
package com.evsalio.screenrecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecordService extends Service {
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    private MediaProjection mediaProjection;

    private File storagePath;
    private String filePath;
    private String fileName;
    private Timer timer;
    /**
     * Monotonic start time of the current recording, which the timer task reads to compute the
     * elapsed seconds in the notification title.
     */
    private long baseTime;
    private NotificationManager notificationManager;

    /**
     * True only between a successful startRecord and the next stopRecord, so repeated start or
     * stop calls do nothing.
     */
    private boolean running;
    private RecordReceiver recordReceiver;
    private HandlerThread serviceThread;
    private final int NOTIFICATION_ID = 1;
    private final int NOTIFICATION_REQUEST_CODE = 103;

    /**
     * Capture size and density, set through setConfig (directly or from the resolution
     * preference). Both the encoder video size and the virtual display use them, so the two match.
     */
    private int width;
    private int height;
    private int dpi;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; no work happens
        // here because recording is driven through the binder.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new RecordBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        serviceThread = new HandlerThread("record_service_thread", Process.THREAD_PRIORITY_BACKGROUND);
        serviceThread.start();

        running = false;
        recordReceiver = new RecordReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evsalio.screenrecorder.stopRecord");
        // Listens for the same action that the notification's PendingIntent broadcasts, so tapping
        // the notification reaches RecordReceiver.
        registerReceiver(recordReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(recordReceiver);
        serviceThread.quit();
        // Releases any active recording; stopRecord returns null at once when nothing is running.
        stopRecord();
    }

    public boolean startRecord() {
        if (running) {
            return false;
        }

        // If preparing fails, no display or notification exists yet, so returning false leaves the
        // service idle with running still false.
        if (!initRecorder()) {
            return false;
        }
        // The display must feed the recorder's surface before start, and it needs the projection
        // from setMediaProjection.
        createVirtualDisplay();
        mediaRecorder.start();
        showNotification();
        running = true;
        Toast.makeText(getApplicationContext(),R.string.toast_record_start,Toast.LENGTH_SHORT).show();
        return true;
    }

    public String stopRecord() {
        if (!isRunning()) {
            return null;
        }

        // Cancelling the timer first stops new title updates; the handler drops any already queued
        // once running is false.
        timer.cancel();

        // The recorder is stopped and finalized before the display feeding its surface and the
        // projection behind that display are released.
        mediaRecorder.stop();
        mediaRecorder.release();
        virtualDisplay.release();
        mediaProjection.stop();
        notificationManager.cancel(NOTIFICATION_ID);
        running = false;

        SharedPreferences sp = getSharedPreferences("videoFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // The thumbnail is decoded from the finished file and stored Base64-encoded under its path
        // in the "videoFile" preferences. If no frame can be decoded the bitmap is null, nothing
        // is stored, and apply commits an empty edit.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MICRO_KIND);
        if (bitmap != null) {
            String imgString = toBase64Png(bitmap);
            bitmap.recycle();
            edit.putString(filePath, imgString);
        }
        edit.apply();

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath)));
        sendBroadcast(scanIntent);
        return filePath;
    }

    private String toBase64Png(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 0 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
        byte[] bytes = outputStream.toByteArray();
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    private void setDirectory() {
        storagePath = new File(Environment.getExternalStorageDirectory(), "XMRecord" + File.separator);
        if (!storagePath.exists()) {
            storagePath.mkdirs();
        }

        // Names have one-second resolution, so a start at 14:03:09 gives
        // Record_<yyyyMMdd>_140309.mp4, and two starts within the same second get the same path.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        fileName = "Record_" + format.format(new Date());
        filePath = storagePath.getAbsolutePath() + File.separator + fileName + ".mp4";
    }

    private boolean initRecorder() {
        setDirectory();


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        boolean isRecordAudio = sharedPreferences.getBoolean("audio_switch",true);
        // The frame rate is stored as text; a value that is not an integer makes parseInt throw.
        int frameRate = Integer.parseInt(sharedPreferences.getString("frame_rate","24"));
        String videoSize = sharedPreferences.getString("resolution","auto");
        // A size such as "720x1280" is split on "x" and passed in order, so setConfig receives 720
        // as height and 1280 as width with dpi unchanged; "auto" keeps the last configured size.
        if (!videoSize.equals("auto")) {
            String[] widthAndHeight = videoSize.split("x");
            setConfig(Integer.parseInt(widthAndHeight[0]), Integer.parseInt(widthAndHeight[1]), dpi);
        }




        // MediaRecorder needs its sources set before the output format, the format before
        // encoders, size, rate and file, and prepare last.
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        if (isRecordAudio) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        if (isRecordAudio) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }

        // 5 * 1024 * 1024 = 5,242,880 bits per second.
        mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setOutputFile(filePath);



        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // The recorder is released on failure, and startRecord then returns false without
            // touching it.
            mediaRecorder.release();
            return false;
        }
        return true;
    }

    class RecordReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tapping the notification opens MainActivity with extra "notify" set to 1 rather than
            // stopping here. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
            // non-activity context.
            Intent intentMain = new Intent(RecordService.this.getApplicationContext(), MainActivity.class);
            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentMain.putExtra("notify", 1);
            startActivity(intentMain);
        }
    }

    @SuppressLint("NewApi")
    private void showNotification() {
        Intent intent = new Intent();
        intent.setAction("com.evsalio.screenrecorder.stopRecord");
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // recordings.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, NOTIFICATION_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification.Builder builder = new Notification.Builder(this);
        // From Android O every notification must belong to a channel, so channel "1" is created
        // (creating it again is harmless) and assigned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("1", "record", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("1");
        }

        builder.setContentIntent(pendingIntent);//设置意图
        builder.setSmallIcon(R.drawable.ic_notification);//设置图标
        builder.setContentTitle("小明录屏正在录制屏幕");
        builder.setContentText("点击停止");
        builder.setOngoing(true);//常驻显示
        builder.setAutoCancel(true);
        builder.setOnlyAlertOnce(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());

        // The timer runs on its own thread. This Handler posts to the looper of the thread that
        // calls startRecord, and its running check stops a late message from re-posting the
        // notification after stopRecord cancelled it.
        final Handler startTimehandler = new Handler() {
            public void handleMessage(Message msg) {
                if (running) {
                    builder.setContentTitle((String) msg.obj);
                    notificationManager.notify(NOTIFICATION_ID, builder.build());
                }
            }
        };

        baseTime = SystemClock.elapsedRealtime();

        timer = new Timer("录屏计时");
        // Runs at once, then every 1000 ms at a fixed rate.
        timer.scheduleAtFixedRate(new TimerTask() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                // Elapsed seconds are counted from baseTime on the monotonic clock, so wall-clock
                // changes do not affect them. For example, 125 s shows "02:05", and 3725 s shows
                // "01:02:05" because the hour part is added once it is nonzero.
                int runSec = (int) ((SystemClock.elapsedRealtime() - baseTime) / 1000);
                String title = "小明录屏正在录制屏幕...";
                String min = new DecimalFormat("00").format(runSec % 3600 / 60);
                String h = new DecimalFormat("00").format(runSec / 3600);
                String sec = new DecimalFormat("00").format(runSec % 60);
                if("00".equals(h)) {
                    title = title + min + ":" + sec;
                }else {
                    title = title + h + ":" + min + ":" + sec;
                }

                Message message = new Message();
                message.obj = title;
                startTimehandler.sendMessage(message);
            }
        }, 0, 1000);
    }

    private void createVirtualDisplay() {
        // AUTO_MIRROR makes the display mirror the main screen into the recorder's surface at
        // width x height and dpi.
        virtualDisplay = mediaProjection.createVirtualDisplay("MainScreen", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The parameter order is height, then width.
     */
    public void setConfig(int height, int width, int dpi) {
        this.height = height;
        this.width = width;
        this.dpi = dpi;
    }

    public class RecordBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }
}
