package com.obmetra.news.tech.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class AdSessionRecorder {

	/**
	 * Bumps numAdsShowninThisSession and stamps LastRecordedAdTime in the "Mydata" prefs,
	 * where AdShowGate reads the count. A null context does nothing.
	 */
	public static void recordAdShown(Context context) {
		if (context == null) {
			return;
		}

		// Record a successfull ad attempt
		SharedPreferences prefs = context.getSharedPreferences("Mydata", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		int numAdsThisSession = prefs.getInt("numAdsShowninThisSession", 0);
		editor.putInt("numAdsShowninThisSession", numAdsThisSession + 1);
		editor.putLong("LastRecordedAdTime", System.currentTimeMillis());
		// commit() writes synchronously, so the new count is stored before this returns.
		editor.commit();
	}

}
