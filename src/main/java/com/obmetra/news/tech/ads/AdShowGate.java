/*
 * Decides whether an interstitial may be shown and, if so, shows it on the UI thread, attaches the
 * open listener and schedules the bookkeeping. Two limits apply, both read from the "Mydata"
 * prefs: the seconds since LAST_AD_TIME, and the session's ad count kept by AdSessionRecorder.
 * Allowed and blocked attempts each send an analytics event naming the screen, and blocked ones
 * also name the reason.
 */
package com.obmetra.news.tech.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.analytics.AnalyticsTracker;

public class AdShowGate {

	/**
	 * Set before the show runnable is posted. It is cleared when the runnable shows nothing. The
	 * delayed thread reads it to decide whether to count the show.
	 */
	private static volatile boolean adInProgress;

	public static void tryShowAd(final Activity activity, String screenName,
			final com.google.android.gms.ads.InterstitialAd ad) {

		if (activity == null) {
			return;
		}
		final SharedPreferences prefs = activity.getSharedPreferences("Mydata",
				Context.MODE_PRIVATE);
		try {
			long timeBtwAds = System.currentTimeMillis()
					- prefs.getLong("LAST_AD_TIME", 0);

			int minSeconds = prefs.getInt("MinTimeBWAds", 30);
			if (timeBtwAds / 1000 > minSeconds) {
				// The count passes while it is at most maxNumAds, so with the default 10 every
				// count from 0 through 10 passes.
				if (prefs.getInt("numAdsShowninThisSession", 0) <= prefs.getInt("maxNumAds", 10)) {

					adInProgress = true;

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if (ad != null) {
									if (ad.isLoaded()) {
										ad.show();
									} else if (!ad.isLoading()) {
										AdMobManager.loadInterstitial(activity);
										if (ad.isLoaded()) {
											ad.show();
										} else {
											adInProgress = false;
										}
									} else {
										adInProgress = false;
									}
								} else {
									adInProgress = false;
								}
							} catch (Exception e) {
								e.printStackTrace();
								ErrorReporter.reportException(new Exception("AdSetterException", e),
										activity);
							}
						}
					});

					try {
						// attachAdListener posts its own UI runnable, which is queued behind the
						// show runnable posted above.
						AdMobManager.attachAdListener(ad, activity);
					} catch (Exception e) {
						ErrorReporter.reportException(e, activity);
					}

					// After a short delay record the shown ad and load the next one
					new Thread(new Runnable() {
						public void run() {
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								// DO nothing
							}

							// After 1.5 s, adInProgress tells whether the runnable left a show
							// standing. Only in that case is adRequestTime set and the session
							// count bumped. The next ad is loaded in every case.
							if (AdShowGate.adInProgress) {
								AdMobManager.adRequestTime = System.currentTimeMillis();
								AdSessionRecorder.recordAdShown(activity);
							}
							AdMobManager.loadInterstitial(activity);
						}
					}).start();

					new AnalyticsTracker().sendEventWithLabel((Application) activity.getApplication(),
							"AdRequested", "Admob", screenName);
				} else {
					// The current session count is sent in the event's time slot.
					new AnalyticsTracker().sendEventWithTime(
							(Application) activity.getApplication(), "AdNotShown",
							"MaxAds", screenName,
							(long) prefs.getInt("numAdsShowninThisSession", 0));
				}

			} else {
				new AnalyticsTracker().sendEventWithLabel((Application) activity.getApplication(),
						"AdNotShown", "MinTime", screenName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(e, activity);
		}
	}
}
