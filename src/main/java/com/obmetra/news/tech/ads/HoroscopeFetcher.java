/*
 * Fetches a daily horoscope text for the user's sign and caches it in the given prefs under a key
 * built from the date, sign, user name and language. fetchHoroscope returns a completed bolts task
 * on a cache hit. Otherwise it chains a continuation onto an HTTP GET that cleans the text and
 * stores it. purgeOldHoroscopes removes cached entries older than a week on a background thread,
 * parsing the date back out of keys made by buildKey.
 */
package com.obmetra.news.tech.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;

import java.util.Calendar;
import java.util.Map;

public class HoroscopeFetcher {

	private static String keyPrefix = "DailyHoroscope";
	private static String keySeparator = "X,Z";

	static String getKeyPrefix() {
		return keyPrefix;
	}

	public static bolts.Task<String> fetchHoroscope(final int day, final int month, final int year,
			final Context context, final SharedPreferences prefs) {

		String sunSign = prefs.getString("Zodiac", "");
		final String astroUserName = prefs.getString("astroUserName", "");
		final SharedPreferences.Editor editor = prefs.edit();

		final String key = buildKey(day, month, year, sunSign, astroUserName);

		// A cached value skips the request. A change of sign, name or language yields a different
		// key and therefore a new fetch.
		String horoscope = prefs.getString(key, null);

		if (horoscope != null) {
			return bolts.Task.forResult(horoscope);
		}

		String path = "http://www.horoscope-service.example/zodiac/fetchhoroscopesfordate?lang="
				+ LocaleHelper.currentLanguage
				+ "&day=" + day + "&month=" + month + "&year=" + year + "&single=true&zodiac="
				+ sunSign;
		bolts.Task<JSONResult> task = HttpTasksExecutor.executeRequest(path, JSONResult.ResultType.STRING, context,
				HttpTasksExecutor.Method.GET, null, false);

		// Handle results
		return task.continueWith(new bolts.Continuation<JSONResult, String>() {
			@Override
			public String then(bolts.Task<JSONResult> task) {
				String horoscope = null;
				// A faulted request yields null and nothing is stored.
				if (!task.isFaulted()) {

					JSONResult res = task.getResult();

					try {

						String text = res.text;
						if (astroUserName != null && astroUserName.length() > 0) {
							// Only the first space-separated word of the name replaces the
							// "<Zodiac>" tokens.
							String name = astroUserName.split(" ")[0];
							text = res.text.replace("<Zodiac>", name);
						}

						horoscope = text.trim();

						// One double quote is stripped from each end, so a text wrapped in quotes
						// loses exactly one on each side. An empty trimmed text makes charAt
						// throw, and the catch turns that into a null result.
						if (horoscope.charAt(0) == '"') {
							horoscope = horoscope.substring(1);
						}

						if (horoscope.charAt(horoscope.length() - 1) == '"') {
							horoscope = horoscope.substring(0, horoscope.length() - 1);
						}

						editor.putString(key, horoscope);
						editor.commit();

					} catch (Exception e) {

						ErrorReporter.reportException(e, context);
						horoscope = null;
					}
				}
				return horoscope;
			}
		});
	}

	public static void purgeOldHoroscopes(final SharedPreferences prefs, final Context context) {

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// The work runs 1 s after start, off the calling thread.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// Do nothing
				}

				try {
					SharedPreferences.Editor editor = prefs.edit();

					Map<String, ?> allEntries = prefs.getAll();

					Calendar oneWeekBack = Calendar.getInstance();
					Calendar horoscopeDate = Calendar.getInstance();
					oneWeekBack.add(Calendar.DAY_OF_MONTH, -7);

					for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
						if (entry.getKey().startsWith(getKeyPrefix())) {
							// A key splits on the separator into prefix, day, month, year, sign,
							// name and language, so indexes 1 to 3 hold the date.
							String[] parts = entry.getKey().split(keySeparator);
							int day = Integer.parseInt(parts[1]);
							int month = Integer.parseInt(parts[2]);
							int year = Integer.parseInt(parts[3]);

							horoscopeDate.set(year, month, day);

							// A key whose date part fails to parse throws. Because the catch sits
							// outside the loop, no removals are committed for that run.
							if (horoscopeDate.getTimeInMillis() < oneWeekBack.getTimeInMillis()) {
								editor.remove(entry.getKey());
							}
						}
					}
					editor.commit();
				} catch (Exception e) {
					ErrorReporter.reportException(e, context);
					e.printStackTrace();
				}
			}
		});

		thread.start();
	}

	public static String buildKey(int day, int month, int year, String sunSign, String astroUserName) {
		String key = "";

		key = keyPrefix.concat(keySeparator).concat(String.valueOf(day))
				.concat(keySeparator).concat(String.valueOf(month))
				.concat(keySeparator).concat(String.valueOf(year))
				.concat(keySeparator).concat(sunSign.toLowerCase())
				.concat(keySeparator).concat(astroUserName)
				.concat(keySeparator).concat(LocaleHelper.currentLanguage);

		return key;
	}
}
