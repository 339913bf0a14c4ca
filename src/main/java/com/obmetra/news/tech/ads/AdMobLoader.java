/*
 * Creates an interstitial ad for the held activity, sets its unit id and starts a load on the UI
 * thread. The ad is returned right away, so callers can keep it while the load finishes. When the
 * activity is null, no load is started.
 */
package com.obmetra.news.tech.ads;

import android.app.Activity;

public class AdMobLoader {

	Activity activity;

	public AdMobLoader(Activity activity) {
		this.activity = activity;
	}

	public com.google.android.gms.ads.InterstitialAd buildAd() {
		com.google.android.gms.ads.InterstitialAd ad = new com.google.android.gms.ads.InterstitialAd(activity);
		ad.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
		requestAd(ad);
		return ad;
	}

	private void requestAd(final  com.google.android.gms.ads.InterstitialAd ad) {
		try {

			final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ad.loadAd(adRequest);
					}
				});
			}
		} catch (Exception e) {
			ErrorReporter.reportException(new Exception("AdRequestException", e), activity);
			e.printStackTrace();
		}
	}

}
