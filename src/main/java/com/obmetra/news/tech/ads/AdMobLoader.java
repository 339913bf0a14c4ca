package com.obmetra.news.tech.ads;

import android.app.Activity;

public class AdMobLoader {

	Activity activity;

	public AdMobLoader(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The ad is returned at once. The request is posted to the UI thread, so the ad is not loaded
	 * yet when the caller gets it.
	 */
	public com.google.android.gms.ads.h buildAd() {
		com.google.android.gms.ads.h ad = new com.google.android.gms.ads.h(activity);
		ad.a("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
		requestAd(ad);
		return ad;
	}

	private void requestAd(final  com.google.android.gms.ads.h ad) {
		try {

			final com.google.android.gms.ads.c_2 adRequest = new com.google.android.gms.ads.c_2.a_2().a();

			// With a null activity, no request is sent and the ad comes back unrequested.
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ad.a(adRequest);
					}
				});
			}
		} catch (Exception e) {
			ErrorReporter.reportException(new Exception("AdRequestException", e), activity);
			e.printStackTrace();
		}
	}

}
