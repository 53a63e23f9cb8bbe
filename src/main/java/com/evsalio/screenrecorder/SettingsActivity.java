package com.evsalio.screenrecorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Sets the "audio_switch", "frame_rate" and "resolution" preferences that RecordService reads.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
