/*
 * Text-to-speech service driven by start intents that carry the text, a language code and an
 * optional pause flag. onCreate starts an engine in LocaleHelper's current language. Each
 * onStartCommand first stops current speech, then takes one of three paths: a pause shuts the
 * engine down, a repeat of text that was still playing counts as a stop, and any other text is
 * spoken. The engine is reused only when it is ready, the device is Lollipop or newer and its
 * voice language matches the request; otherwise a new engine is built and speaks from its init
 * callback. The ready flag and lastText carry state from one intent to the next.
 */
package com.obmetra.news.tech.alarms;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.analytics.AnalyticsTracker;

import java.util.Locale;

public class TTSService extends Service {

    private TextToSpeech tts;
    /**
     * Set true by the onCreate engine's init callback and reset to false on pause. While it is
     * false, every request builds a new engine.
     */
    private boolean ready = false;
    /**
     * Text of the last request that was not a pause or a stop. It is compared with the next
     * request's text to tell a repeat tap from new text.
     */
    private String lastText = "";

    @Override
    public void onCreate() {

        tts = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int i) {
                try {
                    // The language comes from LocaleHelper.currentLanguage, not from an intent. If
                    // setLanguage throws, ready stays false, so the first request builds a new
                    // engine.
                    tts.setLanguage(new Locale(LocaleHelper.currentLanguage));
                    ready = true;
                } catch (Exception e) {
                }
            }
        });

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            tts.shutdown();

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        try {
            final String text = intent.getStringExtra("TextToPlay");
            final String language = intent.getStringExtra("Language");

            // Read before the stop below, which ends any utterance and so clears isSpeaking().
            boolean wasSpeaking = tts != null && tts.isSpeaking();
            try {
                tts.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A pause shuts the engine down and returns without queuing anything. Speech has
            // already been stopped just above.
            boolean isPause = intent.getBooleanExtra("isPause", false);
            if (isPause) {
                tts.shutdown();
                // The engine is gone, so the next request has to create a new one
                ready = false;
                AnalyticsTracker tracker = new AnalyticsTracker();
                Application application = (Application) this.getApplication();
                tracker.sendEventSafely(application, "SpeechEvent", "NotifPause");
                return START_STICKY;
            }

            // If the same text was still speaking, the stop above is the answer: only a stop event
            // is recorded and nothing new is queued.
            if (wasSpeaking && lastText.equals(text)) {
                AnalyticsTracker tracker = new AnalyticsTracker();
                Application application = (Application) this.getApplication();
                tracker.sendEventSafely(application, "SpeechEvent", "NotifStop");
                return START_STICKY;
            }

            lastText = text;

            // getVoice exists only from API 21, so older devices always rebuild the engine. The
            // checks short-circuit, so getVoice is reached only on a ready engine on API 21 or
            // later. Example: voice language "en" and request "de" leads to a rebuild.
            if (tts == null || !ready || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    || !tts.getVoice().getLocale().getLanguage().equals(new Locale(language).getLanguage())) {
                tts.shutdown();
                // A new engine initialises asynchronously, so the speak call, toast and start
                // event run in its callback. isLanguageAvailable returns a negative code for
                // missing or unsupported locales, and that case shows the missing-language toast
                // instead.
                tts = new TextToSpeech(this.getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int i) {
                        Locale locale = new Locale(language);
                        try {
                            if (tts.isLanguageAvailable(locale) >= 0) {
                                tts.setLanguage(locale);
                                // QUEUE_FLUSH drops anything still queued on this engine before
                                // the new text.
                                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.notification_playing), Toast.LENGTH_SHORT).show();
                                AnalyticsTracker tracker = new AnalyticsTracker();
                                Application application = (Application) getApplication();
                                tracker.sendEventSafely(application, "SpeechEvent", "NotifStart");
                            } else {
                                Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.lang_missing), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            ErrorReporter.reportException(e, getApplicationContext());
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                try {
                    // A reused engine speaks at once, with no wait for initialisation.
                    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    Toast.makeText(getApplicationContext(), getApplicationContext().getResources().getString(R.string.notification_playing), Toast.LENGTH_SHORT).show();
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    Application application = (Application) this.getApplication();
                    tracker.sendEventSafely(application, "SpeechEvent", "NotifStart");
                } catch (Exception e) {
                    ErrorReporter.reportException(e, getApplicationContext());
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Catches failures not handled inside and reports them wrapped as "SpeechException".
            // One example is the null intent that the system delivers when it restarts a sticky
            // service.
            ErrorReporter.reportException(new Exception("SpeechException", e), getApplicationContext());
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service if it is killed. That restart calls
        // onStartCommand with a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns null.
        return null;
    }
}
