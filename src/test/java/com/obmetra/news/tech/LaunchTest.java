/*
 * On a fresh install, launching HomeActivity from the launcher makes it start LoginActivityLaunch
 * first; no preferences are set here, so nothing marks the app as initialised.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchLeadsToTheFirstRunLogin() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.obmetra.news.tech", HomeActivity.class.getName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        // The first intent HomeActivity started, taken from the shadow's queue.
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivityLaunch.class.getName(), next.getComponent().getClassName());
    }
}
