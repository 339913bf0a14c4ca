/*
 * Static helpers shared across the app: they parse server timestamps into short age labels, keep
 * the user's likes and read-article ids in SharedPreferences, share articles through a chooser,
 * register the user with the backend, and schedule the repeating horoscope and content alarms.
 * Likes are stored as a JSON array string under likesKey, and each toggle is written locally
 * before the change is posted to the server. Read ids are held in the in-memory readArticleIds
 * queue. loadReadArticles fills that queue from preferences on a background thread, and
 * saveReadArticle extends it and writes it back, so isArticleRead sees only what has been loaded
 * or saved so far. Most failures are caught, sent to ErrorReporter and replaced by a fallback
 * value rather than rethrown.
 */
package com.obmetra.news.tech.ads;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.alarms.ContentAlarm;
import com.obmetra.news.tech.alarms.HoroscopeAlarm;
import com.obmetra.news.tech.elements.LimitedSizeQueue;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;
import com.obmetra.news.tech.tagging.TagManager;
import com.obmetra.news.tech.widgets.RemoteImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Shared parser for server timestamps; which pattern it holds is decided once in the static
     * block below.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * Built once, when the class is first loaded, from the user id HomeActivity holds at that
     * moment, so likes are stored per user id.
     */
    public static final String likesKey = "USER_LIKES_" + HomeActivity.userId;

    /**
     * In-memory record of read article ids, created with a limit of 300 entries and shared by
     * every caller in the process.
     */
    public static LimitedSizeQueue<Long> readArticleIds = new LimitedSizeQueue<>(300);

    static {
        // The X pattern letter parses an ISO zone offset such as Z or +02:00; if the runtime
        // rejects that letter the constructor throws and the fallback below is used.
        try {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        } catch (Exception e) {
            // The fallback has no zone field, so times are read as UTC and any zone text after the
            // milliseconds is left unparsed.
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            e.printStackTrace();
        }
    }

    /**
     * Returns null, after reporting, when the text does not match the chosen pattern, so callers
     * must cope with a null date.
     */
    public static Date parseDate(String dateStr, Context context) {
        try {
            return dateFormat.parse(dateStr);
        } catch (ParseException e) {
            ErrorReporter.reportException(e, context);
            return null;
        }
    }

    /**
     * Converts each element to a JSONObject in order; a null array gives an empty list, and an
     * element that is not an object throws JSONException.
     */
    public static List<JSONObject> toJsonObjectList(JSONArray ja) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                result.add(ja.getJSONObject(i));
            }
        }
        return result;
    }

    /**
     * Same walk as toJsonObjectList but into a HashSet, so duplicates collapse and the array order
     * is not kept.
     */
    public static Set<String> toStringSet(JSONArray ja) throws JSONException {
        Set<String> result = new HashSet<>();
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                result.add(ja.getString(i));
            }
        }
        return result;
    }

    /**
     * Reads the stored likes for likesKey; with nothing stored it returns a new empty array, and a
     * stored string that is not valid JSON throws.
     */
    public static JSONArray getLikes(SharedPreferences prefs) throws JSONException {
        String oldLikes = prefs.getString(likesKey, null);
        if (oldLikes != null) {
            return new JSONArray(oldLikes);
        }
        return new JSONArray();
    }

    /**
     * Picks one of 15 placeholder drawables by article id, so the same id always gets the same
     * image. Example: a hashCode of -37 gives -37 % 15 = -7, abs 7, and the name placeholder_7.
     */
    public static Drawable getPlaceholderDrawable(String articleId, Context context) {
        try {
            // The remainder lies in -14..14, so abs always gives 0..14 without overflow.
            int index = Math.abs(articleId.hashCode() % 15);
            String name = "placeholder_" + index;
            int identifier = context.getResources().getIdentifier(name, "drawable", context.getPackageName());

            Drawable placeholder;
            // getIdentifier returns 0 when no drawable has that name, and loading id 0 throws
            // NotFoundException, which lands in this catch.
            try {
                placeholder = context.getResources().getDrawable(identifier);
            } catch (Resources.NotFoundException e1) {
                ErrorReporter.reportException(new Exception("DrawableExceptionDailyUtils", e1), context);
                e1.printStackTrace();
                // The fallback icon is made partly transparent, with alpha 180 of 255.
                placeholder = context.getResources().getDrawable(R.drawable.cast_ic_mini_controller_play);
                placeholder.setAlpha(180);
            }

            return placeholder;
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
            Drawable placeholder = context.getResources().getDrawable(R.drawable.cast_ic_mini_controller_play);
            placeholder.setAlpha(180);
            return placeholder;
        }
    }

    public static void shareArticle(String text, String id, Context context) {
        // Passing no image makes shareArticleWithImage build a link-based intent from the id.
        shareArticleWithImage(text, null, id, context);
    }

    public static void shareArticleWithImage(String text, RemoteImageView image, String id, Context context) {
        try {
            // The message is the localized share prefix, a space, then the caller's text.
            String message = context.getResources().getString(R.string.share_prefix) + " ";
            message = message.concat(text);

            // With no image the id is appended to a fixed share URL; with an image the id and
            // image go to ShareHelper as they are. Either intent is wrapped in a chooser titled by
            // share_title_summary.
            Intent shareIntent = Intent.createChooser(image == null ?
                    ShareHelper.buildShareIntent(message, "http://www.sharelink.example/NewsWorld?id=".concat(id), context) :
                    ShareHelper.buildShareIntent(message, id, image, context), context.getString(R.string.share_title_summary));
            // NEW_TASK lets startActivity work when context is not an Activity, such as an
            // application context.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(shareIntent);
            // Recorded only after startActivity returns; if it throws, the catch skips the record.
            ShareHelper.recordShare(id, context);
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            // The window token comes from the focused view; with nothing focused, a fresh
            // unattached View stands in so the call still has a view to ask.
            View view = activity.getCurrentFocus();

            if (view == null) {
                view = new View(activity);
            }

            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            ErrorReporter.reportException(new Exception("HideKeyboardException", e), activity);
            e.printStackTrace();
        }
    }

    /**
     * Flips whether the article is liked: it updates the stored likes array, optionally swaps the
     * icon and records tags, then posts the change to the server. A null view skips both the icon
     * change and the tag recording.
     */
    public static void toggleLike(String id, View viewToChange, List<String> tags,
                                  SharedPreferences prefs, Context context) {
        long userId = HomeActivity.userId;
        JSONObject likeJson = new JSONObject();

        SharedPreferences.Editor editor = prefs.edit();

        try {
            // A failure while building the request body is reported but does not stop the local
            // toggle.
            try {
                likeJson.put("user_id", userId);
                likeJson.put("article_id", id);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e, context);
            }

            JSONArray likesJa = getLikes(prefs);
            if (likesJa == null)
                likesJa = new JSONArray();

            // The theme decides which unliked icon setLikeIcon shows.
            String currentTheme = prefs.getString("CurrentTheme", "light");

            // With an empty list the id is simply added, and no remove flag is put in the request
            // body.
            if (likesJa.length() == 0) {
                likesJa = likesJa.put(id);
                if (viewToChange != null) {
                    TagManager.recordTags(prefs, id, tags, "like", context);
                    setLikeIcon(viewToChange, true, currentTheme, context);
                }
            } else {
                // Copies to a list to test membership and remove by value; the array is then
                // rebuilt from that list.
                List<String> likeList = toStringList(likesJa);
                if (likeList.contains(id)) {
                    likeList.remove(id);
                    if (viewToChange != null) {
                        setLikeIcon(viewToChange, false, currentTheme, context);
                    }
                    likesJa = new JSONArray(likeList);
                    likeJson.put("remove", true);
                } else {
                    likesJa.put(id);
                    likeJson.put("remove", false);
                    if (viewToChange != null) {
                        TagManager.recordTags(prefs, id, tags, "like", context);
                        setLikeIcon(viewToChange, true, currentTheme, context);
                    }
                }
            }

            // commit writes synchronously, so the stored likes are updated before the request is
            // started.
            editor.putString(AppUtils.likesKey, likesJa.toString());
            editor.commit();

            // The body carries user_id, article_id and, unless the list was empty, remove; the
            // response is not inspected here.
            HttpTasksExecutor.execute("/likes/update/article", JSONResult.ResultType.STRING, context,
                    HttpTasksExecutor.Method.POST, likeJson);
        } catch (JSONException e) {
            ErrorReporter.reportException(e, context);
        }
    }

    /**
     * The liked icon is the same for every theme; only the unliked icon depends on it, and any
     * value other than light takes the second branch.
     */
    public static void setLikeIcon(View viewToChange, boolean like, String currentTheme, Context context) {
        if (like) {
            viewToChange.setBackground(context.getResources().getDrawable(R.drawable.ic_like));
        } else {
            if (currentTheme.equals("light")) {
                viewToChange.setBackground(context.getResources().getDrawable(R.drawable.ic_like_off_dark));
            } else {
                viewToChange.setBackground(context.getResources().getDrawable(R.drawable.ic_like_off));
            }
        }
    }

    /**
     * setTheme affects only views inflated afterwards, so this must run before the activity
     * inflates its layout. Any stored value other than light selects the other style.
     */
    public static void applyTheme(SharedPreferences prefs, Activity activity) {
        try {
            if (prefs.getString("CurrentTheme", "light").equals("light")) {
                activity.setTheme(R.style.AppThemeLight_NoActionBar);
            } else {
                activity.setTheme(R.style.AppTheme_NoActionBar);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, activity);
            e.printStackTrace();
        }
    }

    /**
     * Reads the named asset into one buffer sized by available(), decodes it as UTF-8 and parses a
     * JSON object; a missing asset throws IOException and bad JSON throws JSONException.
     */
    public static JSONObject loadJsonAsset(Context context, String assetName) throws IOException, JSONException {
        InputStream is = context.getAssets().open(assetName);

        int size = is.available();

        byte[] buffer = new byte[size];

        is.read(buffer);
        is.close();

        String json = new String(buffer, "UTF-8");
        return new JSONObject(json);
    }

    /**
     * Keeps order and duplicates, unlike toStringSet; a null array yields an empty list.
     */
    public static List<String> toStringList(JSONArray ja) throws JSONException {
        List<String> result = new ArrayList<>();
        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                result.add(ja.getString(i));
            }
        }

        return result;
    }

    /**
     * Changes only the first TextView child and returns; a button without one is left as it is.
     */
    public static void styleSignInButton(SignInButton button, String title) {
        for (int i = 0; i < button.getChildCount(); i++) {
            View v = button.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(title);

                // setTextSize with one argument uses sp units, while the right padding of 23 is in
                // pixels.
                tv.setTextSize(15);
                // The existing layout params are set back unchanged, which makes the view request
                // a new layout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tv.getLayoutParams();
                tv.setPadding(0,0,23,0);
                tv.setLayoutParams(params);

                return;
            }
        }
    }

    /**
     * Turns a publish timestamp into a compact age label. Examples: 45 minutes gives 45m; 90
     * minutes gives 1h, or the localized now string when canBeNow is true and recentOrderId is
     * below 25; 3000 minutes gives 3000 / 1440 = 2, so 2d.
     */
    public static String formatTimeAgo(String pubDate, Context context, boolean canBeNow, int recentOrderId) {
        String format;

        try {
            Date now = new Date();
            Date pd = AppUtils.parseDate(pubDate, context);
            long diff = now.getTime() - pd.getTime();
            // A publish time at or after the current time is shown as 15m.
            if (diff > 0) {
                long mins = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
                if (mins < 60) {
                    format = mins + "m";
                } else if (mins < 60 * 24) {
                    // The now label applies only to items under 6 hours old that the caller allows
                    // and that rank below 25.
                    if (mins < 60 * 6 && canBeNow && recentOrderId < 25) {
                        format = context.getString(R.string.now_str);
                    } else {
                        format = mins / 60 + "h";
                    }
                } else {
                    format = mins / (60 * 24) + "d";
                }
            } else {
                format = "15m";
            }
        } catch (Exception e) {
            // An unparseable date makes parseDate return null, which fails on getTime and lands
            // here; the label is then a random whole hour from 0 to 14.
            ErrorReporter.reportExceptionWithFatal(e, context, false);
            e.printStackTrace();
            int hours = (int) (Math.random() * 15);
            format = hours + "h";
        }

        return format;
    }

    public static bolts.Task<JSONObject> registerUser(Activity activity) {
        // Registers anonymously: no login data, with -1 meaning there is no existing user.
        return registerUserWithData(activity, null, -1);
    }

    /**
     * Builds the user record from locale, device id and model, posts it, and on success stores the
     * returned user_id in HomeActivity.userId and under userID in the data preferences. The
     * returned task fails on a network error, on a reply without user_id, or if building the
     * request throws.
     */
    public static bolts.Task<JSONObject> registerUserWithData(final Activity activity, final JSONObject loginJson, long existingUserId) {
        try {
            SharedPreferences settings = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();

            final String country = LocaleHelper.getCountryCode(
                    activity.getApplicationContext());
            final String language = LocaleHelper.currentLanguage;

            final String android_id = Settings.Secure.getString(activity
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceName = Build.MANUFACTURER;
            // Produces the model, a space-comma separator, then the manufacturer.
            deviceName = Build.MODEL+" ,"+deviceName;

            JSONObject userObject = new JSONObject();
            JSONObject actualUserData = new JSONObject();
            // Countries are sent as a one-element array holding the detected country code.
            actualUserData.put("countries", new JSONArray(Arrays.asList(country)));
            actualUserData.put("username", "default");
            actualUserData.put("language", language);
            actualUserData.put("device_id", android_id);
            actualUserData.put("device_name", deviceName);
            actualUserData.put("client", "technewsworld");

            if (loginJson != null) {
                actualUserData.put("auth_data", loginJson.toString());
                actualUserData.put("signed_in_user", true);
                // The existing user id is sent only for a signed-in registration and only when it
                // is not -1.
                if (existingUserId != -1) {
                    actualUserData.put("existing_user_id", existingUserId);
                }
            }
            userObject.put("user", actualUserData);
            // The body has the shape {user: {...}, copy_saved: true}.
            userObject.put("copy_saved", true);

            return HttpTasksExecutor.execute("/users/addUser", JSONResult.ResultType.OBJECT, activity,
                    HttpTasksExecutor.Method.POST, userObject, false).continueWithTask(new bolts.Continuation<JSONResult, bolts.Task<JSONObject>>() {
                @Override
                public bolts.Task<JSONObject> then(bolts.Task<JSONResult> task) {
                    try {
                        if (task.getError() != null) {
                            // The continuation may run off the main thread, so the toast is posted
                            // to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.unable_to_connect_net), Toast.LENGTH_SHORT).show();
                                }
                            });

                            ErrorReporter.reportException(task.getError(), activity);
                            task.getError().printStackTrace();
                            return bolts.Task.forError(task.getError());
                        } else {
                            JSONResult result = task.getResult();
                            // Only a reply object holding user_id counts as success; anything else
                            // falls through to the unhandled-scenario error below.
                            if (result.jsonObject != null
                                    && result.jsonObject.has("user_id") &&
                                    result.jsonObject.getString("user_id") != null){
                                // The id arrives as a string and is parsed as a long; a
                                // non-numeric value throws, is reported by the catch, and also
                                // ends in the unhandled-scenario error.
                                HomeActivity.userId = Long.parseLong(result.jsonObject.getString("user_id"));
                                editor.putLong("userID", HomeActivity.userId);
                                editor.commit();
                                System.out.println("POSTOutput: " + result.jsonObject.getString("user_id"));
                                return bolts.Task.forResult(result.jsonObject);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.reportException(e, activity.getApplicationContext());
                    }

                    return bolts.Task.forError(new Exception("UnhandledScenarioAddUser"));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, activity.getApplication());
            // loginJson is null for anonymous registration
            return bolts.Task.forError(new Exception("Failed to add user: " + loginJson));
        }
    }

    public static int dpToPx(int dp, Resources res) {
        // Converts density-independent pixels to pixels using the display density, then truncates.
        // Example: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, truncated to 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, res.getDisplayMetrics());
    }

    /** Write the object to a Base64 string. */
    public static String serialize(Object o) throws IOException {
        // The object and everything it references must be Serializable, otherwise writeObject
        // throws NotSerializableException.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(o);
        // Flush before reading the bytes so buffered object data is in the array. deserialize must
        // decode with the same flags.
        oos. flush();
        // Base64.DEFAULT wraps long output with line breaks.
        String encoded = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        oos.close();
        baos.close();
        return encoded;
    }

    /** Read the object from Base64 string. */
    public static Object deserialize(String serialized) throws IOException, ClassNotFoundException {
        // Input that is not valid Base64 makes decode throw IllegalArgumentException, and a class
        // that cannot be loaded at read time throws ClassNotFoundException.
        byte [] decoded = Base64.decode(serialized, Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(decoded);
        ObjectInputStream ois = new ObjectInputStream(bais);
        Object result = ois.readObject();
        ois.close();
        bais.close();
        return result;
    }

    /**
     * Schedules a daily wake-up broadcast to HoroscopeAlarm at the given local hour and minute:
     * today if that time is still ahead, otherwise tomorrow.
     */
    public static void scheduleHoroscopeAlarm(Context context, int hourOfDay, int minute, boolean restart) {
        Calendar c = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, HoroscopeAlarm.class);

        // Only the date, hour and minute are set; seconds and milliseconds keep the current time's
        // values.
        cal.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);

        // Example: at 21:00 with hourOfDay 8, today's 08:00 is already past, so the first alarm is
        // tomorrow at 08:00.
        if (cal.getTimeInMillis() < c.getTimeInMillis()) {
            cal.add(Calendar.DATE, 1);
        }

        // Request code 666 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on each call, so
        // rescheduling replaces the earlier alarm rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 666,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm repeats every 24 hours.
        am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 24 * AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    public static void cancelContentAlarm(Context context) {
        try {
            Intent intent = new Intent(context, ContentAlarm.class);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Request code 1000 and the ContentAlarm target must match scheduleContentAlarm so the
            // PendingIntent is equal and cancel removes that alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            am.cancel(pendingIntent);
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
    }

    public static void scheduleContentAlarm(Context context, boolean restart) {
        Calendar c = Calendar.getInstance();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ContentAlarm.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1000,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The alarm first fires 8 hours from now and then every 8 hours; reusing request code 1000
        // means a new call replaces the previous schedule.
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + 8 * AlarmManager.INTERVAL_HOUR, 8 * AlarmManager.INTERVAL_HOUR, pendingIntent);
    }

    public static void loadReadArticles(final SharedPreferences prefs, final Context context) {
        try {
            // The stored ids are loaded on a background thread and the method returns at once, so
            // isArticleRead can report false for stored ids until the thread finishes.
            Thread readArticlesReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Loading runs only while the queue is empty, so a second call does not
                        // add the stored ids again.
                        if (readArticleIds.size() == 0) {
                            String oldRead = prefs.getString("READ_ARTICLES", null);

                            if (oldRead != null) {
                                // Going through a set drops repeated ids, and the set's iteration
                                // order replaces the stored order.
                                Set<String> idsRead = toStringSet(new JSONArray(oldRead));
                                for (String idStr : idsRead) {
                                    try {
                                        // An entry that is not a number is reported and skipped,
                                        // and the rest still load.
                                        long idLong = Long.parseLong(idStr);
                                        readArticleIds.add(idLong);
                                    } catch (NumberFormatException e1) {
                                        ErrorReporter.reportException(e1, context);
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        }
                    } catch (Exception e1) {
                        ErrorReporter.reportException(e1, context);
                        e1.printStackTrace();
                    }
                }
            });

            readArticlesReader.start();
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
    }

    public static void saveReadArticle(final NewsItem newsItem,
                                       final SharedPreferences prefs, final Context context) {
        try {
            // Records one article as read on a background thread and persists the whole queue.
            Thread readArticlesSaver = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An id that is not a number throws here and is reported by the catch,
                        // leaving the queue unchanged.
                        long id = Long.parseLong(newsItem.id);
                        if (!readArticleIds.contains(id)) {
                            readArticleIds.add(id);
                            // The whole queue is rewritten as one JSON array under READ_ARTICLES,
                            // the key loadReadArticles reads.
                            JSONArray ja = new JSONArray(readArticleIds);

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("READ_ARTICLES", ja.toString());
                            editor.commit();
                        }
                    } catch (Exception e1) {
                        ErrorReporter.reportException(e1, context);
                        e1.printStackTrace();
                    }
                }
            });

            readArticlesSaver.start();
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
    }

    public static boolean isArticleRead(Long articleId) {
        // Checks only the in-memory queue, never preferences, so the result depends on loading and
        // saving having already run.
        return readArticleIds.contains(articleId);
    }
}
