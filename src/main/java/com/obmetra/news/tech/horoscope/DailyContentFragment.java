/*
 * Shows the daily horoscope for today or tomorrow. onCreateView inflates and themes the layout,
 * keeps the activity and root view in fields, then starts a ContentLoader thread. That thread
 * fills zodiacSign, userName, dateOfBirth and isTomorrow, and posts bindContent and setupButtons
 * back to the UI thread. bindContent draws the sign, the three percentage rings, the lucky
 * numbers, colours and stones, and the compatible signs, looking each one up as a resource by a
 * lower-cased name. The buttons switch between today and tomorrow, open the compatibility screen,
 * share a PNG of the content after a storage permission check, and pin a launcher shortcut.
 */
package com.obmetra.news.tech.horoscope;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.HoroscopeFetcher;
import com.obmetra.news.tech.ads.PermissionHelper;
import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.horoscope.utils.ScreenshotUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DailyContentFragment extends Fragment {
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult handles only
     * results that carry this value.
     */
    private int requestCode = 111;
    /**
     * Set on the loader thread from preferences. It is read on the UI thread by bindContent and by
     * the shortcut button, whose listener is attached only after the loader has run.
     */
    String zodiacSign;
    String userName;

    String dateOfBirth;
    /**
     * True when the hosting DailyContentActivity asks for tomorrow. It decides the fetch date, the
     * titles, the tomorrow button's extra and whether the purge and prefetch run.
     */
    boolean isTomorrow;

    /**
     * Both are set in onCreateView before the loader thread starts, because the loader and every
     * runnable it posts reach the views and the activity through these fields.
     */
    View rootView;
    Activity activity;
    /**
     * Renders the dailyContent view at its current size into a bitmap, writes it as a PNG into a
     * Screenshots folder on external storage and offers it through a share chooser. The file name
     * is fixed, so each share overwrites the previous image.
     */
    private void shareScreenshot() {
        View dailyContentView = rootView.findViewById(R.id.dailyContent);
        Bitmap image = ScreenshotUtils.loadBitmapFromView(dailyContentView, dailyContentView.getWidth(), dailyContentView.getHeight());

        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Screenshots";
        File screenshotDir = new File(filePath);

        // If the folder still cannot be made, the FileOutputStream constructor throws and the
        // catch below returns.
        if (!screenshotDir.exists()) {
            screenshotDir.mkdirs();
        }

        File imageFile = new File(filePath, "dailyShare" + ".png");
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(imageFile);
            // The quality value 100 is ignored for PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing is offered when the image could not be written.
            return;
        }

        Intent shareIntent = new Intent();
        // FileProvider turns the file into a content URI under the authority "<package>.provider";
        // a provider with exactly that authority and a path covering this folder must be declared
        // for the call to succeed.
        Uri photoURI = FileProvider.getUriForFile(
                getContext(),
                getContext().getApplicationContext().getPackageName() + ".provider",
                imageFile);

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_whatsapp));
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
        // Lets the app picked in the chooser read the content URI without a storage permission of
        // its own.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(shareIntent, "Share Image"));
            // The share event is sent only after the chooser has started without
            // ActivityNotFoundException.
            new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent",
                    "Daily Content Share");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(),
                    "No App Available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Wires the four buttons. It is called through ViewBindRunnable after the loader has read the
     * sign and the tomorrow flag, so the handlers see those fields set.
     */
    void setupButtons(View rootView) {
        rootView.findViewById(R.id.dailyTomorrowButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DailyContentActivity.class);

                // From today's view the new screen is asked for tomorrow. From tomorrow's view the
                // extra is left out, so the screen opens without it; bindContent relabels this
                // button to match.
                if(!isTomorrow)
                    intent.putExtra("tomorrow", true);
                // With CLEAR_TOP, if a DailyContentActivity is already in the task, it and
                // everything above it are closed, and a fresh one is started with this intent
                // instead of a copy being stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent",
                        "ViewTomorrowsHoroscope");
                DailyContentFragment.this.startActivity(intent);
            }
        });

        rootView.findViewById(R.id.dailyCompatButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent compatIntent = new Intent(getActivity(), CompatibilityMatchActivity.class);
                DailyContentFragment.this.startActivity(compatIntent);
            }
        });

        rootView.findViewById(R.id.dailyShareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for both storage permissions when either is missing; the answer arrives in
                // onRequestPermissionsResult, which shares on a grant.
                if (!PermissionHelper.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        || !PermissionHelper.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    DailyContentFragment.this.requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},
                            requestCode);
                } else {
                    // The click already runs on the UI thread, so runOnUiThread runs
                    // shareScreenshot at once.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shareScreenshot();
                        }
                    });

                }
            }
        });

        rootView.findViewById(R.id.dailyShortcutButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The mipmap is named from the sign, so "Leo" gives ic_leo_icon_round;
                    // getIdentifier returns 0 when no such icon exists.
                    int id = getResources().getIdentifier("ic_" + zodiacSign.toLowerCase() + "_icon_round", "mipmap", getActivity().getPackageName());

                    new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "setShortcutOnHomePage");
                    // The shortcut reopens HomeActivity with the sign under "Name" and the
                    // dailyContent flag set.
                    final Intent intent = new Intent(getActivity(), HomeActivity.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.putExtra("Name", zodiacSign);
                    intent.putExtra("dailyContent", true);
                    // API 26 and up use ShortcutManager pin requests; older versions use the
                    // launcher install broadcast below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
                        if (shortcutManager.isRequestPinShortcutSupported()) {
                            // Every request uses the fixed id "DailyShortcut", so repeated taps
                            // describe one shortcut rather than new ones.
                            ShortcutInfo pinShortcutInfo =
                                    new ShortcutInfo.Builder(getContext(), "DailyShortcut").
                                            setShortLabel(getResources().getString(R.string.app_name)).
                                            setLongLabel(getResources().getString(R.string.astrology)).
                                            setIcon(Icon.createWithResource(getContext(), id)).
                                            setIntent(intent).
                                            build();
                            // The system shows its own confirmation; the null callback means the
                            // app is not told whether the user accepted.
                            shortcutManager.requestPinShortcut(pinShortcutInfo, null);
                        } else {
                            Toast.makeText(getContext(), "Shortcut functionality is not supported on device.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // The uninstall broadcast with the same name and intent goes first, so a
                        // launcher that handles both removes an earlier copy before adding this
                        // one.
                        Intent removeIntent = new Intent();
                        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                        removeIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
                        removeIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
                        getActivity().sendBroadcast(removeIntent);


                        Intent install = new Intent();
                        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
                        install.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource
                                .fromContext(getActivity(), id));
                        install.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        getActivity().sendBroadcast(install);
                        // The toast confirms only that the broadcasts were sent, because
                        // sendBroadcast returns no answer from the launcher.
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shortcut_added), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any failure is reported and printed, and the tap then does nothing more.
                    ErrorReporter.reportException(e, getContext());
                    e.printStackTrace();
                }
            }

        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_daily_content, container, false);

        activity = getActivity();

        View dailyContentView = rootView.findViewById(R.id.dailyContentFragmentLayout);
        // A missing key counts as "light". Any other stored value gets the dark background and
        // keeps the layout's own date title colour.
        String currentTheme = getActivity().getSharedPreferences("data",
                Context.MODE_PRIVATE).getString("CurrentTheme", "light");
        TextView dailyDateTitle = (TextView) rootView.findViewById(R.id.dailyDateTitle);

        if(currentTheme.equals("light")) {
            dailyContentView.setBackground(new ColorDrawable(getResources().getColor(R.color.dailyContentLight)));
            dailyDateTitle.setTextColor(getResources().getColor(R.color.material_grey_800));
        }

        else {
            dailyContentView.setBackground(new ColorDrawable(getResources().getColor(R.color.material_blue_grey_900)));
        }

        // Each view creation starts a new loader thread, which posts its binding back through
        // activity.runOnUiThread.
        Thread thread = new Thread(new ContentLoader(this));
        thread.start();
        return rootView;
    }

    /**
     * Called from ContentUpdateRunnable for today's view only. On its own thread it waits 3 s,
     * fetches tomorrow, then fetches three more days with 2 s between calls. That is 9 s of
     * waiting before the last fetch, and the returned tasks are never awaited.
     */
    void scheduleNotifications(final SharedPreferences preferences) {
        Thread fetchNotificationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        // An interrupt only cuts the pause short; the following fetch still runs.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                    //fetch horoscopes for the next 4 days
                    Calendar c = Calendar.getInstance();
                    // Calendar.add rolls over months and years, so 31 December plus one day gives
                    // 1 January, with MONTH 0 and the next year.
                    c.add(Calendar.DATE, 1);
                    HoroscopeFetcher.fetchHoroscope(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), getContext(), preferences);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                    c.add(Calendar.DATE, 1);
                    HoroscopeFetcher.fetchHoroscope(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), getContext(), preferences);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                    c.add(Calendar.DATE, 1);
                    HoroscopeFetcher.fetchHoroscope(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), getContext(), preferences);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        //do nothing
                    }
                    c.add(Calendar.DATE, 1);
                    HoroscopeFetcher.fetchHoroscope(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR), getContext(), preferences);
                } catch (Exception e) {
                    // A failure skips every remaining fetch of this run.
                    ErrorReporter.reportException(e, getContext());
                    e.printStackTrace();
                }
            }
        });
        fetchNotificationThread.start();
    }

    /**
     * Runs on the UI thread through EntityBindRunnable. It binds the sign image, name and colour,
     * the three percentage rings, the entity details and the date, then the text. Any exception
     * not caught locally is reported and leaves the remaining views as they were.
     */
    void bindContent(DailyContentEntity dailyContentEntity, String text, Date date, View rootView) {
        try {
            // Resource names come from the lower-cased sign, so "Aries" looks up a drawable and a
            // colour named "aries". A missing drawable gives id 0, and its NotFoundException is
            // reported with the sign while binding goes on.
            int id = getResources().getIdentifier(zodiacSign.toLowerCase(), "drawable", getActivity().getPackageName());
            final ImageView imView = (ImageView) rootView.findViewById(R.id.dailyZodiacImage);
            try {
                imView.setImageDrawable(getResources().getDrawable(id));
            } catch (Resources.NotFoundException e) {
                ErrorReporter.reportException(new Exception("DrawableExceptionDaily_" + zodiacSign.toLowerCase()), activity);
                e.printStackTrace();
            }

            TextView zodiacName = (TextView) rootView.findViewById(R.id.astroZodiacName);
            zodiacName.setText(zodiacSign.toUpperCase());

            // Unlike the image, a missing colour is not caught here, so it ends bindContent in the
            // outer catch.
            int colorId = getResources().getIdentifier(zodiacSign.toLowerCase(), "color", getActivity().getPackageName());
            zodiacName.setTextColor(getResources().getColor(colorId));
            CircularTextView health, career, love;
            love = (CircularTextView) rootView.findViewById(R.id.circularTextViewLove);
            health = (CircularTextView) rootView.findViewById(R.id.circularTextViewHealth);
            career = (CircularTextView) rootView.findViewById(R.id.circularTextViewCareer);

            int healthPercentage = dailyContentEntity.getHealthPercentage(text);
            int careerPercentage = dailyContentEntity.getCareerPercentage(text);
            int lovePercentage = dailyContentEntity.getLovePercentage(text);

            // The float cast comes before the division, so 75 becomes 0.75f; integer division
            // would give 0 for every value below 100.
            love.setRatio((float) lovePercentage / 100);
            health.setRatio((float) healthPercentage / 100);
            career.setRatio((float) careerPercentage / 100);

            love.setText(lovePercentage + "");
            career.setText(careerPercentage + "");
            health.setText(healthPercentage + "");

            bindEntityDetails(rootView, dailyContentEntity);
            // The pattern "MMM dd" uses the default locale, so 5 March gives "Mar 05". For
            // tomorrow's view the date is already a day ahead.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd");
            String sText = sdf.format(date);
            TextView dateTitle = (TextView) rootView.findViewById(R.id.dailyDateTitle);
            dateTitle.setText(sText);
            // Tomorrow's view relabels the title and turns the tomorrow button into a way back to
            // today.
            if(isTomorrow) {
                ((TextView)(rootView.findViewById(R.id.dailyTodayTitle))).setText(getResources().getString(R.string.tomorrow_title));
                ((TextView)(rootView.findViewById(R.id.dailyTomorrowButton))).setText(getString(R.string.daily_today_button));
            }
            // The text is set last, so if any step above throws, this call does not show it.
            showHoroscope(text, rootView);
        }catch(Exception e){
            e.printStackTrace();
            ErrorReporter.reportException(e, getContext());
        }

    }

    /**
     * Used by both bindContent and ContentUpdateRunnable; a null or empty text hides the text view
     * instead of showing an empty block.
     */
    void showHoroscope(String text, View rootView) {
        TextView horoscopeView = (TextView) rootView.findViewById(R.id.horoscopeTextDailyView);
        if(text != null && text.length() > 0) {
            horoscopeView.setText(text);
            horoscopeView.setVisibility(View.VISIBLE);
        } else {
            horoscopeView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the lucky numbers, colours, compatible signs and stones, using resource names derived
     * from the entity values' toString. Each missing drawable is reported on its own and skipped,
     * while any other failure ends the method and is reported without printing.
     */
    private void bindEntityDetails(View rootView, DailyContentEntity dailyContentEntity) {
        try {
            TextView viewLuckyNumber1, viewLuckyNumber2, viewLuckyNumber3, viewLuckyNumber4, viewLuckyNumber5;
            viewLuckyNumber1 = (TextView) rootView.findViewById(R.id.luckyNo1);
            viewLuckyNumber1.setText(dailyContentEntity.luckyNumber1 + "");
            viewLuckyNumber2 = (TextView) rootView.findViewById(R.id.luckyNo2);
            viewLuckyNumber2.setText(dailyContentEntity.luckyNumber2 + "");
            viewLuckyNumber3 = (TextView) rootView.findViewById(R.id.luckyNo3);
            viewLuckyNumber3.setText(dailyContentEntity.luckyNumber3 + "");
            viewLuckyNumber4 = (TextView) rootView.findViewById(R.id.luckyNo4);
            viewLuckyNumber4.setText(dailyContentEntity.luckyNumber4 + "");
            viewLuckyNumber5 = (TextView) rootView.findViewById(R.id.luckyNo5);
            viewLuckyNumber5.setText(dailyContentEntity.luckyNumber5 + "");

            View dailyColor1 = rootView.findViewById(R.id.dailyColor1);
            View dailyColor2 = rootView.findViewById(R.id.dailyColor2);
            // The colour name is the lower-cased value plus "L", so a value printing as "Red"
            // looks up "redL". The swatch's background must be a GradientDrawable for the cast to
            // succeed.
            int color1Id = getResources().getIdentifier(dailyContentEntity.luckyColor1.toString().toLowerCase().concat("L"), "color",
                    getActivity().getPackageName());
            ((GradientDrawable) dailyColor1.getBackground()).setColor(getResources().getColor(color1Id));
            int id;
            // The values are compared with !=, which is identity; when they are equal, the second
            // swatch is hidden rather than repeated.
            if(dailyContentEntity.luckyColor1 != dailyContentEntity.luckyColor2) {
                id = getResources().getIdentifier(dailyContentEntity.luckyColor2.toString().toLowerCase().concat("L"), "color",
                        getActivity().getPackageName());
                ((GradientDrawable) dailyColor2.getBackground()).setColor(getResources().getColor(id));
            } else dailyColor2.setVisibility(View.GONE);

            int id1 = getResources().getIdentifier(dailyContentEntity.compatibleSign1.toString().toLowerCase(), "drawable", getActivity().getPackageName());
            int id2 = getResources().getIdentifier(dailyContentEntity.compatibleSign2.toString().toLowerCase(), "drawable", getActivity().getPackageName());
            final ImageView imgView1 = (ImageView) rootView.findViewById(R.id.zodiacImageView1);
            try {
                imgView1.setImageDrawable(getResources().getDrawable(id1));
            } catch (Resources.NotFoundException e) {
                ErrorReporter.reportException(new Exception("DrawableExceptionDaily1", e), activity);
                e.printStackTrace();
            }
            final ImageView imgView2 = (ImageView) rootView.findViewById(R.id.zodiacImageView2);
            try {
                imgView2.setImageDrawable(getResources().getDrawable(id2));
            } catch (Resources.NotFoundException e) {
                ErrorReporter.reportException(new Exception("DrawableExceptionDaily2", e), activity);
                e.printStackTrace();
            }

            TextView zodText1 = rootView.findViewById(R.id.daily_compatibility_text1);
            TextView zodText2 = rootView.findViewById(R.id.daily_compatibility_text2);

            // A missing string resource gives id 0 and an empty label instead of an exception.
            id = getResources().getIdentifier(dailyContentEntity.compatibleSign1.toString().toLowerCase(), "string", getActivity().getPackageName());
            if(id == 0) zodText1.setText("");
            else
                zodText1.setText(getResources().getString(id));
            // The same sign twice hides the whole second sign block.
            if(dailyContentEntity.compatibleSign1 != dailyContentEntity.compatibleSign2) {
                id = getResources().getIdentifier(dailyContentEntity.compatibleSign2.toString().toLowerCase(), "string", getActivity().getPackageName());
                if(id == 0) zodText2.setText("");
                else zodText2.setText(getResources().getString(id));
            } else rootView.findViewById(R.id.zodiacLayout2).setVisibility(View.GONE);

            View stone1 = rootView.findViewById(R.id.daily_stone1);
            View stone2 = rootView.findViewById(R.id.daily_stone2);

            TextView stone1Text = rootView.findViewById(R.id.dailyStoneText1);
            TextView stone2Text = rootView.findViewById(R.id.dailyStoneText2);
            id = getResources().getIdentifier(dailyContentEntity.luckyStone1.toString().toLowerCase(), "drawable", getActivity().getPackageName());
            try {
                // setBackgroundDrawable is the older name of setBackground; the stone image
                // replaces the view's background.
                stone1.setBackgroundDrawable(getResources().getDrawable(id));
            } catch (Resources.NotFoundException e) {
                ErrorReporter.reportException(new Exception("DrawableExceptionDaily3", e), activity);
                e.printStackTrace();
            }

            id = getResources().getIdentifier(dailyContentEntity.luckyStone1.toString().toLowerCase(), "string", getActivity().getPackageName());

            if(id == 0) stone1Text.setText("");
            else stone1Text.setText(getResources().getString(id));

            // The same stone twice hides the second stone layout.
            if(dailyContentEntity.luckyStone1 != dailyContentEntity.luckyStone2) {
                id = getResources().getIdentifier(dailyContentEntity.luckyStone2.toString().toLowerCase(), "drawable", getActivity().getPackageName());
                try {
                    stone2.setBackgroundDrawable(getResources().getDrawable(id));
                } catch (Resources.NotFoundException e) {
                    ErrorReporter.reportException(new Exception("DrawableExceptionDaily4", e), activity);
                    e.printStackTrace();
                }

                id = getResources().getIdentifier(dailyContentEntity.luckyStone2.toString().toLowerCase(), "string", getActivity().getPackageName());
                if(id == 0) stone2Text.setText("");
                else stone2Text.setText(getResources().getString(id));
            } else rootView.findViewById(R.id.dailyStone2Layout).setVisibility(View.GONE);
        } catch (Exception e) {
            ErrorReporter.reportException(e, getContext());
        }
    }

    /**
     * Handles only this fragment's request code, and only the first grant result, for write
     * storage, decides the outcome; a denial shows a long toast explaining the share permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareScreenshot();
                }
            });
        } else if (requestCode == this.requestCode) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.shareScreenPermission),
                            Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // Other request codes fall through to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
