/*
 * Shows a single compatibility fragment with a share menu item; the activity holds no state of its
 * own and reaches the fragment only through a broadcast.
 */
package com.obmetra.news.tech.horoscope;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.obmetra.news.tech.R;

/**
 * Hosts compatibilityMatchFragment. The share action asks the fragment, through the broadcast it
 * listens for, to share the current match.
 */
public class CompatibilityMatchActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compatibility_match);
        setTitle(R.string.compat_title);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.compatibilityContainer, new compatibilityMatchFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_compatibility, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share_compatibility) {
            // Delivered only if the fragment has a receiver registered for this action at that
            // moment; otherwise the tap does nothing.
            sendBroadcast(new Intent("android.intent.action.SHARE_COMPATIBILITY"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
