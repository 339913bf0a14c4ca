/*
 * Runs on the UI thread with the raw fetched text. It shows the text and stores it in the loader's
 * shared result slot. For today's view only, it then purges old stored horoscopes and starts the
 * background prefetch of the coming days.
 */
package com.obmetra.news.tech.horoscope;

import com.obmetra.news.tech.ads.HoroscopeFetcher;

class ContentUpdateRunnable implements Runnable {
    final ContentCallback callback;
    final String content;

    ContentUpdateRunnable(ContentCallback callback, String content) {
        this.callback = callback;
        this.content = content;
    }

    @Override
    public void run() {
        callback.loader.owner.showHoroscope(content, callback.loader.owner.rootView);
        callback.results[0] = content;
        if(!callback.loader.owner.isTomorrow) {
            HoroscopeFetcher.purgeOldHoroscopes(callback.preferences, callback.loader.owner.getContext());
            callback.loader.owner.scheduleNotifications(callback.preferences);
        }
    }
}
