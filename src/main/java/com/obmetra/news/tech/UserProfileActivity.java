/*
 * Shows the user's saved name and photo along with the articles that user has liked. onCreate
 * shows a loading animation and starts fetchLikedArticles for the shared HomeActivity.userId. The
 * fetch's continuation hides the animation, then either toasts a connection error, posts a
 * LikedArticlesAdapter to the list, or shows an empty-state view when there are no likes. Tapping
 * the photo opens the login screen when no sign-in type is stored, and openArticle opens a liked
 * article in the full article screen.
 */
package com.obmetra.news.tech;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.analytics.UserCategoryHelper;
import com.obmetra.news.tech.elements.LikedArticlesAdapter;
import com.obmetra.news.tech.elements.NewsContentActivity;
import com.obmetra.news.tech.elements.model.LikedArticle;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.widgets.RemoteImageView;
import com.obmetra.news.tech.widgets.ResourceImageView;

import java.util.List;

import bolts.Continuation;
import bolts.Task;

public class UserProfileActivity extends AppCompatActivity {

    private UserProfileActivity activity;
    private RecyclerView likedArticlesView;
    View noLikesView;
    SharedPreferences prefs;
    ResourceImageView loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("data", MODE_PRIVATE);
        activity = this;
        // The theme is applied before super.onCreate and setContentView, the same order the other
        // screens use.
        AppUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);


        likedArticlesView = (RecyclerView) findViewById(R.id.likedArticlesContainer);
        noLikesView = (View) findViewById(R.id.no_likes_view);

        loadingView = findViewById(R.id.profile_loading);
        loadingView.loadResource();
        loadingView.setVisibility(View.VISIBLE);

        // Both default to empty: the name view then shows nothing, and loadImage gets an empty URL
        // alongside the account drawable.
        String displayName = prefs.getString("displayName", "");
        String userPhotoUrl = prefs.getString("userPhotoUrl", "");

        TextView userDisplayName = (TextView) findViewById(R.id.userDisplayName);
        RemoteImageView imageView = (RemoteImageView) findViewById(R.id.profilePicView);

        userDisplayName.setText(displayName);
        imageView.loadImage(userPhotoUrl, getResources().getDrawable(R.drawable.account));

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String authType = prefs.getString("authType", null);
                // Only a missing authType leads to the login screen; with one stored, a tap on the
                // photo does nothing.
                if (authType == null) {
                    //the user is not logged in, send them to log in screen
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            }
        });

        View backTopBarButton = findViewById(R.id.profile_back_button);
        backTopBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        try {
            // Reads the static HomeActivity.userId, so the result depends on the id another
            // screen, such as TopicsLaunchActivity, stored there.
            UserCategoryHelper.fetchLikedArticles(HomeActivity.userId, getApplicationContext()).continueWith(new Continuation<List<LikedArticle>, Object>() {
                @Override
                public Object then(Task<List<LikedArticle>> task) throws Exception {

                    try {

                        // The animation is hidden first, whatever the outcome, so it stops on
                        // errors too.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingView.setVisibility(View.GONE);
                            }
                        });
                    } catch (Exception e) {
                        ErrorReporter.reportException(e, getApplication());
                        e.printStackTrace();
                    }

                    // On error the failure is reported and a short toast is shown. The list and
                    // the empty view stay as the layout set them.
                    if (task.getError() != null) {
                        ErrorReporter.reportException(task.getError(), getApplication());
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {

                        // The task has already completed at this point, so onSuccess only reads
                        // its result in a nested continuation.
                        task.onSuccess(new Continuation<List<LikedArticle>, Object>() {
                            @Override
                            public Object then(Task<List<LikedArticle>> task) throws Exception {

                                List<LikedArticle> likedArticles = task.getResult();
                                // Any non-empty result goes to the adapter. An empty one sets the
                                // list to INVISIBLE, which keeps its layout space, and shows
                                // noLikesView instead.
                                if (likedArticles.size() > 0) {

                                    // The adapter is built on the continuation's thread and
                                    // attached on the UI thread. setHasFixedSize tells
                                    // RecyclerView that changes in adapter content do not change
                                    // the view's size.
                                    LikedArticlesAdapter mAdapter = new LikedArticlesAdapter(likedArticles, activity, prefs);
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            likedArticlesView.setAdapter(mAdapter);
                                            likedArticlesView.setHasFixedSize(true);
                                            likedArticlesView.setVisibility(View.VISIBLE);
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            likedArticlesView.setVisibility(View.INVISIBLE);
                                            noLikesView.setVisibility(View.VISIBLE);
                                        }
                                    });

                                }

                                return null;
                            }
                        });
                    }


                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, getApplication());
        }


        View optionsTopBarButton = findViewById(R.id.profile_options_button);
        optionsTopBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The options button opens the settings screen on top of the profile.
                Intent settings = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(settings);

            }
        });
        try {
            AnalyticsTracker screenTracker = new AnalyticsTracker();
            screenTracker.sendScreenView("UserProfileActivity", (Application) getApplication());
        } catch (Exception e) {
        }
    }

    /**
     * Passes the same extras as SummaryViewActivity.openArticle except tags, and records no tag
     * event, uses no custom transition and shows no ad.
     */
    public void openArticle(LikedArticle article) {
        Intent articleIntent = new Intent(getApplicationContext(), NewsContentActivity.class);
        articleIntent.putExtra("articleID", article.articleId);
        articleIntent.putExtra("url", article.url);
        articleIntent.putExtra("publisher", article.publisher);
        articleIntent.putExtra("imageUrl", article.imageUrl);
        articleIntent.putExtra("title", article.title);
        startActivity(articleIntent);
    }

}
