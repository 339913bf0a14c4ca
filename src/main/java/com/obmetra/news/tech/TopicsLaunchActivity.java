/*
 * Lets a user pick topics before entering the home screen. onCreate loads the stored user id into
 * the shared HomeActivity.userId and makes sure a subscription list exists under
 * "CategorySubscriptions_" plus that id. It also wires the continue button to open HomeActivity.
 * Each topic chosen in the hosted TopicsFragment arrives at onTopicSelected. That method appends
 * the topic to the stored JSON list unless it is already there, updates the fragment and passes
 * the topic to UserCategoryHelper.addCategory on a background thread.
 */
package com.obmetra.news.tech;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.analytics.UserCategoryHelper;
import com.obmetra.news.tech.elements.TopicsFragment;
import com.obmetra.news.tech.elements.model.NewsPageDataWithFlag;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.LocaleHelper;

import org.json.JSONArray;

public class TopicsLaunchActivity extends AppCompatActivity implements TopicsFragment.OnTopicSelectedListener {

    private View topicsPanel;
    private TopicsFragment topicsFragment;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("data", MODE_PRIVATE);
        LocaleHelper.applySavedLanguage(this);
        prefsEditor = prefs.edit();
        AppUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);

        try {
            com.obmetra.news.tech.AnalyticsTracker screenTracker = new com.obmetra.news.tech.AnalyticsTracker();
            screenTracker.sendScreenView("TopicsLaunchActivity", (Application) getApplication());
        } catch (Exception e) {
        }

        // Written to HomeActivity's static field, which the subscription key here and in
        // onTopicSelected reads. A missing id gives -1, so the key becomes
        // "CategorySubscriptions_-1".
        HomeActivity.userId = prefs.getLong("userID", -1);

        setContentView(R.layout.activity_topics_launch);
        Button continueButton = (Button) findViewById(R.id.continue_button_topics);

        topicsPanel = findViewById(R.id.topics_panel);

        // The panel background is set only on Lollipop and later, and only when the layout
        // contains the panel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (topicsPanel != null) {
                topicsPanel.setBackground(getResources().getDrawable(R.drawable.topics_panel));
            }

        }

        // Seeds an empty JSON array, "[]", so later reads find a list they can parse.
        if (prefs.getString("CategorySubscriptions_" + HomeActivity.userId, null) == null) {
            prefsEditor.putString("CategorySubscriptions_" + HomeActivity.userId, new JSONArray().toString());
            prefsEditor.commit();
        }


        // onTopicSelected calls showSubscriptionAdded on this fragment.
        topicsFragment = (TopicsFragment) getSupportFragmentManager().findFragmentById(R.id.topics_launch_fragment);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                startActivity(intent);
                // HomeActivity is started first, and this screen finishes about 500 ms later on
                // the UI thread. An interrupted sleep only makes it finish sooner.
                Thread finishThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {

                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });

                    }
                });
                finishThread.start();

            }
        });
    }

    @Override
    public void onTopicSelected(final NewsPageDataWithFlag item) {
        // The event is sent before the duplicate check, so picking a topic that is already stored
        // is still counted.
        AnalyticsTracker tracker = new AnalyticsTracker();
        tracker.sendEventSafely((Application) getApplication(),"ClickEvent", "Topic Added:" + item.title);

        final String categoryName = item.title;

        // For example, stored ["Science"] plus a tap on "Space" writes ["Science","Space"]. A
        // second tap on "Science" returns at the loop and writes nothing.
        String userCategories = prefs.getString("CategorySubscriptions_" + HomeActivity.userId, null);
        try {
            final JSONArray jsonArray;
            if (userCategories == null) {
                jsonArray = new JSONArray();
            } else {
                jsonArray = new JSONArray(userCategories);
            }
            // A topic counts as present only when a stored name equals it.
            for (int i = 0; i < jsonArray.length(); i++) {
                if (categoryName.equals(jsonArray.optString(i))) {
                    return;
                }
            }

            jsonArray.put(categoryName);

            // The fragment is updated and the stored list written right away on the calling
            // thread, so a topic chosen next reads this one.
            topicsFragment.showSubscriptionAdded(item);
            prefsEditor.putString("CategorySubscriptions_" + HomeActivity.userId, jsonArray.toString());
            prefsEditor.commit();

            Thread updateNetwork = new Thread(new Runnable() {
                @Override
                public void run() {
                    // addCategory runs on this background thread.
                    UserCategoryHelper.addCategory(categoryName, HomeActivity.userId, getApplicationContext());
                }
            });
            updateNetwork.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
