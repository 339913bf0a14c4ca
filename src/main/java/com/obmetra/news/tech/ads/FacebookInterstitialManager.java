/*
 * Shows interstitials from the Facebook ads SDK under the same "Mydata" interval used by the other
 * ad paths. showInterstitial checks the gap since LAST_AD_TIME and, when no usable ad is held,
 * starts a load instead. loadInterstitial replaces the single static ad and registers a listener.
 * That listener shows the ad as soon as it loads and stamps LAST_AD_TIME when it is displayed.
 * Analytics events under "FacebookAdRequested" mark each load request, each load and each show.
 */
package com.obmetra.news.tech.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.analytics.AnalyticsTracker;

public class FacebookInterstitialManager {
	/**
	 * Only one ad is held at a time, and loadInterstitial destroys the previous one before
	 * replacing it. The load listener and showInterstitial both read this field.
	 */
	public static InterstitialAd facebookAd;
	static String logTag = "FacebookInterstitialUtils";

	public static void showInterstitial(final Activity activity) {

		if (activity == null) {
			return;
		}

		try {
			SharedPreferences prefs = activity.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
			long timeBtwAds = System.currentTimeMillis()
					- prefs.getLong("LAST_AD_TIME", 0);

			// The default minimum here is 50 s, compared with 40 and 30 in the AdMob paths. A gap
			// of 50,999 ms gives 50 and is blocked.
			if (timeBtwAds / 1000 > prefs.getInt("MinTimeBWAds", 50)) {
				// A null or unloaded ad triggers a load on the UI thread, and the method returns.
				// The listener's onAdLoaded then shows the ad once it arrives.
				if (facebookAd == null || !facebookAd.isAdLoaded()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadInterstitial(activity);
							try {
								new AnalyticsTracker().sendEventSafely(
										(Application) activity.getApplication(),
										"FacebookAdRequested", "AdNotLoaded");
							} catch (Exception e) {
								e.printStackTrace();
								ErrorReporter.reportException(e, activity);
							}
						}
					});
					return;
				} else if (facebookAd.isAdInvalidated()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadInterstitial(activity);
							try {
								new AnalyticsTracker().sendEventSafely(
										(Application) activity.getApplication(),
										"FacebookAdRequested", "AdInvalidated");
							} catch (Exception e) {
								ErrorReporter.reportException(e, activity);
							}
						}
					});
					return;
				}

				// Record a successfull ad attempt
				AdSessionRecorder.recordAdShown(activity);

				// Replace the ad with a freshly loaded one in 4 seconds
				new Thread(new Runnable() {
					public void run() {
						try {
							// The 4 s wait runs off the UI thread. The reload is then posted back
							// to the UI thread, and once it loads the listener displays it.
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							// DO nothing
						}
						if (activity != null) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loadInterstitial(activity);
								}
							});
						}
					}
				}).start();
			}
		} catch (Exception e) {
			ErrorReporter.reportException(e, activity);
			e.printStackTrace();
		}
	}

	public static InterstitialAd loadInterstitial(final Activity activity) {

		try {

			new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(),
					"FacebookAdRequested", "loadInterstitialAd");

			if (facebookAd != null) {
				facebookAd.destroy();
			}
			facebookAd = new InterstitialAd(activity, "YOUR_FACEBOOK_PLACEMENT_ID");
			// Set listeners for the Interstitial Ad
			InterstitialAdListener listener = new InterstitialAdListener() {
				@Override
				public void onInterstitialDisplayed(Ad ad) {

					try {
						SharedPreferences prefs = activity.getSharedPreferences(
								"Mydata", Context.MODE_PRIVATE);
						// Displays from this SDK also stamp LAST_AD_TIME, so they hold back the
						// AdMob interval checks as well.
						prefs.edit()
								.putLong("LAST_AD_TIME", System.currentTimeMillis())
								.apply();
					} catch (Exception e) {
						ErrorReporter.reportException(e, activity);
						e.printStackTrace();
					}
					
					// Interstitial displayed callback
					Log.e(logTag, "Interstitial ad displayed.");
				}

				@Override
				public void onInterstitialDismissed(Ad ad) {
					// Interstitial dismissed callback
					Log.e(logTag, "Interstitial ad dismissed.");

				}

				@Override
				public void onError(Ad ad, AdError adError) {
					// Ad error callback
					Log.e(logTag, "Interstitial ad failed to load: " + adError.getErrorMessage());
				}

				@Override
				public void onAdLoaded(Ad ad) {
					// Interstitial ad is loaded and ready to be displayed
					Log.d(logTag, "Interstitial ad is loaded and ready to be displayed!");
					new AnalyticsTracker().sendEventSafely(
							(Application) activity.getApplication(), "FacebookAdRequested",
							"AdLoaded");
					// show is posted to the UI thread, and the event label is the activity's local
					// class name.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Show the ad
							facebookAd.show();
							try {
								new AnalyticsTracker().sendEventWithLabel(
										(Application) activity.getApplication(),
										"FacebookAdRequested", "AdShown",
										activity.getLocalClassName());
							} catch (Exception e) {
								ErrorReporter.reportException(e, activity);
								e.printStackTrace();
							}
						}
					});
				}

				@Override
				public void onAdClicked(Ad ad) {
					// Ad clicked callback
					Log.d(logTag, "Interstitial ad clicked!");
				}

				@Override
				public void onLoggingImpression(Ad ad) {
					// Ad impression logged callback
					Log.d(logTag, "Interstitial ad impression logged!");
				}
			};

			facebookAd.loadAd(
					facebookAd.buildLoadAdConfig().withAdListener(listener).build());
			facebookAd.loadAd();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(new Exception("FacebookInterstitialException", e),
					activity);
		}

		// Returns whatever the field holds after the attempt. That is the new instance whenever
		// construction succeeded, even if the load fails later.
		return facebookAd;
	}
}
