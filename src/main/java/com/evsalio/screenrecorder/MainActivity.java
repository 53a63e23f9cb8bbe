/*
 * Lets the user start and stop screen recording, which RecordService carries out. onCreate starts
 * and binds the service. When the connection arrives, it passes the display's height, width and
 * density and sets the button label. The click handler and updateButton assume recordService is
 * set by then. Starting goes through the system's screen-capture consent: the click launches it,
 * and onActivityResult hands the granted MediaProjection to the service before starting it.
 * Stopping shows the string that the service returns in the path text.
 */
package com.evsalio.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends Activity {
    private static final int CAPTURE_REQUEST_CODE = 101;

    private RecordService recordService;
    private MediaProjectionManager projectionManager;
    private Button recordButton;
    private TextView pathText;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A binder that is not a RecordService.RecordBinder makes this cast throw
            // ClassCastException.
            recordService = ((RecordService.RecordBinder) service).getService();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Height comes before width in this call: a 1080x2340 portrait display gives
            // setConfig(2340, 1080, dpi).
            recordService.setConfig(metrics.heightPixels, metrics.widthPixels, metrics.densityDpi);
            // A missing extra reads as 0; the value 1 stops the running recording as soon as the
            // service is connected.
            if (getIntent().getIntExtra("notify", 0) == 1) {
                stopRecord();
            }
            updateButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            recordService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        recordButton = findViewById(R.id.btn_record);
        pathText = findViewById(R.id.tv_path);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        // Runtime permission requests exist only from API 23; earlier versions grant these
        // permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        Intent intent = new Intent(this, RecordService.class);
        // Starting the service as well as binding it keeps it alive after onDestroy unbinds,
        // because a started service runs until it is stopped, so a recording can outlast this
        // activity.
        startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);

        recordButton.setOnClickListener(v -> {
            if (recordService.isRunning()) {
                stopRecord();
            } else {
                startActivityForResult(projectionManager.createScreenCaptureIntent(), CAPTURE_REQUEST_CODE);
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled consent, or any other request code, changes nothing, so the label stays on
        // start.
        if (requestCode == CAPTURE_REQUEST_CODE && resultCode == RESULT_OK) {
            recordService.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
            recordService.startRecord();
            updateButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(connection);
    }

    private void stopRecord() {
        pathText.setText(recordService.stopRecord());
        updateButton();
    }

    private void updateButton() {
        recordButton.setText(recordService.isRunning() ? R.string.record_stop : R.string.record_start);
    }
}
