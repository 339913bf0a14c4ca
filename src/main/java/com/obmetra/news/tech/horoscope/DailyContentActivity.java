/*
 * Applies the stored theme, shows a single daily-content fragment, and tells that fragment's
 * loader which day to show through the intent extra.
 */
package com.obmetra.news.tech.horoscope;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;

/**
 * Hosts DailyContentFragment: today's horoscope, or tomorrow's when started with the "tomorrow"
 * extra.
 */
public class DailyContentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; it is read from the "data" preferences.
        AppUtils.applyTheme(getSharedPreferences("data", Context.MODE_PRIVATE), this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_content);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.dailyContentContainer, new DailyContentFragment())
                    .commit();
        }
    }

    /** Read by ContentLoader to choose the day shown. */
    public boolean isTomorrow() {
        // Defaults to false, meaning today, when the extra is missing.
        return getIntent().getBooleanExtra("tomorrow", false);
    }
}
