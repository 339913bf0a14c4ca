/*
 * Holds one shared interstitial and the time a show was last counted, and offers the rate-limited
 * entry point for showing ads. showAd checks the gap since LAST_AD_TIME in the "Mydata" prefs,
 * builds an ad if none exists, hands off to AdShowGate.tryShowAd and then stamps LAST_AD_TIME.
 * AdShowGate sets adRequestTime and calls attachAdListener. The listener's open callback reports
 * how long the ad took to open. loadInterstitial reports its own failures as non-fatal.
 */
package com.obmetra.news.tech.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.analytics.AnalyticsTracker;

public class AdMobManager {

	public static com.google.android.gms.ads.InterstitialAd interstitialAd;
	/**
	 * -1 means no show has been counted yet. AdShowGate's delayed thread overwrites it with the
	 * current time, and onAdOpened handles -1 as a separate case.
	 */
	public static long adRequestTime = -1;

	/**
	 * 
	 * @param context
	 *            Must be instance of activity
	 */
	public static void loadInterstitial(Activity context) {
		try {
			AdMobLoader adLoader = new AdMobLoader(context);
			interstitialAd = adLoader.buildAd();
		} catch (Exception e) {
			ErrorReporter.reportExceptionWithFatal(e, context, false);
			e.printStackTrace();
		}
	}

	public static void showAd(Activity context, String screenName) {

		try {
			SharedPreferences prefs = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
			long timeBtwAds = System.currentTimeMillis()
					- prefs.getLong("LAST_AD_TIME", 0);

			int minSeconds = prefs.getInt("MinTimeBWAds", 40);
			// Integer division drops the milliseconds. With the default 40, a gap of 40,999 ms
			// gives 40 and fails, while 41,000 ms gives 41 and passes. A missing LAST_AD_TIME
			// reads as 0, so the first gap equals the current epoch time.
			if (timeBtwAds / 1000 > minSeconds) {
				if (interstitialAd == null) {
					loadInterstitial(context);
				}

				AdShowGate.tryShowAd(context, screenName, interstitialAd);
				// The stamp is written whether or not the gate showed anything, so the next
				// attempt waits the full interval in either case.
				try {
					prefs.edit()
							.putLong("LAST_AD_TIME", System.currentTimeMillis())
							.apply();
				} catch (Exception e) {
					ErrorReporter.reportException(e, context);
					e.printStackTrace();
				}
 			}
		} catch (Exception e) {
			ErrorReporter.reportException(e, context);
			e.printStackTrace();
		}
	}

	public static void attachAdListener(final com.google.android.gms.ads.InterstitialAd ad, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (ad == null) {
					return;
				}
				ad.setAdListener(new com.google.android.gms.ads.AdListener() {
					@Override
					public void onAdOpened() {
						try {
							if (AdMobManager.adRequestTime == -1) {
								new AnalyticsTracker().sendEventWithLabel(
										(Application) activity.getApplication(), "AdRequested",
										"Weird", String.valueOf(Build.VERSION.SDK_INT));
							} else {
								// Elapsed time is reported in 333 ms units. For example, an open
								// 999 ms after adRequestTime gives 3.
								int diff = (int) ((System.currentTimeMillis() - AdMobManager.adRequestTime) / 333);
								System.out.println("FortuneDebug Diff: " + String.valueOf(diff));
								String deviceName = android.os.Build.MANUFACTURER;
								deviceName = android.os.Build.MODEL + " ," + deviceName;
								new AnalyticsTracker().sendEventWithLabel(
										(Application) activity.getApplication(),
										"AdOpenTimeVersion3", String.valueOf(diff),
										String.valueOf(Build.VERSION.SDK_INT));
								new AnalyticsTracker().sendEventWithLabel(
										(Application) activity.getApplication(),
										"AdOpenTimeValue3", String.valueOf(Build.VERSION.SDK_INT),
										String.valueOf(diff));
								new AnalyticsTracker().sendEventWithLabel(
										(Application) activity.getApplication(),
										"AdOpenTimeDevice3", String.valueOf(diff), deviceName);
							}
						} catch (Exception e) {
							ErrorReporter.reportException(e, activity);
						}
					}

					@Override
					public void onAdClosed() {
						super.onAdClosed();
					}

					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
					}

					@Override
					public void onAdFailedToLoad(int i) {
						super.onAdFailedToLoad(i);
					}
				});
			}
		});
	}
}
