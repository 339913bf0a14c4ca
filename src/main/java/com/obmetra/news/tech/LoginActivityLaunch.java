/*
 * Extends the regular login screen for a first start: onCreate restores the saved user id before
 * the parent's setup runs, the skip button runs the server login with no credentials, and every
 * activity this screen starts first marks the app initialised. Because the flag is set in
 * startActivity, any launch from this screen ends the first-run state, not only the hand-over
 * after the server answers.
 */
package com.obmetra.news.tech;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;

/**
 * The first-run login screen: LoginActivity's sign-in buttons, with a skip that registers the
 * device user and goes on like a new login. HomeActivity sends every start here until the
 * "initialised" preference is set, which happens as this screen hands over to the next one.
 */
public class LoginActivityLaunch extends LoginActivity {

    /**
     * Built by LoginActivity's Google sign-in setup and used when its button is pressed.
     */
    public static GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Nothing has loaded the stored user id on a first run, and the server login sends it.
        HomeActivity.userId = getSharedPreferences("data", MODE_PRIVATE).getLong("userID", -1);
        // -1 is the id read when none has been saved yet.
        super.onCreate(savedInstanceState);

        findViewById(R.id.skip_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without login data this is AppUtils.registerUser: the device user is registered
                // and a new user is led on to TopicsLaunchActivity.
                loginWithServer(null);
            }
        });
    }

    /**
     * This screen starts an activity only once the server has answered, for the home screen or
     * the topic picker; from then on HomeActivity opens instead of this screen.
     */
    @Override
    public void startActivity(Intent intent) {
        // commit rather than apply, so the flag is on disk before the next activity starts and a
        // restart in between does not show this screen again.
        getSharedPreferences("data", MODE_PRIVATE).edit().putBoolean("initialised", true).commit();
        super.startActivity(intent);
    }
}
