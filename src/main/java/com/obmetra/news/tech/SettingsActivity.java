/*
 * Every control writes to the shared "data" preferences the moment it changes, so there is no save
 * step: the spinner switches language through LocaleHelper, the three switches go through
 * bindSwitch, and the disconnect button hands off to revokePermissions.
 */
package com.obmetra.news.tech;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import com.obmetra.news.tech.ads.FacebookDeauth;
import com.obmetra.news.tech.ads.LocaleHelper;

/**
 * Language, the news and horoscope notification switches, local news and the Facebook
 * disconnect. Everything is stored in the "data" preferences under the keys its readers use.
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        prefs = getSharedPreferences("data", Context.MODE_PRIVATE);

        Spinner languageSpinner = findViewById(R.id.settings_language);
        // Position 0 of this adapter is the language in use, so the selection the spinner reports
        // when it is first laid out changes nothing.
        languageSpinner.setAdapter(LocaleHelper.createLanguageAdapter(this, true));
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry is the language in use
                if (position == 0) {
                    return;
                }
                // The shown label is turned back into a language code before it is applied to the
                // application context.
                String language = LocaleHelper.toLanguageCode(parent.getItemAtPosition(position).toString(), getApplicationContext());
                LocaleHelper.setLanguage(getApplicationContext(), language);
                // HomeActivity restarts itself in the new language when it resumes
                LocaleHelper.localeApplied = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Defaults as ContentAlarm, HoroscopeAlarm and NewsContentHelper read them
        bindSwitch(R.id.settings_notifications, "NotificationEnabled", true);
        bindSwitch(R.id.settings_horoscope_notifications, "HoroscopeNotificationsEnabled", true);
        bindSwitch(R.id.settings_local_news, "PreferLocalNews", false);

        findViewById(R.id.settings_facebook_disconnect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookDeauth.revokePermissions(SettingsActivity.this);
            }
        });
    }

    /**
     * The switch starts from the stored value, or from the given default while the key is absent;
     * the first toggle writes the key, after which the default no longer matters.
     */
    private void bindSwitch(int viewId, final String key, boolean defaultValue) {
        CompoundButton toggle = findViewById(viewId);
        toggle.setChecked(prefs.getBoolean(key, defaultValue));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so readers such as the alarms see the new value at
                // once.
                prefs.edit().putBoolean(key, isChecked).commit();
            }
        });
    }
}
