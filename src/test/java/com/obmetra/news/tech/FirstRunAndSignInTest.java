/*
 * Walks a fresh install from the launcher through LoginActivityLaunch: skipping login and picking
 * a topic, Google sign-in for a new and then a known account, a failed Google sign-in, and
 * Facebook sign-in. Each path is checked against the "data" preferences and the user record the
 * test server holds. The sign-in screens themselves never run: each test reads the intent the
 * button started for a result and feeds back a result intent built by hand. Facebook's SDK
 * executor is swapped for a list before each test so its background work queues instead of
 * running, and it is restored after.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.obmetra.news.tech.elements.NewsListFragment;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import bolts.Task;

/** First run, skip and topic picker; Google and Facebook sign-in (their services answer through stand-ins). */
@RunWith(RobolectricTestRunner.class)
public class FirstRunAndSignInTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same "data" preferences file the app reads; tests assert on its keys after each sign-in.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
    /** Facebook's background work (Graph requests included) is held here, never sent. */
    private final List<Runnable> facebookTasks = new ArrayList<>();
    /**
     * The SDK's executor before the swap, kept so tearDown can put it back for other tests.
     */
    private Executor facebookExecutor;

    @Before
    public void setUp() {
        TestServer.start();
        // currentPage is static, so it is reset before each test.
        HomeActivity.currentPage = 0;
        facebookExecutor = FacebookSdk.getExecutor();
        // Every Runnable the SDK submits is appended to facebookTasks unrun; the Facebook test
        // searches that list for the "me" request.
        FacebookSdk.setExecutor(facebookTasks::add);
    }

    @After
    public void tearDown() {
        FacebookSdk.setExecutor(facebookExecutor);
    }

    /** Starts the app as the launcher does and follows it to the first-run login screen. */
    private LoginActivityLaunch firstStart() {
        // Launcher action and category, as a cold start; with no initialised flag stored, home
        // must start LoginActivityLaunch.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app.getPackageName(), HomeActivity.class.getName());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivityLaunch.class.getName(), next.getComponent().getClassName());
        // Draining home's remaining started intents keeps later reads on it from returning them.
        drain(home);
        return Robolectric.buildActivity(LoginActivityLaunch.class, next).setup().get();
    }

    /** Robolectric hands started activities out newest first: forget those already seen. */
    private static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
    }

    /** The next activity the given one starts, once the server has answered. */
    private static Intent next(Activity activity) {
        // A one-element array lets the lambda keep the intent it finds; it keeps asking the shadow
        // until an intent appears, which is then returned.
        Intent[] next = new Intent[1];
        TestServer.until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private JSONObject serverUser(long user) throws Exception {
        // Reads the user record through the app's own HTTP executor, posting {"user_id": user}.
        Task<JSONResult> t = HttpTasksExecutor.execute("/users/get", JSONResult.ResultType.OBJECT, app,
                HttpTasksExecutor.Method.POST, new JSONObject().put("user_id", user));
        TestServer.until(t::isCompleted);
        return t.getResult().jsonObject;
    }

    /** Presses Google's button and answers its intent as the sign-in service does. */
    private void googleSignIn(LoginActivityLaunch login, int resultCode, Intent result) {
        ((ViewGroup) login.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        // Request code 0 and the SignInHubActivity component show that the button launched
        // Google's sign-in hub for a result.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(0, signIn.requestCode);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.intent.getComponent().getClassName());
        // Clears older started intents so next(login) later sees only what the result causes.
        drain(login);
        // Delivers resultCode and result to the login screen's onActivityResult as if the hub had
        // finished.
        shadowOf(login).receiveResult(signIn.intent, resultCode, result);
    }

    private static Intent account(String email) throws Exception {
        // Restored from the JSON form in which the SDK stores a signed-in account.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-" + email)
                .put("tokenId", "id-token").put("email", email).put("displayName", "Ada")
                .put("expirationTime", "4102444800").put("obfuscatedIdentifier", "o-" + email)
                .put("grantedScopes", new JSONArray()).toString());
        // The account travels under the googleSignInAccount extra of the result's data intent.
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void skipOneTopicAndContinueReachHomeWithThatTab() throws Exception {
        LoginActivityLaunch login = firstStart();
        login.findViewById(R.id.skip_login_button).performClick();
        Intent topicsIntent = next(login);
        assertEquals(TopicsLaunchActivity.class.getName(), topicsIntent.getComponent().getClassName());
        // Skipping still initialises and registers: initialised is true and userID holds the
        // server id used below.
        assertTrue(prefs.getBoolean("initialised", false));
        long user = prefs.getLong("userID", -1);

        TopicsLaunchActivity topics = Robolectric.buildActivity(TopicsLaunchActivity.class, topicsIntent).setup().get();
        RecyclerView list = topics.findViewById(R.id.topics_launch_fragment);
        // Topic rows appear only after the list is filled, so the test waits for a first child.
        TestServer.until(() -> list.getChildCount() > 0);
        View space = null;
        // The Space row must be among the rows laid out; otherwise space stays null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.topic_name)).getText().toString().equals("Space")) {
                space = list.getChildAt(i);
            }
        }
        int shown = list.getAdapter().getItemCount();
        space.performClick();
        // Picking a topic removes it from the list, so the count drops by one, along with an
        // added-subscription toast.
        assertEquals(shown - 1, list.getAdapter().getItemCount());
        assertEquals(" Subscription added: Space", ShadowToast.getTextOfLatestToast());
        // Both the server record and the local copy, keyed "CategorySubscriptions_" plus the user
        // id (e.g. CategorySubscriptions_17), hold the lowercase key "space".
        TestServer.until(() -> serverUser(user).getJSONArray("category_subscriptions").toString().equals("[\"space\"]"));
        assertEquals("[\"space\"]", prefs.getString("CategorySubscriptions_" + user, null));

        topics.findViewById(R.id.continue_button_topics).performClick();
        Intent homeIntent = next(topics);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        TestServer.until(() -> home.pagerAdapter != null);
        assertFalse(home.isFinishing());
        // Three tabs: the first, the picked "space" tab at index 1, and the topics tab last.
        assertEquals(3, home.pagerAdapter.getCount());
        assertEquals("space", ((NewsListFragment) home.pagerAdapter.getFragment(1)).getArguments().getString("tab"));
    }

    @Test
    public void googleSignInLeadsANewAccountToTopicsAndAKnownOneHome() throws Exception {
        LoginActivityLaunch login = firstStart();
        googleSignIn(login, Activity.RESULT_OK, account("ada@example.com"));
        // The welcome toast uses the account's display name.
        assertEquals("Welcome Ada!", ShadowToast.getTextOfLatestToast());
        // A new account goes on to topic picking, with email and authType stored and the app
        // marked initialised.
        assertEquals(TopicsLaunchActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals("ada@example.com", prefs.getString("userEmail", null));
        assertEquals("google", prefs.getString("authType", null));
        assertTrue(prefs.getBoolean("initialised", false));
        // No FINISH_ACTIVITY broadcast is sent for a new account.
        assertEquals(0, finishBroadcasts());

        // The same account after a reinstall: the server knows it.
        prefs.edit().clear().commit();
        // Cleared preferences make this a first start again, while the server keeps the account
        // from the first sign-in.
        login = firstStart();
        googleSignIn(login, Activity.RESULT_OK, account("ada@example.com"));
        Intent home = next(login);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The broadcast count covers the whole test, so exactly one means the known account's
        // sign-in sent it.
        assertEquals(1, finishBroadcasts());
        assertTrue(prefs.getBoolean("initialised", false));
    }

    private long finishBroadcasts() {
        // Counts every FINISH_ACTIVITY broadcast recorded so far; recorded broadcasts are not
        // cleared between the two sign-ins.
        return shadowOf((android.app.Application) app).getBroadcastIntents().stream()
                .filter(i -> "FINISH_ACTIVITY".equals(i.getAction())).count();
    }

    @Test
    public void failedGoogleSignInShowsItsCodeStaysAndContactsNoServer() {
        LoginActivityLaunch login = firstStart();
        googleSignIn(login, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_FAILED)));
        // The toast shows the status's numeric code, 12500 for SIGN_IN_FAILED.
        assertEquals("Login Failed: 12500", ShadowToast.getTextOfLatestToast());
        // No event marks "nothing happened", so the test lets half a second of wall time pass for
        // any started activity or server call to show up.
        long end = System.currentTimeMillis() + 500;
        TestServer.until(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // userID stays at the default -1, so no registration was stored.
        assertEquals(-1, prefs.getLong("userID", -1));
        assertFalse(prefs.contains("userEmail") || prefs.getBoolean("initialised", false));
    }

    @Test
    public void facebookSignInStoresTheProfileAndLogsInWithTheServer() throws Exception {
        LoginActivityLaunch login = firstStart();
        login.findViewById(R.id.login_button).performClick();
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), facebook.intent.getComponent().getClassName());
        drain(login);
        // FacebookActivity's answer: a token result for the request the button sent.
        Parcelable request = facebook.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // A token for id "4242" granting only "email"; that permission list is what
        // userPermissions later stores as ["email"].
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "4242",
                Collections.singletonList("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so it is looked up by reflection using the request's
        // runtime class and made accessible.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // With the token result delivered, the SDK queues its Graph work on the held executor
        // instead of sending it.
        shadowOf(login).receiveResult(facebook.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));

        // Graph's answer to the project's "me" request.
        JSONObject me = new JSONObject().put("id", "4242").put("first_name", "Grace").put("last_name", "Hopper")
                .put("email", "grace@example.com").put("gender", "female");
        // Picks the held Graph request for path "me" whose fields include gender; the last match
        // wins, and none leaves meRequest null.
        GraphRequest meRequest = null;
        for (Runnable task : facebookTasks) {
            for (GraphRequest r : graphRequests(task)) {
                if ("me".equals(r.getGraphPath()) && r.getParameters().getString("fields", "").contains("gender")) {
                    meRequest = r;
                }
            }
        }
        // a failed request answers with no object: nothing is stored or sent
        meRequest.getCallback().onCompleted(new GraphResponse(meRequest, null, "", (JSONObject) null));
        assertFalse(prefs.contains("authType"));
        // The same callback, now given the profile JSON, stores the profile and triggers the
        // server login.
        meRequest.getCallback().onCompleted(new GraphResponse(meRequest, null, me.toString(), me));

        assertEquals("fb", prefs.getString("authType", null));
        assertEquals("grace@example.com", prefs.getString("userEmail", null));
        assertEquals("Grace", prefs.getString("displayName", null));
        assertEquals("4242", prefs.getString("loginUserID", null));
        assertEquals("[\"email\"]", prefs.getString("userPermissions", null));
        // The photo URL is built from the Facebook id 4242.
        assertEquals("https://graph.facebook.com/4242/picture?type=large", prefs.getString("userPhotoUrl", null));
        assertEquals(TopicsLaunchActivity.class.getName(), next(login).getComponent().getClassName());
        // The server record for the stored userID must carry the Facebook first name and the
        // signed-in flag.
        JSONObject user = serverUser(prefs.getLong("userID", -1));
        assertEquals("Grace", user.getString("username"));
        assertTrue(user.getBoolean("signed_in_user"));
    }

    /** The Graph requests of a held GraphRequestAsyncTask (none for other held work). */
    private static List<GraphRequest> graphRequests(Runnable task) throws Exception {
        // A held Runnable without a this$0 field, or whose outer object has no getRequests, counts
        // as other work and yields an empty list.
        List<GraphRequest> requests = new ArrayList<>();
        try {
            // this$0 is the reference an inner class holds to its enclosing object; for the SDK's
            // request runnable that object is the async task owning the requests.
            Field outer = task.getClass().getDeclaredField("this$0");
            outer.setAccessible(true);
            Object asyncTask = outer.get(task);
            Method getRequests = asyncTask.getClass().getDeclaredMethod("getRequests");
            getRequests.setAccessible(true);
            // The unchecked cast relies on getRequests returning a list of GraphRequest.
            requests.addAll((List<GraphRequest>) getRequests.invoke(asyncTask));
        } catch (NoSuchFieldException | NoSuchMethodException e) {
            // not a Graph request
        }
        return requests;
    }
}
