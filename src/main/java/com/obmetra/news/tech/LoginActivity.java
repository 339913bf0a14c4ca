/*
 * Signs a user in with Facebook or Google, saves the profile to the "data" shared preferences, and
 * registers it with the app's server. onCreate creates the preferences and editor, applies theme
 * and locale, initializes the Facebook SDK before inflating the layout, and then wires both
 * sign-in buttons. Both providers return through onActivityResult: request code 0 goes to the
 * Google path and every other code goes to the Facebook CallbackManager. Each path writes its
 * preference keys, builds a JSON object with matching fields, and passes it to loginWithServer.
 * loginWithServer opens the home screen or topic selection, depending on whether the server
 * reports an existing user.
 */
package com.obmetra.news.tech;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.analytics.NewsContentHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import bolts.Continuation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener only for the Google sign-in button, which setupGoogleSignIn
 * registers.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to this in onCreate and passed as the context for the server registration call.
     */
    private Activity activity;
    /**
     * Created in setupFacebookLogin; onActivityResult forwards every non-Google result here so the
     * LoginButton callback can fire.
     */
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    private SharedPreferences preferences;
    /**
     * One editor, obtained in onCreate, is shared by both sign-in paths, and each path commits it
     * before showing its welcome toast.
     */
    private SharedPreferences.Editor editor;
    private String logTag = "LoginActivity";

    /**
     * Must run after setContentView because it looks up the login button. Only the "email" read
     * permission is requested. On success a Graph "me" request fetches the profile asynchronously,
     * and the storing and server login happen in that request's callback.
     */
    private void setupFacebookLogin() {
        callbackManager = CallbackManager.Factory.create();

        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions(Arrays.asList("email"));

        // Callback registration
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Held in a final local so the Graph callback can read the token, user id and
                // granted permissions once the profile arrives.
                final AccessToken accessToken = loginResult.getAccessToken();
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        // Getting FB User Data; a failed request or a profile without an id gives
                        // none, and nothing is stored or sent.
                        Bundle facebookData = createUserBundle(object);
                        if (facebookData == null) {
                            return;
                        }
                        editor.putString("authType", "fb");
                        // Bundle.getString returns null for keys that createUserBundle did not
                        // add, so email, first name or gender can be stored as null when the
                        // profile lacks them.
                        editor.putString("userEmail", facebookData.getString("email"));
                        editor.putString("displayName", facebookData.getString("first_name"));
                        editor.putString("accessToken", accessToken.getToken());
                        editor.putString("loginUserID", accessToken.getUserId());
                        // The granted permission set is stored as a JSON array string, for example
                        // ["email"].
                        editor.putString("userPermissions", new JSONArray(accessToken.getPermissions()).toString());
                        editor.putString("userPhotoUrl", facebookData.getString("profile_pic"));
                        editor.putString("gender", facebookData.getString("gender"));
                        editor.commit();
                        Toast.makeText(getApplicationContext(), getString(R.string.welcome_msg) + " " + facebookData.getString("first_name") + "!", Toast.LENGTH_LONG).show();

                        // Carries the same values as the preferences, but the email goes under
                        // "mailID" instead of "userEmail".
                        JSONObject userdata = new JSONObject();
                        try {
                            userdata.put("authType", "fb");
                            userdata.put("mailID", facebookData.getString("email"));
                            userdata.put("displayName", facebookData.getString("first_name"));
                            userdata.put("accessToken", accessToken.getToken());
                            userdata.put("loginUserID", accessToken.getUserId());
                            userdata.put("userPermissions", new JSONArray(accessToken.getPermissions()).toString());
                            userdata.put("userPhotoUrl", facebookData.getString("profile_pic"));
                            userdata.put("gender", facebookData.getString("gender"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.reportException(e,LoginActivity.this.getApplication());
                        }

                        // Calling Login
                        loginWithServer(userdata);
                    }
                });
                // This list limits the fields in the Graph response. profile_pic is not requested
                // here; createUserBundle derives it from the id.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,first_name,last_name,email,gender");
                request.setParameters(parameters);
                request.executeAsync();

            }

            // A cancelled Facebook login is ignored and the user stays on this screen with no
            // message.
            @Override
            public void onCancel() {
            }

            // A Facebook error is ignored in the same way, with nothing shown or reported.
            @Override
            public void onError(FacebookException exception) {
            }
        });
    }

    /**
     * Google INTEGRATION
     */
    private void setupGoogleSignIn() {
        // Configure sign-in to request the user's basic profile like name and email
        GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Adds the email scope to the default profile, so account.getEmail() is filled in
        // saveGoogleAccount.
        gso.requestEmail();

        // The client is kept in a static field of LoginActivityLaunch, and startGoogleSignIn reads
        // it from there. This setup must therefore run before the button can be clicked.
        LoginActivityLaunch.googleSignInClient = GoogleSignIn.getClient(this, gso.build());
        // Set the dimensions of the sign-in button.
        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        signInButton.setSize(SignInButton.SIZE_STANDARD);
        // Clicks go to this activity's onClick, which starts the Google flow.
        signInButton.setOnClickListener(this);
    }

    private void startGoogleSignIn() {
        Intent signInIntent = LoginActivityLaunch.googleSignInClient.getSignInIntent();
        // Request code 0 is the marker onActivityResult uses to tell a Google result from a
        // Facebook one.
        startActivityForResult(signInIntent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        super.onActivityResult(requestCode, resultCode, data);
        // A result with code 0 is parsed as a Google sign-in, even when it was cancelled and data
        // is null.
        if (requestCode == 0) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            // Any other request code goes to the Facebook CallbackManager, which dispatches to the
            // callback registered in setupFacebookLogin.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

    }

    // Handles the Google sign-in result; on failure shows the status code
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult(ApiException.class) rethrows a failed task's error as ApiException, so a
            // failed or cancelled sign-in goes to the catch.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            saveGoogleAccount(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Toast.makeText(getApplicationContext(), "Login Failed: " + e.getStatusCode(), Toast.LENGTH_LONG).show();
            Log.w(logTag, "signInResult:failed code=" + e.getStatusCode());
            // A null account makes saveGoogleAccount do nothing, so a failure stores nothing and
            // makes no server call.
            saveGoogleAccount(null);
        }
    }

    // Stores the signed-in Google account in the preferences and logs in with the server
    private void saveGoogleAccount(GoogleSignInAccount account) {
        // Only a signed-in account is handled. Unlike the Facebook path, the Google path stores
        // authID and authIDToken instead of accessToken and loginUserID, so readers of these
        // preferences must check authType.
        if (account != null) {
            JSONObject userdata = null;
            try {
                editor.putString("userEmail", account.getEmail());
                editor.putString("displayName", account.getDisplayName());
                // Personal Details
                editor.putString("authID", account.getId());
                editor.putString("authIDToken", account.getIdToken());
                // When the account has no photo, a fixed placeholder image address is stored, so
                // userPhotoUrl always holds an address on this path.
                if (account.getPhotoUrl() != null) {
                    editor.putString("userPhotoUrl", account.getPhotoUrl().toString());
                } else {
                    editor.putString("userPhotoUrl", "https://thumbs.dreamstime.com/b/default-placeholder-profile-icon-avatar-gray-man-90197993.jpg");
                }
                // Set Auth Type
                editor.putString("authType", "google");
                // commit writes synchronously, so the values are saved before the toast and the
                // server call.
                editor.commit();
                Toast.makeText(getApplicationContext(), getString(R.string.welcome_msg) + " " + account.getDisplayName() + "!", Toast.LENGTH_LONG).show();
                // Organising Data
                userdata = new JSONObject();
                try {
                    userdata.put("authType", "google");
                    // As in the Facebook path, the server object uses "mailID" where the
                    // preferences use "userEmail".
                    userdata.put("mailID", account.getEmail());
                    userdata.put("displayName", account.getDisplayName());
                    // Personal Details
                    userdata.put("authID", account.getId());
                    userdata.put("authIDToken", account.getIdToken());
                    if (account.getPhotoUrl() != null) {
                        userdata.put("userPhotoUrl", account.getPhotoUrl().toString());
                    } else {
                        userdata.put("userPhotoUrl", "https://thumbs.dreamstime.com/b/default-placeholder-profile-icon-avatar-gray-man-90197993.jpg");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e, getApplicationContext());
            }
            // Calling Login
            loginWithServer(userdata);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the Google button is handled here; the Facebook LoginButton and the skip button
        // have their own listeners.
        if (id == R.id.sign_in_button) {
            startGoogleSignIn();
        }
    }

    // Login To SERVER!
    protected void loginWithServer(JSONObject obj) {
        // The login counts as successful only when the task has no error (getError() is null) and
        // has a result (getResult() is non-null). Both success branches clear the task stack, so Back cannot
        // return here.
        AppUtils.registerUserWithData(activity, obj, HomeActivity.userId).continueWith(new Continuation<JSONObject, Object>() {
            @Override
            public Object then(bolts.Task<JSONObject> task) throws Exception {
                if (task.getError() == null && task.getResult() != null) {
                    JSONObject data = task.getResult();
                    // A missing "existing_user" key and a false value both lead to topic
                    // selection. For example, {"existing_user":true} opens HomeActivity, while {}
                    // opens TopicsLaunchActivity.
                    if (data.has("existing_user") && data.getBoolean("existing_user")) {
                        // The FINISH_ACTIVITY broadcast is sent before home opens, so any receiver
                        // registered for that action can close itself. The new-user branch sends
                        // no such broadcast.
                        Intent finishActivity = new Intent("FINISH_ACTIVITY");
                        sendBroadcast(finishActivity);
                        Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(homeIntent);
                        finish();
                    } else {
                        Intent topicsIntent = new Intent(getApplicationContext(), TopicsLaunchActivity.class);
                        topicsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(topicsIntent);
                        finish();
                    }
                } else {
                    // On failure the activity stays open, so the user can try either provider
                    // again.
                    ErrorReporter.reportException(task.getError(), getApplication());
                    Toast.makeText(getApplicationContext(), "Login Error : " + task.getError().getMessage(), Toast.LENGTH_LONG).show();
                }
                return null;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The editor is created here, before either sign-in flow is set up, because both flows
        // write through it.
        preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = preferences.edit();
        activity = this;

        // The theme and locale are applied before setContentView, so the inflated layout uses
        // them.
        AppUtils.applyTheme(preferences, this);
        // Setting Locale
        LocaleHelper.initLocale(this);
        // FaceBook Initialize and Enable call back
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        // The SDK is initialized before setContentView because the layout inflates a Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_login);
        // ToolBar
        Toolbar tb = (Toolbar) findViewById(R.id.login_toolbar);
        setSupportActionBar(tb);

        // The asset font is applied only to the app title view. The action bar title is cleared
        // below, so only that view shows a title.
        Typeface app_font = Typeface.createFromAsset(getResources().getAssets(), "fonts/Ubuntu-Medium.ttf");
        TextView tv = (TextView) findViewById(R.id.app_title);
        tv.setTypeface(app_font);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true); // show or hide the default home button
            actionBar.setTitle("");
        }
        // Google Sign-In Configure
        setupGoogleSignIn();
        // FACEBOOK INTEGRATION
        setupFacebookLogin();

        NewsContentHelper.loadCategories(this);

        SignInButton googleSignInButton = (SignInButton) findViewById(R.id.sign_in_button);
        AppUtils.styleSignInButton(googleSignInButton, getResources().getString(R.string.google_sign_in));
        findViewById(R.id.skip_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping leaves through normal back navigation, with no sign-in and nothing
                // stored.
                onBackPressed();
            }
        });
        AnalyticsTracker analyticsTracker = new AnalyticsTracker();
        analyticsTracker.sendScreenView("LoginActivity", (Application) getApplication());
    }

    /**
     * FB INTEGRATION
     */

    private Bundle createUserBundle(JSONObject json) {
        // Copies the Graph profile into a Bundle under fixed keys for the Facebook callback to
        // read. Any failure returns null, which makes that callback stop.
        Bundle bundle = new Bundle();
        try {
            String id = json.getString("id");
            URL profile_pic;
            try {
                // The picture address is built from the profile id with the large size, so it
                // needs no field in the Graph request.
                profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?type=large");
                Log.i("profile_pic", profile_pic + "");
                bundle.putString("profile_pic", profile_pic.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            bundle.putString("idFacebook", id);
            // Each optional field is copied only when the JSON has it, so a missing one reads back
            // as null from the Bundle.
            if (json.has("first_name"))
                bundle.putString("first_name", json.getString("first_name"));
            if (json.has("last_name"))
                bundle.putString("last_name", json.getString("last_name"));
            if (json.has("email"))
                bundle.putString("email", json.getString("email"));
            if (json.has("gender"))
                bundle.putString("gender", json.getString("gender"));


        } catch (Exception e) {
            // Any JSON error, a null object from a failed request or a missing "id" included, is
            // logged and returns null, as a malformed URL does.
            Log.d(logTag, "BUNDLE Exception : " + e.toString());
            return null;
        }
        return bundle;
    }
}
