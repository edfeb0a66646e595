package com.fensabex.browser;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.indiaka.naya.browser.R;

/**
 * The settings screen. Its theme setting is read by {@link TabMainActivity#setTheme(int)}.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //noinspection deprecation
        addPreferencesFromResource(R.xml.preferences);
    }
}
