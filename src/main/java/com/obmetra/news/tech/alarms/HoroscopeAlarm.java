/*
 * Shows a daily horoscope notification when its broadcast arrives. onReceive reads the "data"
 * preferences and, if horoscope notifications are enabled, fetches the horoscope for today's date.
 * It keeps the broadcast open with goAsync until the fetch completes. The fetched text goes to
 * showHoroscope, which stores its first sentence in messageTemplate and calls showNotification to
 * fill in the zodiac name and post it. The context, preferences and messageTemplate fields are
 * reset on each delivery and shared by these methods.
 */
package com.obmetra.news.tech.alarms;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.HoroscopeFetcher;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.analytics.AnalyticsTracker;

import java.util.Calendar;

public class HoroscopeAlarm extends BroadcastReceiver {

	Context context;
	/**
	 * Set by showHoroscope before it calls showNotification. showNotification reads it and fails
	 * if it was never set.
	 */
	private String messageTemplate;
	SharedPreferences preferences;

	@Override
	public void onReceive(Context context, Intent arg1) {
		try {
			new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEventHoroscope", "AlarmReceivedNew");
		}catch (Exception ex){
			//nothing done here
		}
		LocaleHelper.applySavedLanguage(context);
		System.out.println("Running horoscope notification");
		this.context=context;
		this.preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		try{
			HomeActivity.userId = preferences.getLong("userID", -1);
			final String astroUserName = preferences.getString("astroUserName", "");
			boolean notificationsEnabled = preferences.getBoolean("HoroscopeNotificationsEnabled", true);
			// When this flag is off, nothing is fetched and goAsync is never called, so the
			// broadcast ends when onReceive returns.
			if(notificationsEnabled) {
				Calendar cal = Calendar.getInstance();
				// Calendar.MONTH is zero-based, so January is passed as 0.
				Task<String> task = HoroscopeFetcher.fetchHoroscope(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR), this.context, preferences);
				// The fetch may end after onReceive returns: the broadcast stays open until then.
				final PendingResult pendingResult = goAsync();
				// continueWith runs on failure as well as success, so finish is called once the
				// task completes. Only a successful, non-empty result shows a notification.
				task.continueWith(new Continuation<String, Object>() {
					@Override
					public Object then(Task<String> task) {
						if(task.getError() == null){
							System.out.println("Data fetched horoscope");
							String horoscope = task.getResult();
							if (!TextUtils.isEmpty(horoscope))
								showHoroscope(horoscope, astroUserName);
						}
						pendingResult.finish();
						return null;
					}
				});
			}
		}catch (Exception ex){
	        ErrorReporter.reportException(new Exception("NotificationsException", ex), context);
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when showNotification completes without throwing. Any error is reported,
	 * and false is returned.
	 */
	private boolean showHoroscope(String horoscope, String astroUserName){
		try {
			System.out.println("Showing notification");
			// Keeps only the first sentence. For example, "Good day ahead. Rest later." becomes
			// "Good day ahead.", and text with no period becomes the whole text plus ".".
			String[] split = horoscope.split("\\.");
			messageTemplate = split[0] + ".";
			try {
				showNotification(astroUserName);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				//log the error
				ErrorReporter.reportException(e, context);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			//log the error
			ErrorReporter.reportException(ex, context);
		}
		return false;
	}

	public void showNotification(String astroUserName){
		Log.d("Language", LocaleHelper.getSavedLanguage(context, ""));
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("fromHoroscopeNotif", true);

		intent.setAction("Horoscope");
		// The fixed request code 99 and notification id 999999 mean each new horoscope replaces
		// the previous notification and updates the same PendingIntent.
		int requestCode = 99;
		PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon_news);
		androidx.core.app.NotificationCompat.Builder builder = null;
		System.out.println("Description: "+messageTemplate);
		try {
			// Uses the first word of the name for <Zodiac>. "Leo Smith" gives "Leo", a name with
			// no space is used whole, and "" gives "".
			int astroIndex = astroUserName.indexOf(' ');
			if(astroIndex == -1)
				astroIndex = astroUserName.length();
			builder = new androidx.core.app.NotificationCompat.Builder(context);
			builder.setLargeIcon(icon);
			builder.setSmallIcon(R.drawable.notif);
			builder.setContentTitle("NewsWorld: Daily Horoscope");
			builder.setContentText(messageTemplate.replace("<Zodiac>", astroUserName.substring(0, astroIndex)));
			androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(messageTemplate.replace("<Zodiac>", astroUserName.substring(0, astroIndex)));
			builder.setStyle(bigTextStyle);
			builder.setDefaults(androidx.core.app.NotificationCompat.DEFAULT_ALL);
			builder.setContentIntent(contentIntent);
			builder.setAutoCancel(true);
			builder.addAction(R.drawable.blank, "View Details", contentIntent);
		}catch (Exception ex){
			ex.printStackTrace();
			//log the error
			ErrorReporter.reportException(ex, context);
			// A null builder makes builder.build() below throw. The catch there reports it and the
			// notification is skipped.
			builder = null;
		}

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			System.out.println("notify called");
			// The analytics event after this try is sent whether or not notify succeeded.
			manager.notify(999999, builder.build());
		} catch (Exception e) {
			e.printStackTrace();
			//log the error
			ErrorReporter.reportException(e, context);
		}

		//logging analytics event
		new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEventHoroscope", "DailyNotificationShown");
	}
}
