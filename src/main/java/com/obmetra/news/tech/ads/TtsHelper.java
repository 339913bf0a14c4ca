/*
 * Static helpers around a TextToSpeech engine that each caller creates and shuts down: initialize
 * picks the language once the engine is ready, speak queues one text, and speakArticles queues a
 * run of titles through speak.
 */
package com.obmetra.news.tech.ads;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.obmetra.news.tech.elements.model.NewsItem;

import java.util.List;
import java.util.Locale;

/**
 * Read-aloud for the home list and the summary screens, over the engine each screen owns.
 */
public class TtsHelper {

    /**
     * Called from the screen's onInit: the engine speaks the app's language when it has it, and
     * keeps its own default otherwise.
     */
    public static void initialize(Context context, TextToSpeech tts) {
        try {
            if (tts == null) {
                return;
            }
            // LocaleHelper.currentLanguage is used as a bare language code with no country.
            Locale locale = new Locale(LocaleHelper.currentLanguage);
            // isLanguageAvailable returns a negative value for missing data or an unsupported
            // language; LANG_AVAILABLE and the country and variant matches are 0 or above.
            if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                tts.setLanguage(locale);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
    }

    /**
     * Speaks the text, cut to the engine's input limit. flush drops what is queued; reportFailure
     * reports an engine that refuses the text.
     */
    public static void speak(String text, TextToSpeech tts, Context context, boolean flush, boolean reportFailure) {
        int max = TextToSpeech.getMaxSpeechInputLength();
        // Longer input would be refused by the engine, so only the first max characters are
        // spoken; with a limit of 4000, a 4500-character text loses its last 500.
        if (text.length() > max) {
            text = text.substring(0, max);
        }
        // The utterance id is "summary" plus the text's hash, so identical texts share an id.
        int result = tts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "summary" + text.hashCode());
        if (result == TextToSpeech.ERROR && reportFailure) {
            ErrorReporter.reportException(new Exception("TTSSpeakFailed"), context);
        }
    }

    /**
     * Reads the titles of the list from position on, one after the other.
     */
    public static void speakArticles(List<NewsItem> articles, TextToSpeech tts, int position, Context context) {
        if (articles == null) {
            return;
        }
        int first = Math.max(position, 0);
        for (int i = first; i < articles.size(); i++) {
            // Only the first title flushes the queue and reports a refusal; later ones are
            // appended behind it, so a new call cuts off an earlier reading but not its own. A
            // negative position starts from 0.
            speak(articles.get(i).title, tts, context, i == first, i == first);
        }
    }
}
